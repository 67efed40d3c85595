package com.ixsadex.apollo.common;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the resources (clients, caches, pools) that must be closed when the JVM shuts down; those
 * still registered then are closed in reverse order of registration.
 */
public class CloseableRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(CloseableRegistry.class);

  private static final Set<Closeable> CLOSEABLES = Collections.synchronizedSet(new LinkedHashSet<>());

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(CloseableRegistry::closeAll, "closeable-registry-shutdown"));
  }

  private CloseableRegistry() {
  }

  public static void register(Closeable closeable) {
    CLOSEABLES.add(closeable);
  }

  /**
   * Closes the resource and forgets it; a close taking longer than the timeout is left running
   * in the background. Failures are logged.
   */
  public static void close(Object closeable, long timeout, TimeUnit unit) {
    CLOSEABLES.remove(closeable);
    ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "close-" + closeable.getClass().getSimpleName()));
    try {
      Future<?> closing = executor.submit(() -> {
        ((AutoCloseable) closeable).close();
        return null;
      });
      closing.get(timeout, unit);
    } catch (TimeoutException e) {
      LOG.warn("Closing {} did not finish within {} {}", closeable, timeout, unit);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      LOG.warn("Error closing {}", closeable, e);
    } finally {
      executor.shutdown();
    }
  }

  private static void closeAll() {
    List<Closeable> closeables;
    synchronized (CLOSEABLES) {
      closeables = new ArrayList<>(CLOSEABLES);
      CLOSEABLES.clear();
    }
    Collections.reverse(closeables);
    for (Closeable closeable : closeables) {
      try {
        closeable.close();
      } catch (Exception e) {
        LOG.warn("Error closing {} at shutdown", closeable, e);
      }
    }
  }
}
