package com.ixsadex.connectors.plugin.api;

import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

/**
 * A loaded connector plugin with its identity, descriptor, blob access and class loader.
 */
public class Connector {

  /**
   * System property whose value is appended to the plugin id to form the connector type.
   */
  public static final String TYPE_SUFFIX_PROPERTY = "plugin.type.suffix";

  private final ConnectorPlugin plugin;
  private final String pluginId;
  private final String sdkVersion;
  private final String pluginVersion;
  private final PluginConfiguration pluginConfig;
  private final BlobResourceClient blobResourceClient;
  private final ClassLoader classLoader;

  public Connector(ConnectorPlugin plugin, String pluginId, String sdkVersion, String pluginVersion,
                   PluginConfiguration pluginConfig, BlobResourceClient blobResourceClient, ClassLoader classLoader) {
    this.plugin = plugin;
    this.pluginId = pluginId;
    this.sdkVersion = sdkVersion;
    this.pluginVersion = pluginVersion;
    this.pluginConfig = pluginConfig;
    this.blobResourceClient = blobResourceClient;
    this.classLoader = classLoader;
  }

  /**
   * The connector type the plugin serves: its id plus the configured suffix, if any.
   */
  public String getType() {
    return pluginId + System.getProperty(TYPE_SUFFIX_PROPERTY, "");
  }

  /**
   * The configuration model of the plugin.
   */
  public Class<? extends ConnectorConfig> getSchema() {
    return plugin.getConfigClass();
  }

  /**
   * The plugin, which creates the components for a configuration.
   */
  public ConnectorPlugin getFactory() {
    return plugin;
  }

  public String getPluginId() {
    return pluginId;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public String getPluginVersion() {
    return pluginVersion;
  }

  public PluginConfiguration getPluginConfig() {
    return pluginConfig;
  }

  public BlobResourceClient getBlobResourceClient() {
    return blobResourceClient;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  @Override
  public String toString() {
    return "Connector{type='" + getType() + "', pluginVersion='" + pluginVersion + "', sdkVersion='" + sdkVersion + "'}";
  }
}
