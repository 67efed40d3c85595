/*
 * Creates named inter-process locks, plus a helper that acquires one and returns an AutoCloseable
 * that releases it when closed, for use in try-with-resources.
 */
package com.ixsadex.apollo.component;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

public interface InterProcessLockFactory {
  public interface ClosableLock extends AutoCloseable {}

  public InterProcessLock createInterProcessLock(String name);

  public default ClosableLock acquireClosableLock (String path) throws Exception {
    InterProcessLock lock = createInterProcessLock(path);
    // Blocks until acquired; if acquire throws, no ClosableLock is returned, so there is nothing
    // to release.
    lock.acquire();
    return () -> {
      lock.release();
    };
  }
}
