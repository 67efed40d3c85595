package com.ixsadex.fusion.connector.plugin.api.plugin;

/**
 * Entry point of a connector plugin: creates the plugin. Implementations have a public no-argument
 * constructor.
 */
public interface ConnectorPluginProvider {

  ConnectorPlugin get();
}
