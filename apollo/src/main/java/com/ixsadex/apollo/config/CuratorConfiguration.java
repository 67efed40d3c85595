/*
 * Exposes Curator and ZooKeeper client settings as Suppliers tagged with Governator @Configuration
 * keys. The connect string and the namespace are read from Archaius dynamic properties on every
 * get() and throw when unset. The numeric settings are constant Suppliers holding their default
 * values.
 */
package com.ixsadex.apollo.config;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.governator.annotations.Configuration;

public class CuratorConfiguration {
  /**
   * These two keys have the same strings as ConfigurationConstants.ZK_CONNECT_KEY and
   * ZK_NAMESPACE_KEY.
   */
  public static final String CURATOR_ZK_CONNECT = "curator.zk.connect";
  public static final String CURATOR_NAMESPACE = "curator.namespace";

  public static final String CURATOR_ZK_BASE_SLEEP_MS = "curator.base.sleep.ms";
  public static final String CURATOR_ZK_MAX_SLEEP_MS = "curator.max.sleep.ms";
  public static final String CURATOR_ZK_MAX_RETRIES = "curator.max.retries";
  public static final String CURATOR_CONNECT_TIMEOUT_MS = "curator.connect.timeout.ms";
  public static final String CURATOR_SESSION_TIMEOUT_MS = "curator.session.timeout.ms";
  public static final String CURATOR_STARTUP_TIMEOUT_MS = "curator.startup.timeout.ms";

  @Configuration(value = CURATOR_ZK_CONNECT, documentation = "Connect string for ZooKeeper")
  public Supplier<String> zkConnect = new Supplier<String>() {
    @Override
    public String get() {
      // Looked up on each call with a null default, so a property set later is seen, and an absent
      // one raises RuntimeException instead of returning null.
      String zkConnect = DynamicPropertyFactory.getInstance().getStringProperty(CuratorConfiguration.CURATOR_ZK_CONNECT, null).get();
      if (zkConnect == null) {
        throw new RuntimeException("Could not get ZooKeeper connection string. Please set " + CuratorConfiguration.CURATOR_ZK_CONNECT);
      }
      return zkConnect;
    }
  };

  @Configuration(value = CURATOR_NAMESPACE,
      documentation = "The Curator namespace to use for the Fusion application")
  public Supplier<String> namespace = new Supplier<String>() {
    @Override
    public String get() {
      // Follows the same pattern as zkConnect: it is resolved each time and fails fast when the
      // namespace is missing.
      String lucidNameSpace = DynamicPropertyFactory.getInstance()
          .getStringProperty(CuratorConfiguration.CURATOR_NAMESPACE, null).get();
      if (lucidNameSpace == null) {
        throw new RuntimeException("Could not get namespace property. Please set " + CuratorConfiguration.CURATOR_NAMESPACE);
      }
      return lucidNameSpace;
    }
  };

  /**
   * The retry settings are fixed: the first retry waits 1000 ms, waits between retries are capped
   * at 30000 ms, and at most 29 retries are made.
   */
  @Configuration(value = CURATOR_ZK_BASE_SLEEP_MS,
        documentation = "The initial sleep in milliseconds before Curator attempts to retry an operation")
  public Supplier<Integer> baseSleepMs = Suppliers.ofInstance(1000);
  @Configuration(value = CURATOR_ZK_MAX_SLEEP_MS,
          documentation = "The maximum sleep in milliseconds between retries for failed operations")
  public Supplier<Integer> maxSleepMs = Suppliers.ofInstance(30000);
  @Configuration(value = CURATOR_ZK_MAX_RETRIES,
          documentation = "Maximum number of times Curator will retry a failed operation")
  public Supplier<Integer> maxRetries = Suppliers.ofInstance(29);
  /**
   * Connect and session timeouts default to 15000 ms and 60000 ms.
   */
  @Configuration(value = CURATOR_CONNECT_TIMEOUT_MS,
          documentation = "Timeout in milliseconds for Curator to connect to ZooKeeper")
  public Supplier<Integer> connectTimeoutMs = Suppliers.ofInstance(15000);
  @Configuration(value = CURATOR_SESSION_TIMEOUT_MS,
          documentation = "Timeout in milliseconds Curator will attempt to set for the ZooKeeper session."
              + " See http://zookeeper.apache.org/doc/r3.4.11/zookeeperProgrammers.html#ch_zkSessions"
              + " for more information about ZooKeeper sessions")
  public Supplier<Integer> sessionTimeoutMs = Suppliers.ofInstance(60000);

  /**
   * The API waits up to 20000 ms for the Curator connection during startup.
   */
  @Configuration(value = CURATOR_STARTUP_TIMEOUT_MS, documentation = "Timeout in milliseconds API will wait for curator connection during startup")
  public Supplier<Integer> startupConnectMs = Suppliers.ofInstance(20000);
}
