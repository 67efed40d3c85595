package com.ixsadex.apollo.config;

public class ConfigurationConstants {
  public static final String SERVICE_NAME_KEY = "serviceName";

  public static final String VAR_DIR_KEY = "var.dir";

  public static final String LOG4J_CONFIG_FILE_KEY = "log4j.configurationFile";

  public static final String ZK_CONNECT_KEY = "curator.zk.connect";

  public static final String ZK_NAMESPACE_KEY = "curator.namespace";

  public static final String SOLR_ZK_CONNECT_KEY = "com.ixsadex.apollo.solr.zk.connect";

  public static final String FUSION_REGISTER_NAMES = "com.ixsadex.apollo.app.register.names";

  public static final String FUSION_PORT_KEY = "com.ixsadex.apollo.app.port";

  public static final String FUSION_HOST_KEY = "com.ixsadex.apollo.app.hostname";

  public static final String FUSION_SSL_KEY = "com.ixsadex.apollo.app.ssl";

  public static final String FUSION_BIND_ADDRESS_KEY = "com.ixsadex.apollo.app.bindAddress";

  public static final String FUSION_HOME_KEY = "apollo.home";
  public static final String SPARK_HOME_KEY = "spark.home";

  /**
   * Key to use to read the file name of the file containing the application configuration.
   */
  public static final String CONFIG_FILE_ENV_KEY = "FUSION_CONFIG_FILE";

  /**
   * Key to indicate where to load bootstrap properties.
   */
  public static final String INITIAL_BOOTSTRAP_PROPERTIES_PATH = "initial-bootstrap-properties-path";

  public static final String USER_TIMEZONE = "user.timezone";

  /**
   * Config key to read configuration about if central config is being managed
   */
  public static final String MANAGED_MODE_KEY = "com.ixsadex.fusion.managed";

  /**
   * Whether to use the legacy authorization mode
   */
  public static final String LEGACY_AUTHORIZATION_MODE = "com.ixsadex.apollo.authorization.legacy";
}
