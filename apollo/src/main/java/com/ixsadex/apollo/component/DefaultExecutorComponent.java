package com.ixsadex.apollo.component;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.util.InstrumentedBlockingQueue;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultExecutorComponent implements Closeable, ExecutorComponent {

  private static final Logger log = LoggerFactory.getLogger(DefaultExecutorComponent.class);

  private static RejectedExecutionHandler defaultRejectedExecutionHandler = new AbortPolicy();

  final MetricRegistry metricRegistry;
  Lock createLock = new ReentrantLock();

  private ListeningExecutorService getOrCreateSync(String key, Supplier<ListeningExecutorService> valueSupplier) {
    ListeningExecutorService e = executors.get(key);
    if (e == null) {
      // now we very painstakingly double-check that no one else created this
      // pool while we were waiting on the lock
      createLock.lock();
      try {
        e = executors.get(key);
        if (e == null) {
          e = valueSupplier.get();
          executors.put(key, e);
        }
      } finally {
        createLock.unlock();
      }
    }
    return e;
  }

  ConcurrentMap<String, ListeningExecutorService> executors = new MapMaker().makeMap();

  private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
      log.error("Uncaught exception in " + t.getName() + ", terminating thread: ", e);
    }
  };

  @Inject
  public DefaultExecutorComponent(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  @Override
  public ListeningExecutorService getOrCreateSingleThreadExecutor(String threadPoolName, String threadNameFormat) {
    return getOrCreateSync(threadPoolName, () -> newSingleThreadExecutor(threadNameFormat));
  }

  @Override
  public ListeningExecutorService getOrCreateFixedThreadPool(int nThreads, String threadNameFormat) {
    return getOrCreateSync(threadNameFormat, () -> newFixedThreadPool(nThreads, threadNameFormat));
  }

  @Override
  public ListeningExecutorService newSingleThreadExecutor(String threadNameFormat) {
    // we need to make sure this pool never serves more than one thread!
    return new FinalizableDelegatedExecutorService(new ListeningExecutorServiceBuilder().setCorePoolSize(1).
            setMaximumPoolSize(1).setThreadNameFormat(threadNameFormat).setWorkQueue(new LinkedBlockingQueue<>()).
            setKeepAliveTime(0L, TimeUnit.MILLISECONDS).build());
  }

  private ThreadFactory createThreadFactory(String threadNameFormat) {
    return new ThreadFactoryBuilder().
            setDaemon(true).
            setNameFormat(threadNameFormat).
            setUncaughtExceptionHandler(DefaultExecutorComponent.defaultUncaughtExceptionHandler).
            build();
  }

  @Override
  public ListeningExecutorService newFixedThreadPool(int nThreads, String threadNameFormat) {
    return new ListeningExecutorServiceBuilder()
            .setCorePoolSize(nThreads)
            .setMaximumPoolSize(nThreads)
            .setKeepAliveTime(0L, TimeUnit.MILLISECONDS)
            .setWorkQueue(new LinkedBlockingDeque<>())
            .setThreadNameFormat(threadNameFormat)
            .build();
  }

  @Override
  public ListeningExecutorService newCachedThreadPool(String threadNameFormat) {
    return new ListeningExecutorServiceBuilder()
            .setCorePoolSize(0)
            .setMaximumPoolSize(15000)
            .setThreadNameFormat(threadNameFormat)
            .setKeepAliveTime(60L, TimeUnit.SECONDS)
            .setWorkQueue(new SynchronousQueue<>())
            .build();
  }

  @Override
  public ListeningExecutorService getOrCreateCachedThreadPool(String threadNameFormat) {
    return getOrCreateSync(threadNameFormat, () -> newCachedThreadPool(threadNameFormat));
  }

  /**
   * @return A new builder to provide fine-grained control of the returned {@link ListeningExecutorService}'s settings
   */
  public ListeningExecutorServiceBuilder newBuilder() {
    return new ListeningExecutorServiceBuilder();
  }

  /**
   * Instrument the provided queue so we keep a metric for memory and count
   *
   * @param name Name of the queue
   * @param queue The queue to instrument
   * @return A new queue which supports instrumentation
   */
  private <T> BlockingQueue<T> instrumentQueue(String name, BlockingQueue<T> queue) {
    return new InstrumentedBlockingQueue<>(metricRegistry, name, queue);
  }

  private ListeningExecutorService registerThreadPool(String name, ListeningExecutorService listeningExecutorService) {
    ListeningExecutorService prevValue = executors.putIfAbsent(name, listeningExecutorService);
    if (prevValue != null) {
      log.warn("More than one thread pools registered with name '" + name + "'; we won't be able to properly shut down all of them!");
    }
    return listeningExecutorService;
  }

  @Override
  public void close() throws IOException {
    for (Map.Entry<String, ListeningExecutorService> entry : executors.entrySet()) {
      ExecutorService service = entry.getValue();
      if (service != null) {
        try {
          service.shutdownNow();
        } catch (Exception e) {
          log.error("Error shutting down thread pool '" + entry.getKey() + "'. Attempting to continue: ", e);
        }
      }
    }
  }

  private static class FinalizableDelegatedExecutorService extends AbstractListeningExecutorService {

    private final ExecutorService delegate;

    FinalizableDelegatedExecutorService(ExecutorService executor) {
      delegate = executor;
    }

    @Override
    protected void finalize() {
      delegate.shutdown();
    }

    @Override
    public void shutdown() {
      delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
      return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
      return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
      return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
      delegate.execute(command);
    }
  }


  /**
   * The AbortPolicy always throws, the thread calling execute is
   * basically receiving a back-pressure message from the
   * ThreadPoolExecutor.  Since we are in the position to do general
   * purpose thread pools and since when things go wrong we would
   * like something diagnosable, we will attempt to send a back pressure
   * message BUT if that fails, then we want a sentinel thrown.
   */
  public static class AbortPolicy implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
      throw new RejectedExecutionException("Task " + r.toString()
              + " rejected from " + e.toString()
              + ": we have exceeded the maximum number of threads "
              + "and the queue is full. This means there is a critical backup elsewhere in the system and we have failed to cope with it.");
    }
  }

  /**
   * An enhanced builder for {@link java.util.concurrent.ThreadPoolExecutor}. Arguments are the same as
   * the one documented by {@link java.util.concurrent.ThreadPoolExecutor}, plus:
   * - A threadNameFormat including an optional %d placeholder for the thread index. (mandatory)
   * - A built-in ThreadFactory, created after threadNameFormat is provided (mandatory)
   * - The option to "allow core thread timeout" (disabled by default). This means that the
   * minimum-sized thread pool will also timeout
   * - A boolean withMetrics, to instrument or not the thread pool (enabled by default)
   */
  public class ListeningExecutorServiceBuilder {

    private int corePoolSize = -1;
    private int maximumPoolSize = -1;
    private long keepAliveTime = 60L;
    private TimeUnit unit = TimeUnit.SECONDS;
    private BlockingQueue<Runnable> workQueue;
    private RejectedExecutionHandler handler = DefaultExecutorComponent.defaultRejectedExecutionHandler;
    private String threadNameFormat;
    private boolean coreThreadTimeout = false;
    private boolean withMetrics = true;
    private String threadPoolName;

    /**
     * Sets the corePoolSize
     *
     * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit,
     * java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory,
     * java.util.concurrent.RejectedExecutionHandler).
     */
    public ListeningExecutorServiceBuilder setCorePoolSize(int corePoolSize) {
      this.corePoolSize = corePoolSize;
      return this;
    }

    /**
     * Sets the maximumPoolSize
     *
     * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit,
     * java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory,
     * java.util.concurrent.RejectedExecutionHandler).
     */
    public ListeningExecutorServiceBuilder setMaximumPoolSize(int maximumPoolSize) {
      this.maximumPoolSize = maximumPoolSize;
      return this;
    }

    /**
     * Sets the keepAliveTime and timeUnit
     *
     * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit,
     * java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory,
     * java.util.concurrent.RejectedExecutionHandler).
     */
    public ListeningExecutorServiceBuilder setKeepAliveTime(long keepAliveTime, TimeUnit unit) {
      this.keepAliveTime = keepAliveTime;
      this.unit = unit;
      return this;
    }

    /** @see java.util.concurrent.ThreadPoolExecutor#allowCoreThreadTimeOut(boolean value) */
    public ListeningExecutorServiceBuilder allowCoreThreadTimeOut(boolean timeout) {
      this.coreThreadTimeout = timeout;
      return this;
    }

    /** Add metrics to the threadPool: a metrics name is automatically derived from the thread name format */
    public ListeningExecutorServiceBuilder setWithMetrics(boolean withMetrics) {
      this.withMetrics = withMetrics;
      return this;
    }

    public ListeningExecutorServiceBuilder setWorkQueue(BlockingQueue<Runnable> workQueue) {
      this.workQueue = workQueue;
      return this;
    }

    /**
     * @see java.util.concurrent.ThreadFactory#newThread(Runnable)
     * It must support exactly one optional %d parameter, indicating the thread count.
     */
    public ListeningExecutorServiceBuilder setThreadNameFormat(String threadNameFormat) {
      this.threadNameFormat = threadNameFormat;
      return this;
    }

    /**
     * @param threadPoolName
     * The thread pool name does not have the same restriction as threadNameFormat, in that
     * it doesn't have to contain a %d; you should not, however.  This is the "name" of the
     * thread pool that shows through into metrics.
     */
    public ListeningExecutorServiceBuilder setThreadPoolName(String threadPoolName) {
      this.threadPoolName = threadPoolName;
      return this;
    }

    /**
     * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, java.util.concurrent.TimeUnit,
     * java.util.concurrent.BlockingQueue, java.util.concurrent.ThreadFactory,
     * java.util.concurrent.RejectedExecutionHandler).
     */
    public ListeningExecutorServiceBuilder setHandler(RejectedExecutionHandler handler) {
      this.handler = handler;
      return this;
    }

    public ListeningExecutorService build() {
      if (threadNameFormat == null) {
        throw new IllegalArgumentException("Must supply a threadNameFormat");
      }

      final BlockingQueue<Runnable> queue;

      if (workQueue == null) {
        throw new NullPointerException("Must supply a workQueue");
      }

      // if the maximumSize is less than the corePoolSize, we will have
      // an error on initialization, so get it up to the same size at a minimum
      int max = maximumPoolSize;
      if (maximumPoolSize < corePoolSize) {
        max = corePoolSize;
      }

      String name = this.getThreadPoolName();

      if (withMetrics) queue = instrumentQueue(name, workQueue);
      else queue = workQueue;

      ThreadPoolExecutor tpe = new ThreadPoolExecutor(corePoolSize, max, keepAliveTime, unit, queue,
              createThreadFactory(threadNameFormat), handler);
      tpe.allowCoreThreadTimeOut(coreThreadTimeout);

      if (withMetrics) {
        return registerThreadPool(name,
                MoreExecutors.listeningDecorator(
                        new InstrumentedExecutorService(tpe, metricRegistry, name)));
      } else return registerThreadPool(name, MoreExecutors.listeningDecorator(tpe));
    }

    /**
     * Returns the metric prefix to use for all metrics related to this thread pool.
     *
     * Primarily used by sub-classes to customize logic around creating thread pool metrics.
     */
    protected String getThreadPoolName() {
      if (threadPoolName != null && !threadPoolName.isEmpty()) return threadPoolName;

      if (threadNameFormat != null) {
        return threadNameFormat.replaceAll("-?%d", "");
      } else {
        return "unknown";
      }
    }
  }
}
