package com.ixsadex.apollo.config;

/**
 * This defines the type of configuration that Fusion can be configured from
 */
public enum ConfigurationType {

  /**
   * Properties are read in from environment variables.
   */
  ENVIRONMENT,

  /**
   * Properties will be read from system property values (set at runtime).
   */
  SYSTEM_PROPERTIES,

  /**
   * Properties will be read from a local properties file.
   */
  LOCAL_FILE,

  /**
   * Properties will be read from central configuration.
   */
  CENTRAL,

  /**
   * Default Fusion configuration.
   */
  DEFAULT,

  UNKNOWN
}
