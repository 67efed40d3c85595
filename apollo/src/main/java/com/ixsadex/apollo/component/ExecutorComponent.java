/*
 * Declares the executor operations other components rely on. Every method hands back a Guava
 * ListeningExecutorService, so work submitted through it yields ListenableFuture results that
 * callers can attach callbacks to.
 */
package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ListeningExecutorService;

public interface ExecutorComponent {
  ListeningExecutorService getOrCreateSingleThreadExecutor(String name, String threadNameFormat);

  ListeningExecutorService getOrCreateFixedThreadPool(int size, String name);

  ListeningExecutorService newSingleThreadExecutor(String threadNameFormat);
  ListeningExecutorService newFixedThreadPool(int size, String threadNameFormat);
  ListeningExecutorService newCachedThreadPool(String threadNameFormat);
  ListeningExecutorService getOrCreateCachedThreadPool(String name);
}
