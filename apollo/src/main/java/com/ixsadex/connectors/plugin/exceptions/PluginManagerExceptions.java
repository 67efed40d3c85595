package com.ixsadex.connectors.plugin.exceptions;

/**
 * Errors of loading and managing connector plugins.
 */
public class PluginManagerExceptions extends RuntimeException {

  private PluginManagerExceptions(String message) {
    super(message);
  }

  public static PluginManagerExceptions versionError(String message) {
    return new PluginManagerExceptions(message);
  }
}
