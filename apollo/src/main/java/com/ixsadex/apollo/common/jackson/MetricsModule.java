/*
 * Adds two Jackson serializers: one for a single Metric and one for a MetricRegistry. The registry
 * serializer writes five name-to-metric sections and passes each metric back to the provider,
 * which reaches the Metric serializer. Timer durations are converted from nanoseconds to the
 * duration unit, and meter rates from per second to per rate unit. Two modules are equal when
 * their three settings match.
 */
package com.ixsadex.apollo.common.jackson;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Writes metrics and metric registries as JSON: a registry as its gauges, counters, histograms,
 * meters and timers by name; rates in events per rate unit, durations in the duration unit, and
 * histogram samples only when asked for.
 */
public class MetricsModule extends SimpleModule {

  private final TimeUnit rateUnit;
  private final TimeUnit durationUnit;
  /**
   * When true, every snapshot also writes its full sample array, which can be large.
   */
  private final boolean showSamples;

  public MetricsModule(TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
    super("metrics", Version.unknownVersion());
    this.rateUnit = rateUnit;
    this.durationUnit = durationUnit;
    this.showSamples = showSamples;
    // Registered on Metric and MetricRegistry types, so they also cover any class implementing or
    // extending them.
    addSerializer(Metric.class, new MetricSerializer());
    addSerializer(MetricRegistry.class, new RegistrySerializer());
  }

  private class MetricSerializer extends StdSerializer<Metric> {
    MetricSerializer() {
      super(Metric.class);
    }

    @Override
    public void serialize(Metric metric, JsonGenerator json, SerializerProvider provider) throws IOException {
      json.writeStartObject();
      // A gauge that throws while being read writes "error" with the exception text, so one broken
      // gauge does not fail the whole document.
      if (metric instanceof Gauge) {
        try {
          json.writeObjectField("value", ((Gauge<?>) metric).getValue());
        } catch (RuntimeException e) {
          json.writeStringField("error", e.toString());
        }
      } else if (metric instanceof Counter) {
        json.writeNumberField("count", ((Counter) metric).getCount());
      } else {
        // Any metric that is none of gauge, counter, histogram, timer or meter is written as an
        // empty object.
        if (metric instanceof Histogram) {
          json.writeNumberField("count", ((Histogram) metric).getCount());
          // Histogram values have no unit, so the factor is 1.
          writeSnapshot(json, ((Sampling) metric).getSnapshot(), 1.0);
        } else if (metric instanceof Timer) {
          json.writeNumberField("count", ((Timer) metric).getCount());
          // The factor converts nanoseconds to the duration unit. For MILLISECONDS, toNanos(1) is
          // 1,000,000, so a 2,500,000 ns sample is written as 2.5.
          writeSnapshot(json, ((Sampling) metric).getSnapshot(), 1.0 / durationUnit.toNanos(1));
          writeRates(json, (Metered) metric);
          // The unit name is kept plural, e.g. "milliseconds", unlike rate_units.
          json.writeStringField("duration_units", durationUnit.toString().toLowerCase());
        } else if (metric instanceof Meter) {
          json.writeNumberField("count", ((Meter) metric).getCount());
          writeRates(json, (Metered) metric);
        }
      }
      json.writeEndObject();
    }

    private void writeSnapshot(JsonGenerator json, Snapshot snapshot, double factor) throws IOException {
      // Each statistic is multiplied by the factor, so long samples such as max and min come out
      // as doubles.
      json.writeNumberField("max", snapshot.getMax() * factor);
      json.writeNumberField("mean", snapshot.getMean() * factor);
      json.writeNumberField("min", snapshot.getMin() * factor);
      json.writeNumberField("p50", snapshot.getMedian() * factor);
      json.writeNumberField("p75", snapshot.get75thPercentile() * factor);
      json.writeNumberField("p95", snapshot.get95thPercentile() * factor);
      json.writeNumberField("p98", snapshot.get98thPercentile() * factor);
      json.writeNumberField("p99", snapshot.get99thPercentile() * factor);
      json.writeNumberField("p999", snapshot.get999thPercentile() * factor);
      // The sample array comes between p999 and stddev, so readers must not depend on stddev
      // following p999.
      if (showSamples) {
        json.writeArrayFieldStart("values");
        for (long value : snapshot.getValues()) {
          json.writeNumber(value * factor);
        }
        json.writeEndArray();
      }
      json.writeNumberField("stddev", snapshot.getStdDev() * factor);
    }

    private void writeRates(JsonGenerator json, Metered meter) throws IOException {
      // Rates are per second, so multiplying by seconds per rate unit converts them. For MINUTES
      // the factor is 60e9 / 1e9 = 60, so 0.5 per second becomes 30.
      double factor = rateUnit.toNanos(1) / 1e9;
      json.writeNumberField("m15_rate", meter.getFifteenMinuteRate() * factor);
      json.writeNumberField("m1_rate", meter.getOneMinuteRate() * factor);
      json.writeNumberField("m5_rate", meter.getFiveMinuteRate() * factor);
      json.writeNumberField("mean_rate", meter.getMeanRate() * factor);
      // Lowercased with one trailing "s" removed: SECONDS gives "events/second" and MINUTES gives
      // "events/minute".
      json.writeStringField("rate_units", "events/" + rateUnit.toString().toLowerCase().replaceAll("s$", ""));
    }
  }

  /**
   * Static because it needs none of the module's settings; MetricSerializer is an inner class
   * because it reads rateUnit, durationUnit and showSamples.
   */
  private static class RegistrySerializer extends StdSerializer<MetricRegistry> {
    RegistrySerializer() {
      super(MetricRegistry.class);
    }

    @Override
    public void serialize(MetricRegistry registry, JsonGenerator json, SerializerProvider provider) throws IOException {
      json.writeStartObject();
      // All five sections are always written, as an empty object when the registry has no metrics
      // of that kind.
      writeMetrics(json, "gauges", registry.getGauges(), provider);
      writeMetrics(json, "counters", registry.getCounters(), provider);
      writeMetrics(json, "histograms", registry.getHistograms(), provider);
      writeMetrics(json, "meters", registry.getMeters(), provider);
      writeMetrics(json, "timers", registry.getTimers(), provider);
      json.writeEndObject();
    }

    private void writeMetrics(JsonGenerator json, String name, Map<String, ? extends Metric> metrics,
                              SerializerProvider provider) throws IOException {
      json.writeFieldName(name);
      json.writeStartObject();
      for (Map.Entry<String, ? extends Metric> entry : metrics.entrySet()) {
        json.writeFieldName(entry.getKey());
        // The value's serializer is looked up by its runtime type, so a metric registered through
        // this module is written by MetricSerializer.
        provider.defaultSerializeValue(entry.getValue(), json);
      }
      json.writeEndObject();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MetricsModule)) return false;
    MetricsModule that = (MetricsModule) o;
    // Units are enums, so == compares them by identity.
    return rateUnit == that.rateUnit && durationUnit == that.durationUnit && showSamples == that.showSamples;
  }

  @Override
  public int hashCode() {
    return Objects.hash(rateUnit, durationUnit, showSamples);
  }
}
