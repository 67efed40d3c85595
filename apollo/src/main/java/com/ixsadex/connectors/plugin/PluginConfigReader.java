package com.ixsadex.connectors.plugin;

import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the descriptor of a plugin (plugin.json) from its class path.
 */
public class PluginConfigReader {

  public static final String PLUGIN_CONFIG_FILE = "plugin.json";

  private PluginConfigReader() {}

  /**
   * The plugin's descriptor, or null when the class path holds none.
   */
  public static PluginConfiguration getPluginConfig(ClassLoader classLoader) {
    try (InputStream is = classLoader.getResourceAsStream(PLUGIN_CONFIG_FILE)) {
      return ConnectorConfig.fromJSON(is);
    } catch (IOException e) {
      throw new UncheckedIOException("Error reading " + PLUGIN_CONFIG_FILE, e);
    }
  }
}
