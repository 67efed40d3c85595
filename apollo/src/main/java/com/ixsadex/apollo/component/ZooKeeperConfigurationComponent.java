package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicWatchedConfiguration;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.SerializationException;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes configuration properties from/to ZK.
 * Once initialized, the ZK configuration is plugged into the composite configuration of the ConfigurationManager
 * as a watched, dynamic configuration, so property changes in ZK are picked up at runtime.
 */
@AutoBindSingleton
@Singleton
public class ZooKeeperConfigurationComponent implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(ZooKeeperConfigurationComponent.class);

  public static final String ZK_CONFIG_ROOT_PATH = "zk.config.root";
  public static final String ZK_CONFIG_UPDATE_ALLOWED_KEY = "zk.config.update.allowed";

  protected final Charset charset = StandardCharsets.UTF_8;
  protected final CuratorFramework curator;
  int zkConfigurationIndex;

  List<ZooKeeperConfigurationSource> runningSources = new ArrayList<>(2);

  @Inject
  public ZooKeeperConfigurationComponent(CuratorComponent curatorComponent) {
    this.curator = curatorComponent.get();
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) throws Exception {
    init(curatorComponent.get());
  }

  public void init(CuratorFramework curator) throws Exception {
    ConcurrentCompositeConfiguration defaultConfig = (ConcurrentCompositeConfiguration) ConfigurationManager.getConfigInstance();
    zkConfigurationIndex = findIndexForZKConfig(defaultConfig);
    try {
      buildCompositeConfiguration(curator, defaultConfig, this.zkConfigurationIndex);
    } catch (Exception e) {
      log.error("!! Error while reading configuration from Zookeeper: ", e);
    }
  }

  @PreDestroy
  @Override public void close() {
    log.debug("Shutting down ZK configuration sources");
    for (ZooKeeperConfigurationSource runningSource : runningSources) {
      runningSource.close();
    }
  }

  /**
   * Starts a watched ZooKeeper configuration source and places it into the given composite configuration
   * at the given index. Only the ZooKeeper specific configuration is modified.
   * @param curatorFramework curator framework pointing to the namespace
   * @param configuration the composite configuration to add the ZK configuration to
   * @param index the position of the ZK configuration within the composite configuration
   * @return the given composite configuration
   */
  public ConcurrentCompositeConfiguration buildCompositeConfiguration(CuratorFramework curatorFramework,
      ConcurrentCompositeConfiguration configuration, int index) throws Exception {
    String configRoot = getZKConfigurationPath();
    DynamicWatchedConfiguration zookeeperOverrideConfig = startZkConfigurationSource(curatorFramework, configRoot);

    // Place the ZK configuration at the given index under its zk:// name.
    configuration.setContainerConfiguration(zookeeperOverrideConfig, getZkConfigName(), index);
    return configuration;
  }

  private String getZkConfigName() {
    return "zk://" + (curator.getNamespace() != null ? curator.getNamespace() : "") + getZKConfigurationPath();
  }

  protected String getZKConfigurationPath() {
    return DynamicPropertyFactory.getInstance().getStringProperty(ZK_CONFIG_ROOT_PATH, "/conf").get();
  }

  protected DynamicWatchedConfiguration startZkConfigurationSource(CuratorFramework client, String configRoot) throws Exception {
    String zkConfigEnsemble = client.getZookeeperClient().getCurrentConnectionString();
    if (!CuratorFrameworkState.STARTED.equals(client.getState())) {
      throw new RuntimeException("ZooKeeper located at " + zkConfigEnsemble + " is not started.");
    }

    // The configuration source watches the config root in ZK for changes.
    ZooKeeperConfigurationSource zookeeperConfigSource = new ZooKeeperConfigurationSource(client, configRoot);
    CloseableRegistry.register(zookeeperConfigSource);
    zookeeperConfigSource.start();
    runningSources.add(zookeeperConfigSource);
    DynamicWatchedConfiguration dynamicWatchedConfiguration = new DynamicWatchedConfiguration(zookeeperConfigSource);
    dynamicWatchedConfiguration.setDelimiterParsingDisabled(false); // true -> does not try to convert ; and , to lists
    return dynamicWatchedConfiguration;
  }

  private static int findIndexForZKConfig(ConcurrentCompositeConfiguration config) {
    // Look for an existing 'zk.placeholder' configuration where the ZK overrides should go.
    // If not found, fall back to index 3.
    Configuration c = config.getConfiguration("zk.placeholder");
    int index = config.getIndexOfConfiguration((AbstractConfiguration) c);
    if (index == -1) {
      return 3;
    } else {
      return index;
    }
  }

  /**
   * Delete a property from Zookeeper. Does not throw an exception if this property did not previously exist
   * @param key the key to be removed
   */
  public void deleteProperty(String key) {
    deleteProperty(getZKConfigurationPath(), key);
  }

  /**
   * Delete a property from Zookeeper. Does not throw an exception if this property did not previously exist
   * @param zkRoot the ZK path holding the properties
   * @param key the key to be removed
   */
  public void deleteProperty(String zkRoot, String key) {
    String path = zkRoot + "/" + key;
    try {
      curator.delete().forPath(path);
    } catch (KeeperException.NoNodeException e) {
    } catch (Exception e) {
      log.error("error while deleting key '" + key + "' from ZooKeeper: ", e);
    }
  }

  /**
   * Store a property in Zookeeper.
   * @param key the key
   * @param value the value to put (must not be null)
   */
  public void setProperty(String key, Object value) {
    setProperty(getZKConfigurationPath(), key, value);
  }

  /**
   * Store a property in Zookeeper.
   * @param zkRoot the ZK path holding the properties
   * @param key the key
   * @param value the value to put (must not be null)
   */
  public void setProperty(String zkRoot, String key, Object value) {
    validateInputs(key, value);

    StringWriter writer = new StringWriter();
    PropertiesConfiguration.PropertiesWriter propertiesWriter = new PropertiesConfiguration.PropertiesWriter(writer, AbstractConfiguration.getDefaultListDelimiter());

    // the character used to separate key and value in a properties. In Properties class this is "=".
    String sep = "\0"; // the nul character is not expected in a property key or value.
    propertiesWriter.setGlobalSeparator(sep);
    byte[] data;
    try {
      // Our assumption is that the value of this key is a String
      // Other (complex) types will be serialized as its underlying String value which could be:
      // - raw Json (for arrays, objects, and primitives)
      // - arbitrary escaped String


      propertiesWriter.writeProperty(key, value, true);
      String sanitizedValue = parseValue(writer.toString(), sep);
      if (sanitizedValue == null) {
        log.error("Unable to convert " + key + " = " + value + " into a ZK-friendly value");
        throw new SerializationException("Could not serialize property '" + key + "' = '" + value + "'");
      }
      data = sanitizedValue.getBytes(charset); // convert the serialized value to bytes and throw it over the wall
    } catch (Exception e) {
      log.error("Could not serialize item '" + value + "'", e);
      throw new SerializationException("Could not serialize value for key '" + key + "'", e);
    }

    String path = zkRoot + "/" + key;
    try {
      log.info("Updating config value for " + path + " in ZK");
      curator.create().creatingParentsIfNeeded().forPath(path, data);
    } catch (KeeperException.NodeExistsException exc) {
      try {
        // the node already exists, so overwrite its data instead
        curator.setData().forPath(path, data);
      } catch (Exception e) {
        log.error("error while setting a new value for key '" + key + "' in ZooKeeper: ", e);
        throw new RuntimeException("Could not store property '" + key + "' in ZooKeeper", e);
      }
    } catch (Exception e) {
      log.error("error while creating property with key '" + key + "' in ZooKeeper: ", e);
      throw new RuntimeException("Could not store property '" + key + "' in ZooKeeper", e);
    }
  }

  private String parseValue(String property, String separator) {
    if (!property.contains(separator)) {
      return null;
    }
    return property.substring(property.indexOf(separator) + 1).trim();
  }

  private void validateInputs(String key, Object value) {
    if (key == null) {
      throw new NullPointerException("Key must not be null");
    }
    if (value == null) {
      throw new NullPointerException("Value must not be null");
    }
  }

  /**
   * Retrieve a raw String value from ZooKeeper based on a key
   * @param key the key to query
   * @return the String value of the item that is stored in ZooKeeper as raw bytes, or null if does not exist
   */
  public String getProperty(String key) {
    String path = getZKConfigurationPath() + "/" + key;
    byte[] bytes;

    try {
      // TODO: cache the value and read from the cache since the zk watcher
      // may not provide reliable notification
      bytes = curator.getData().forPath(path);
    } catch (KeeperException.NoNodeException exc) {
      // no node, return null
      return null;
    } catch (Exception e) {
      log.error("Could not read bytes from ZooKeeper", e);
      throw new RuntimeException("Could not read property '" + key + "' from ZooKeeper", e);
    }

    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      String item = new String(bytes, charset);
      return item;
    } catch (Exception e) {
      log.error("Could not convert " + key + " into a String", e);
      throw new SerializationException("Error deserializing the value of key '" + key + "' into a String", e);
    }
  }

  public int getZkConfigurationIndex() {
    return zkConfigurationIndex;
  }
}
