/*
 * Wires the encryption beans as a chain, only when ZooKeeper support is enabled. A key store is
 * read through Curator, a key ring is built over it with the configured key created if missing,
 * and a string encryptor and decryptor are bound to that key. Each bean is created only when the
 * context holds no other bean of its type, so any link can be replaced independently.
 */
package com.ixsadex.cloud.security.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.zookeeper.ConditionalOnZookeeperEnabled;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnZookeeperEnabled
public class CryptoConfiguration {

  /**
   * Key id shared by the key ring setup and both string codec beans; it falls back to "default"
   * when the property is unset.
   */
  @Value("${security.crypto.default.key-id:default}")
  private String keyId;

  @Value("${security.crypto.default.key-password:CHANGE_ME_KEY_PASSWORD}")
  private String keyPassword;

  @Bean
  @ConditionalOnMissingBean
  public KeyStoreProvider defaultKeyStoreProvider(CuratorFramework curatorFramework, ObjectMapper objectMapper)
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    return new KeyStoreProvider(curatorFramework, objectMapper);
  }

  @Bean
  @ConditionalOnMissingBean
  public KeyRingProvider defaultKeyRingProvider(KeyStoreProvider keyStoreProvider, CuratorFramework curatorFramework) {
    // The key ring constructor ensures a key under keyId and keyPassword exists, and the encryptor
    // and decryptor beans below use that same pair.
    return new KeyRingProvider(keyStoreProvider.get(), curatorFramework, keyId, keyPassword);
  }

  @Bean
  @ConditionalOnMissingBean
  public StringEncryptor defaultStringEncryptor(KeyRingProvider keyRingProvider) {
    return keyRingProvider.get().newEncryptorForKey(keyId, keyPassword);
  }

  @Bean
  @ConditionalOnMissingBean
  public StringDecryptor defaultStringDecryptor(KeyRingProvider keyRingProvider) {
    return keyRingProvider.get().newDecryptorForKey(keyId, keyPassword);
  }
}
