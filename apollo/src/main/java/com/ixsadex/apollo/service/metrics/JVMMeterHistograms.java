/*
 * Samples memory figures from a `MemoryMXBean` on a single scheduled thread and feeds them into
 * named histograms in a `MetricRegistry`, so distributions of heap and total memory build up over
 * time. The constructor gets or creates the histograms, `start()` schedules the sampler, and
 * `stop()` shuts the executor down for good. Calling `start()` after `stop()` makes the executor
 * throw `RejectedExecutionException`.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JVMMeterHistograms {
	/**
	 * The "total" histograms record heap plus non-heap values; the "heap" ones record heap only.
	 */
	Histogram totalInit;
	Histogram totalUsed;
	Histogram totalMax;
	Histogram totalCommitted;
	
	Histogram heapInit;
	Histogram heapUsed;
	Histogram heapMax;
	Histogram heapUsage;
	Histogram heapCommitted;
	
	MemoryMXBean mxBean;
	ScheduledExecutorService executor;

	private final TimeUnit timeUnit;
	private final long delay;
	
	public JVMMeterHistograms(final MetricRegistry registry, final MemoryMXBean memoryMXBean, long delay, TimeUnit timeUnit) {
		// `registry.histogram` returns the existing histogram of that name or creates one, so two
		// instances on one registry share the same histograms.
		totalInit = registry.histogram("mem.total.init.histogram");
		totalUsed = registry.histogram("mem.total.used.histogram");
		totalMax = registry.histogram("mem.total.max.histogram");
		totalCommitted = registry.histogram("mem.total.committed.histogram");
		
		heapInit = registry.histogram("mem.heap.init.histogram");
		heapUsed = registry.histogram("mem.heap.used.histogram");
		heapMax = registry.histogram("mem.heap.max.histogram");
		heapUsage = registry.histogram("mem.heap.usage.histogram");
		heapCommitted = registry.histogram("mem.heap.committed.histogram");
		
		executor = Executors.newSingleThreadScheduledExecutor();
		mxBean = memoryMXBean;
		
		this.delay = delay;
		this.timeUnit = timeUnit;
	}
	
	

	public void start() {
		// The first run comes after `delay`, then one run every `delay`. If a run throws, the
		// scheduled executor stops running this task.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Each getter takes a fresh `MemoryUsage` reading, so the values from a single run
				// can come from slightly different moments.
				totalInit.update(mxBean.getHeapMemoryUsage().getInit() + mxBean.getNonHeapMemoryUsage().getInit());
				totalUsed.update(mxBean.getHeapMemoryUsage().getUsed() + mxBean.getNonHeapMemoryUsage().getUsed());
				totalMax.update(mxBean.getHeapMemoryUsage().getMax() + mxBean.getNonHeapMemoryUsage().getMax());
				totalCommitted.update(mxBean.getHeapMemoryUsage().getCommitted() + mxBean.getNonHeapMemoryUsage().getCommitted());
				
				heapInit.update(mxBean.getHeapMemoryUsage().getInit());
				heapUsed.update(mxBean.getHeapMemoryUsage().getUsed());
				heapMax.update(mxBean.getHeapMemoryUsage().getMax());
				heapCommitted.update(mxBean.getHeapMemoryUsage().getCommitted());

				MemoryUsage usage = mxBean.getHeapMemoryUsage();
				// `MemoryUsage` reports -1 when max is undefined, and a zero max would divide by
				// zero, so the percentage is recorded only for a positive max. The integer
				// division truncates: 300 MB used of 1000 MB max gives 30.
				if (usage.getMax() > 0) {
					heapUsage.update(usage.getUsed() * 100 / usage.getMax());
				}
			}
		}, delay, delay, timeUnit);
	}
	
	public boolean isRunning() {
		// True from construction until `stop()`, including before `start()` has been called.
		return !executor.isShutdown();
	}
	
	public void stop() {
		executor.shutdownNow();
	}
}
