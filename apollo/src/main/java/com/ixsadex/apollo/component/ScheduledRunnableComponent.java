/*
 * Runs named periodic tasks on a shared pool of two daemon threads and keeps one future per name
 * in a concurrent map. Both scheduling methods wrap the task so that a thrown error is logged
 * instead of ending the repeats. They then register the future, which cancels any task already
 * held under that name. scheduleUntilSuccessful builds on scheduleWithFixedDelay and drops its own
 * entry through cancelTask once the callable returns true. close stops the pool and interrupts any
 * tasks that are running.
 */
package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs named periodic tasks. A failing run is logged and does not stop the task.
 */
@Singleton
public class ScheduledRunnableComponent implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(ScheduledRunnableComponent.class);

  /**
   * The threads are daemons, so the pool does not keep the JVM alive, and at most two task runs
   * execute at the same moment.
   */
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2,
      new ThreadFactoryBuilder().setNameFormat("scheduled-runnable-%d").setDaemon(true).build());
  private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

  public ScheduledFuture<?> scheduleAtFixedRate(String name, Runnable task, long initialDelay, long period, TimeUnit unit) {
    return register(name, executor.scheduleAtFixedRate(guard(name, task), initialDelay, period, unit));
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable task, long initialDelay, long delay, TimeUnit unit) {
    return register(name, executor.scheduleWithFixedDelay(guard(name, task), initialDelay, delay, unit));
  }

  /**
   * Runs the task with a fixed delay until it returns true
   */
  public ScheduledFuture<?> scheduleUntilSuccessful(String name, Callable<Boolean> task, long initialDelay, long delay, TimeUnit unit) {
    // Once this flag is set, later runs skip calling the task and only repeat the cancellation.
    final AtomicBoolean succeeded = new AtomicBoolean();
    return scheduleWithFixedDelay(name, () -> {
      try {
        // Boolean.TRUE.equals treats a null or false result as a failure, so the task runs again
        // after the next delay.
        if (succeeded.get() || Boolean.TRUE.equals(task.call())) {
          succeeded.set(true);
          cancelTask(name, false);
        }
      } catch (Exception e) {
        log.error("Error running scheduled task " + name + "; it will be retried", e);
      }
    }, initialDelay, delay, unit);
  }

  public boolean cancelTask(String name, boolean mayInterruptIfRunning) {
    ScheduledFuture<?> future = tasks.remove(name);
    return future != null && future.cancel(mayInterruptIfRunning);
  }

  /**
   * When a name is scheduled again, the older future is cancelled without interrupting it, so one
   * name does not keep two repeating tasks.
   */
  private ScheduledFuture<?> register(String name, ScheduledFuture<?> future) {
    ScheduledFuture<?> previous = tasks.put(name, future);
    if (previous != null) {
      previous.cancel(false);
    }
    return future;
  }

  /**
   * Catching every Throwable matters because the executor stops repeating a periodic task whose
   * run throws.
   */
  private static Runnable guard(String name, Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (Throwable t) {
        log.error("Error running scheduled task " + name, t);
      }
    };
  }

  @PreDestroy
  @Override
  public void close() {
    executor.shutdownNow();
  }
}
