/*
 * Wraps a Codahale `Timer` and also keeps the five most recent slow samples, meaning samples whose
 * measured time exceeded the cached 99th percentile. `time(sample)` returns a `SamplingContext`
 * that reads the clock tick. Its `stop` updates the timer, compares the elapsed time with
 * `get99thPercentile()`, and passes slow samples through `sampleTransformer` into a circular
 * buffer. The percentile is recomputed from the timer snapshot at most once per minute. As a
 * `MetricSet` it exposes the timer under "timer" and the slow samples under "slow".
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ForwardingQueue;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SampleSavingTimer<T> implements MetricSet, Metered, Sampling {
	protected final Timer timer;
	protected final com.google.common.base.Function<T, ?> sampleTransformer;
	protected final Clock clock = Clock.defaultClock();
	/**
	 * Capacity of 5; once full, each new slow sample evicts the oldest one.
	 */
	protected final SlowSamples<Object> samples = new SlowSamples<Object>(5);
	
	/**
	 * Starting at 0 makes the first `get99thPercentile()` call refresh right away.
	 */
	private long lastPercentileCheck = 0;
	private double lastPercentile = 0;
	private final long updateInterval = TimeUnit.MINUTES.toMillis(1);
	
	public SampleSavingTimer() {
		// With the identity function, the sample object itself is stored as the slow example.
		this(new Timer(), Functions.identity());
	}

	public SampleSavingTimer(final Timer t) {
		this(t, Functions.identity());
	}

	public SampleSavingTimer(final com.google.common.base.Function<T, ?> sampleTransformer) {
		this(new Timer(), sampleTransformer);
	}
	public SampleSavingTimer(Timer delegateTimer, Function<T, ?> sampleTransformer) {
		this.sampleTransformer = sampleTransformer;
		this.timer = delegateTimer;
	}

	public void update(long duration, TimeUnit unit) {
		timer.update(duration, unit);
	}

	/**
	 * Delegates straight to the timer, so this overload never records slow samples; only `time(T)`
	 * does.
	 */
	public T time(final Callable<T> event) throws Exception {
		return timer.time(event);
	}

	public Timer.Context time() {
		return timer.time();
	}
	/**
	 * {@inheritDoc}
	 */
	public long getCount() {
		return timer.getCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public double getFifteenMinuteRate() {
		return timer.getFifteenMinuteRate();
	}

	/**
	 * {@inheritDoc}
	 */
	public double getFiveMinuteRate() {
		return timer.getFiveMinuteRate();
	}

	/**
	 * {@inheritDoc}
	 */
	public double getMeanRate() {
		return timer.getMeanRate();
	}

	/**
	 * {@inheritDoc}
	 */
	public double getOneMinuteRate() {
		return timer.getOneMinuteRate();
	}

	/**
	 * {@inheritDoc}
	 */
	public Snapshot getSnapshot() {
		return timer.getSnapshot();
	}

	/**
	 * Timing starts when the context is created. `SamplingContext` is `Closeable`, so
	 * try-with-resources calls `stop` on exit.
	 */
	public SamplingContext<T> time(final T sample) {
		return new SamplingContext<T>(sample, this, clock);
	}

	public static class SamplingContext<T> implements Closeable {
		private final SampleSavingTimer<T> timer;
		private final Clock clock;
		private final long startTime;
		private final T sample;

		private SamplingContext(T sample, SampleSavingTimer<T> timer, Clock clock) {
			this.timer = timer;
			this.clock = clock;
			this.startTime = clock.getTick();
			this.sample = sample;
		}

		/**
		 * Updates the timer with the difference between current and start time. Call to this method will
		 * not reset the start time. Multiple calls result in multiple updates.
		 * @return the elapsed time in nanoseconds
		 */
		public long stop() {
			final long elapsed = clock.getTick() - startTime;
			timer.update(elapsed, TimeUnit.NANOSECONDS);

			// Elapsed time and the snapshot percentile are both in nanoseconds. For example, on
			// the first `stop` with 2,000,000 ns the timer is updated first, the refresh then sees
			// a single value of 2,000,000, and equal is not greater, so the sample is not
			// recorded. That percentile stays cached for the next minute.
			if(elapsed > timer.get99thPercentile()) {
				timer.registerSlowSample(sample);
			}
			return elapsed;
		}

		@Override
		public void close() {
			stop();
		}
	}

	/**
	 * A transformer that returns null drops the sample, because `SlowSamples.add` ignores nulls.
	 */
	public void registerSlowSample(final T sample) {
		final Object recordableSample = sampleTransformer.apply(sample);
		samples.add(recordableSample);
	}

	@Override
	public Map<String, Metric> getMetrics() {
		// A new map is built on each call, so changes callers make to it do not affect this timer.
		final Map<String, Metric> m = new HashMap<String, Metric>();
		m.put("timer", timer);
		m.put("slow", samples);

		return m;
	}

	private static class SlowSamples<T> implements MetricSet {
		protected final Queue<T> slowExamplesBuffer;

		/**
		 * Copies the buffer to an array on every read, so callers get a separate list rather than
		 * a live view of the queue.
		 */
		protected final Gauge<Collection<T>> slowExamplesGauge = new Gauge<Collection<T>>() {
			public Collection<T> getValue() {
				final Object[] objects = slowExamplesBuffer.toArray();
				return Arrays.asList((T[]) objects);
			}
		};

		private SlowSamples(final int size) {
			this.slowExamplesBuffer = new CircularQueue<T>(size);
		}

		public void add(final T t) {
			if(t != null) {
				slowExamplesBuffer.add(t);
			}
		}

		@Override
		public Map<String, Metric> getMetrics() {
			return Collections.<String, Metric>singletonMap("examples", slowExamplesGauge);
		}
	}

	/**
	 * Refreshes only once more than 60,000 ms have passed since the last check; calls in between
	 * return the cached value.
	 */
	private void updatePercentileIfNecessary() {
		final long now = System.currentTimeMillis();
		if(updateInterval + lastPercentileCheck < now) {
			lastPercentileCheck = now;
			lastPercentile = getSnapshot().get99thPercentile();
		}
	}

	public double get99thPercentile() {
		updatePercentileIfNecessary();
		return lastPercentile;
	}

	/**
	 * A simple circular queue based on ForwardingQueue. Only the enqueue operation is really circular. The other
	 * operations are delegated to the underlying ArrayDeque. When enqueueing an item results in an overflow, the oldest
	 * items is removed to make room for the new item.
	 */
	public static class CircularQueue<T> extends ForwardingQueue<T> {
		final int size;
		final ArrayDeque<T> delegate;
		/**
		 * Only `offer` and `add` take this lock, so the full-check, the eviction and the append
		 * happen as one step for concurrent writers.
		 */
		final Lock putLock = new ReentrantLock(false);

		public CircularQueue(int size) {
			this.size = size;
			delegate = new ArrayDeque<T>(size);
		}

		@Override
		protected Queue<T> delegate() {
			return delegate;
		}

		@Override
		public boolean offer(final T o) {
			putLock.lock();
			try {
				// With a size of 5 and 5 items held, offering a sixth first removes the oldest,
				// leaving the newest five. `ArrayDeque` rejects null with `NullPointerException`.
				if(delegate.size() >= size) {
					delegate.pollFirst();
				}
				return delegate.offer(o);
			} finally {
				putLock.unlock();
			}
		}

		@Override
		public boolean add(final T element) {
			// Routes `add` through `offer`; `ForwardingQueue` would otherwise pass `add` straight
			// to the `ArrayDeque` and skip the eviction.
			return offer(element);
		}
	}
}
