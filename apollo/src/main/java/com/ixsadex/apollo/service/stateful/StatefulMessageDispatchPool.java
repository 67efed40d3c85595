/*
 * Shared singleton pool on which stateful dispatchers run their remote calls; every submitted task
 * goes to one executor created with ten threads.
 */
package com.ixsadex.apollo.service.stateful;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.ixsadex.apollo.component.ExecutorComponent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides a thread pool for Stateful dispatch operations.
 */
@Singleton
public class StatefulMessageDispatchPool {
  private final ListeningExecutorService remoteInvocationExecutor;

  @Inject
  public StatefulMessageDispatchPool(final ExecutorComponent executorComponent) {
    // Threads are named from the pattern, so the first is "stateful-dispatcher-0" or similar.
    this.remoteInvocationExecutor = executorComponent.newFixedThreadPool(10, "stateful-dispatcher-%d");
  }

  public <T> Future<T> submit(Callable<T> callable) {
    return remoteInvocationExecutor.submit(callable);
  }
}
