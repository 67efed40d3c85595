/*
 * Wraps a blocking queue, forwarding every call to it, and registers gauges that read its size and
 * remaining capacity at each read.
 */
package com.ixsadex.apollo.util;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.concurrent.BlockingQueue;

/**
 * A blocking queue whose size and remaining capacity are reported as gauges
 * "&lt;name&gt;.queue.size" and "&lt;name&gt;.queue.remainingCapacity".
 */
public class InstrumentedBlockingQueue<T> extends ForwardingBlockingQueue<T> {

  private final BlockingQueue<T> delegate;

  public InstrumentedBlockingQueue(MetricRegistry metricRegistry, String name, BlockingQueue<T> delegate) {
    this.delegate = delegate;
    String sizeName = MetricRegistry.name(name, "queue", "size");
    String capacityName = MetricRegistry.name(name, "queue", "remainingCapacity");
    // register throws for a name already in use, so old gauges are removed first; a second queue
    // built with the same name, such as "ingest" giving "ingest.queue.size", takes over the
    // gauges.
    metricRegistry.remove(sizeName);
    metricRegistry.remove(capacityName);
    metricRegistry.register(sizeName, (Gauge<Integer>) delegate::size);
    metricRegistry.register(capacityName, (Gauge<Integer>) delegate::remainingCapacity);
  }

  @Override
  protected BlockingQueue<T> delegate() {
    return delegate;
  }
}
