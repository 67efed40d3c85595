/*
 * Forwards every counter, histogram, meter, timer, registration and removal call to the parent
 * registry, so this view stores none of these metrics itself. Each name is joined to the fixed
 * prefix with MetricRegistry.name. getMetrics reverses the mapping: it keeps only the parent's
 * metrics under the prefix and strips the prefix from their names.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.HashMap;
import java.util.Map;

/**
 * A registry whose metrics live in a parent registry, each name prefixed (e.g. "stage.my-stage.error").
 */
public class MetricRegistryView extends MetricRegistry {
  private final MetricRegistry parent;
  private final String prefix;

  public MetricRegistryView(MetricRegistry parent, String prefix) {
    this.parent = parent;
    this.prefix = prefix;
  }

  private String prefixed(String name) {
    // MetricRegistry.name joins its parts with dots, so prefix "stage.my-stage" and name "error"
    // give "stage.my-stage.error".
    return MetricRegistry.name(prefix, name);
  }

  @Override
  public <T extends Metric> T register(String name, T metric) {
    return parent.register(prefixed(name), metric);
  }

  @Override
  public Counter counter(String name) {
    return parent.counter(prefixed(name));
  }

  @Override
  public Histogram histogram(String name) {
    return parent.histogram(prefixed(name));
  }

  @Override
  public Meter meter(String name) {
    return parent.meter(prefixed(name));
  }

  @Override
  public Timer timer(String name) {
    return parent.timer(prefixed(name));
  }

  @Override
  public boolean remove(String name) {
    return parent.remove(prefixed(name));
  }

  /**
   * The metrics of this view, named without the prefix
   */
  @Override
  public Map<String, Metric> getMetrics() {
    // A new map is built on each call, so changing it does not touch the parent.
    Map<String, Metric> metrics = new HashMap<>();
    parent.getMetrics().forEach((name, metric) -> {
      // The trailing dot keeps prefix "stage.a" from matching a name such as "stage.ab.error".
      if (name.startsWith(prefix + ".")) {
        // Skips the prefix and its dot: "stage.my-stage.error" becomes "error".
        metrics.put(name.substring(prefix.length() + 1), metric);
      }
    });
    return metrics;
  }
}
