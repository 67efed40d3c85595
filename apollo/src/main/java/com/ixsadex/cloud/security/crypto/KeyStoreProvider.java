/*
 * Opens a key store of type ZKKS backed by ZooKeeperKeyStoreProvider, whose entries live under the
 * keys node of the Curator client's namespace. It loads the store once at construction, so get()
 * always returns that same instance.
 */
package com.ixsadex.cloud.security.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.keys.ZooKeeperKeyStoreProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;

public class KeyStoreProvider implements Supplier<KeyStore> {

  private final KeyStore keyStore;

  private static final String KEYS_ZNODE_NAME = "keys";

  public KeyStoreProvider(CuratorFramework curatorFramework, ObjectMapper objectMapper)
      throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    // With namespace "app" the path becomes "app/keys"; no leading slash is added here.
    String keysZNodeFullPath = curatorFramework.getNamespace() + "/" + KEYS_ZNODE_NAME;
    ZooKeeperKeyStoreProvider provider = new ZooKeeperKeyStoreProvider(curatorFramework, objectMapper, keysZNodeFullPath);
    KeyStore keyStoreTemp = KeyStore.getInstance("ZKKS", provider);
    // A null stream and password are passed, so what load reads is left to the ZooKeeper-backed
    // provider.
    keyStoreTemp.load(null, null);
    this.keyStore = keyStoreTemp;
  }

  @Override
  public KeyStore get() {
    return keyStore;
  }
}
