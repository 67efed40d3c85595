/*
 * Builds a key ring over a given key store and, while holding a ZooKeeper lock, creates the named
 * key if it is not listed yet. Other instances sharing the same store and ZooKeeper therefore do
 * not create it concurrently. Failures while locking or creating are logged, not thrown, and a key
 * ring is still returned afterwards.
 */
package com.ixsadex.cloud.security.crypto;

import com.ixsadex.apollo.security.crypto.KeyRing;

import java.security.KeyStore;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRingProvider implements Supplier<KeyRing> {

  /**
   * The lock path is the same in every process, which makes the mutex cluster-wide.
   */
  private static final String LOCK_ZNODE = "/core/locks/" + KeyRingProvider.class.getSimpleName();

  private final KeyRing keyRing;

  private final Logger log = LoggerFactory.getLogger(KeyRingProvider.class);

  public KeyRingProvider(KeyStore keyStore, CuratorFramework curatorFramework, String keyId, String keyPassword) {
    KeyRing keyRingTemp = new KeyRing(keyStore);

    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorFramework, LOCK_ZNODE);
    try {
      lock.acquire();
      createKey(keyId, keyPassword, keyRingTemp);
      // createKey logs its own errors, so reaching the catch below means acquire or release
      // failed.
      lock.release();
    } catch (Exception e) {
      log.error("Could not obtain lock for creating default crypto key: {}", keyId, e);
    }

    // fresh key ring over the same key store, built after the default key was created
    this.keyRing = new KeyRing(keyStore);
  }

  private void createKey(String keyId, String keyPassword, KeyRing keyRingTemp) {
    try {
      // Checking first makes this a no-op when another instance already created the key.
      if (!keyRingTemp.listKeys().contains(keyId)) {
        keyRingTemp.createKey(keyId, keyPassword);
      }
    } catch (Exception e) {
      log.error("Could not create default crypto key: {}", keyId, e);
    }
  }

  @Override
  public KeyRing get() {
    return keyRing;
  }
}
