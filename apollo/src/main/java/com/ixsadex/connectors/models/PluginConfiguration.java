package com.ixsadex.connectors.models;

/**
 * The descriptor of a connector plugin.
 */
public interface PluginConfiguration {

  String getName();

  String getVersion();
}
