/*
 * Carries either a MetricRegistry or a list of metrics together with output options for the code
 * that writes the response; the class only holds the values and chooses between neither source nor
 * format. pretty is given as a nullable Boolean and held as a primitive.
 */
package com.ixsadex.apollo.common.models;

import com.codahale.metrics.MetricRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Metrics to answer with (a registry, or else a list of metrics) and how to write them.
 */
public class MetricResponse {

  private final MetricRegistry metricRegistry;
  private final List<?> metricsList;
  private final boolean pretty;
  private final TimeUnit rateUnit;
  private final TimeUnit durationUnit;
  private final boolean showSamples;

  public MetricResponse(MetricRegistry metricRegistry, List<?> metricsList, Boolean pretty,
                        TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
    this.metricRegistry = metricRegistry;
    this.metricsList = metricsList;
    // Boolean.TRUE.equals maps both null and FALSE to false without unboxing a null.
    this.pretty = Boolean.TRUE.equals(pretty);
    this.rateUnit = rateUnit;
    this.durationUnit = durationUnit;
    this.showSamples = showSamples;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  public List<?> getMetricsList() {
    return metricsList;
  }

  public boolean isPretty() {
    return pretty;
  }

  public TimeUnit getRateUnit() {
    return rateUnit;
  }

  public TimeUnit getDurationUnit() {
    return durationUnit;
  }

  public boolean isShowSamples() {
    return showSamples;
  }
}
