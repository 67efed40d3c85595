/*
 * A Guice module that binds one `MetricRegistry` and a new `HealthCheckRegistry`, fills the
 * registry with JVM gauge sets under prefixed names, publishes it over JMX and starts a periodic
 * memory sampler. All of this happens inside `configure()`, so it runs when an injector is built
 * from the module. A second `configure()` call on the same instance would register the same names
 * again, and `MetricRegistry` throws `IllegalArgumentException` for a duplicate name.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.CachedThreadStatesGaugeSet;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.google.inject.Binder;
import com.google.inject.Module;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CodaHaleMetricsModule implements Module {
	/**
	 * Created with the module, so `getRegistry()` returns the same registry before any injector
	 * exists.
	 */
	private final MetricRegistry registry = new MetricRegistry();
	
	public MetricRegistry getRegistry() {
		return registry;
	}

	@Override
	public void configure(final Binder binder) {
		binder.bind(MetricRegistry.class).toInstance(registry);
		final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
		
		binder.bind(HealthCheckRegistry.class).toInstance(healthCheckRegistry);

		registry.registerAll(withPrefix("mem", new MemoryUsageGaugeSet()));
		// Thread states are cached for 5 seconds, so reading several thread gauges together takes
		// one thread dump rather than one per gauge.
		registry.registerAll(withPrefix("thread", new CachedThreadStatesGaugeSet(5, TimeUnit.SECONDS)));
		registry.registerAll(withPrefix("gc", new GarbageCollectorMetricSet()));
		// Registered directly under its own name rather than through `withPrefix`.
		registry.register("file-descriptor.ratio", new FileDescriptorRatioGauge());
		
		registry.registerAll(withPrefix("buffer-pool", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer())));
		registry.registerAll(withPrefix("classes", new ClassLoadingGaugeSet()));
		
		final JmxReporter reporter = JmxReporter.forRegistry(registry).build();
		// The reporter is kept only in a local variable, so nothing here can stop it later.
		reporter.start();

		// Samples once a minute, with the first sample one minute after start. Its names such as
		// "mem.heap.used.histogram" do not clash with the gauge "mem.heap.used" registered above.
		JVMMeterHistograms jvmMeterThread = new JVMMeterHistograms(registry, ManagementFactory.getMemoryMXBean(), 1, TimeUnit.MINUTES);
		jvmMeterThread.start();
	}

	/**
	 * Copies every metric under "prefix.key". For example, "heap.used" with prefix "mem" becomes
	 * "mem.heap.used". The map is filled once here, so the returned set always yields the metrics
	 * present at call time.
	 */
	private MetricSet withPrefix(final String prefix, final MetricSet metricSet) {
        final Map<String, Metric> m = new HashMap<>();
        
        for (final Map.Entry<String, Metric> stringMetricEntry : metricSet.getMetrics().entrySet()) {
            m.put(prefix + "." + stringMetricEntry.getKey(), stringMetricEntry.getValue());
        }
        
        return new MetricSet() {
			@Override
			public Map<String, Metric> getMetrics() {
				return m;
			}
		};
	}
}
