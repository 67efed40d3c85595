/*
 * Builds one layered Archaius configuration from runtime sources, local property files, cached
 * central files and classpath defaults. It also copies the environment, application id and
 * deployment details into the shared Archaius DeploymentContext. createConfiguration adds sources
 * in a fixed order, and ReloadableCompositeConfiguration is a ConcurrentCompositeConfiguration, so
 * a source added earlier is consulted before later ones: IP address, system properties,
 * environment, JNDI, local files, a central placeholder, cached central files, classpath defaults,
 * then an empty map for hard-coded defaults. Values read from earlier sources steer later steps,
 * because file names and directories depend on them. A final pass removes denied or non-allowed
 * keys from local sources.
 */
package com.ixsadex.apollo.config;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DeploymentContext;
import com.netflix.config.sources.URLConfigurationSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.JNDIConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApolloConfigurationFactory {

  private static final Logger log = LoggerFactory.getLogger(ApolloConfigurationFactory.class);

  /**
   * Name of the nested composite that holds every classpath file, so all of them share one slot in
   * the lookup order.
   */
  public static final String CLASSPATH_DEFAULT_PROPERTIES = "classpath:defaults";
  public static final String ZK_CONFIG_PLACEHOLDER = "zk.placeholder";
  public static final String ENV_CONFIG_NAME = "environment variables";
  public static final String JNDI_CONFIG_NAME = "JNDI properties";
  public static final String SYS_CONFIG_NAME = "system properties";
  public static final String IP_CONFIG_NAME = "local ip address configuration";
  public static final String DEFAULT_CONF_DIR = "META-INF/conf";
  public static final String DEFAULT_FILENAME_BASE = "config";
  public static final String HARD_CODED_DEFAULT_CONFIG_NAME = "hard-coded default";
  public static final String PROJECT_NAME = "apollo";
  /**
   * Both keys hold comma-separated key lists and are read only by pruneDisallowedProperties.
   */
  public static final String DENIED_LOCAL_PROPERTIES_KEY = "config.deniedLocalProperties";
  public static final String ALLOWED_LOCAL_PROPERTIES_KEY = "config.allowedLocalProperties";

  /**
   * Looks in the META-INF/conf classpath subdirectory and uses config as the only base, so names
   * such as config.properties and config-<env>.properties are searched.
   */
  public ReloadableCompositeConfiguration createConfiguration() {
    return createConfiguration(DEFAULT_CONF_DIR, DEFAULT_FILENAME_BASE);
  }

  //build up the configuration
  public ReloadableCompositeConfiguration createConfiguration(String defaultConfDir, String... filenameBases) {
    // let's disable delimiters so we don't split on commas
    if (System.getProperty("archaius.configuration.disableDelimiterParsing") == null) {
      // Set only when absent, so a value passed at launch is kept.
      System.setProperty("archaius.configuration.disableDelimiterParsing", "true");
    }

    ReloadableCompositeConfiguration config = new ReloadableCompositeConfiguration();
    // Each configuration built in this class also turns delimiter parsing off on itself, so a
    // value like a,b stays one string instead of two list items.
    config.setDelimiterParsingDisabled(true);
    // Added first, so its keys are found before those of any other source.
    addIpConfiguration(config);

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case; an
    // absent property means the source is added.
    if (!Boolean.getBoolean("archaius.dynamicProperty.disableSystemConfig"))
      addSystemConfiguration(config);

    if (!Boolean.getBoolean("archaius.dynamicProperty.disableEnvironmentConfig"))
      addEnvConfiguration(config);

    // Added unconditionally; when no naming context exists the method logs and adds nothing.
    addJndiConfiguration(config);

    // propagate the deployment environment and application id to the deployment context
    String env = config.getString("env", config.getString("ENV"));
    if (env != null) {
      ConfigurationManager.getDeploymentContext().setDeploymentEnvironment(env);
    }

    // The id is also used below to choose the var directory.
    String applicationId = config.getString("serviceName", config.getString("SERVICE_NAME"));
    if (applicationId != null) {
      ConfigurationManager.getDeploymentContext().setApplicationId(applicationId);
    }

    // Tries apollo.home, then FUSION_HOME from the configuration, then the process environment
    // directly. A found value is added to the composite and to system properties.
    String home = config.getString("apollo.home", config.getString("FUSION_HOME", System.getenv("FUSION_HOME")));
    if (home != null) {
      config.addProperty("FUSION_HOME", home);
      System.setProperty("FUSION_HOME", home);
    }

    // load local "override" values
    String globalConfDir = config.getString("apollo.conf.dir", config.getString("conf.dir"));
    if (globalConfDir == null) {
      globalConfDir = Paths.get(home, "conf").toAbsolutePath().toString();
    }
    log.debug("home: " + home + ", confDir: " + globalConfDir);
    // One LOCAL_FILE source per base, in argument order, so for the same key an earlier base wins
    // over a later one.
    for (String filenameBase : filenameBases) {
      addLocalOverrides(config, globalConfDir, filenameBase, ConfigurationType.LOCAL_FILE);
    }

    // Runs after local files are added, so datacenter, region, stack and serverId may come from
    // those files.
    loadDeploymentContext(config);

    // placeholder for ZooKeeper values, followed by the local cache of central values
    addZKPlaceholders(config);
    // Defaults to <home>/var/<applicationId>, or <home>/var without an id; home /opt/app with
    // serviceName svc gives /opt/app/var/svc.
    String varDir = config.getString("var.dir");
    if (varDir == null) {
      varDir = (applicationId != null
            ? Paths.get(home, "var", applicationId) : Paths.get(home, "var")).toAbsolutePath().toString();
    }
    // With the example above this reads /opt/app/var/svc/conf-cache/config.properties. These
    // sources are typed CENTRAL, so the local-property pruning leaves them untouched.
    String cachedConfDir = config.getString("cached.conf.dir", Paths.get(varDir, "conf-cache").toAbsolutePath().toString());
    for (String filenameBase : filenameBases) {
      addLocalOverrides(config, cachedConfDir, filenameBase, ConfigurationType.CENTRAL);
    }

    // add default values from the classpath that we have
    ReloadableCompositeConfiguration compositeConfiguration = new ReloadableCompositeConfiguration();
    compositeConfiguration.setDelimiterParsingDisabled(true);
    // Registered before it is filled; the files added next go into this child and sit below the
    // cached central files.
    config.addConfiguration(compositeConfiguration, CLASSPATH_DEFAULT_PROPERTIES);
    for (String filenameBase : filenameBases) {
      addClasspathDefaults(compositeConfiguration, defaultConfDir, filenameBase);
    }
    // fallback to defaults provided in source for anything not found
    ConcurrentMapConfiguration defConf = new ConcurrentMapConfiguration();
    defConf.setDelimiterParsingDisabled(true);
    // Added last and starts empty, so a key placed here applies only when no other source has it.
    config.addConfiguration(defConf, HARD_CODED_DEFAULT_CONFIG_NAME);

    // remove denied local properties if DENIED_LOCAL_PROPERTIES_KEY has
    // a comma separated list of properties to be ignored if found in a local configuration
    // environment variables or system properties.
    pruneDisallowedProperties(config);

    return config;
  }

  /**
   * Order matters: the two control keys are first removed from LOCAL_FILE, ENVIRONMENT and
   * SYSTEM_PROPERTIES sources. The denied and allowed lists read next can then come only from
   * sources of other types, such as cached central files.
   */
  private void pruneDisallowedProperties(ReloadableCompositeConfiguration config) {

    // do not allow overwrite of these two variables. This is to avoid that the locally provided
    // properties change what variables are allowed/denied.
    removePropertyFromLocal(config,
            Arrays.asList(DENIED_LOCAL_PROPERTIES_KEY, ALLOWED_LOCAL_PROPERTIES_KEY)
    );

    // The empty default makes a missing key skip removal.
    String denied = config.getString(DENIED_LOCAL_PROPERTIES_KEY, "");
    log.debug("Denied local properties: " + denied);
    if(denied != null && !denied.isEmpty()) {
      // Splitter trims each part and drops blanks, so " a, ,b " yields a and b.
      removePropertyFromLocal(config, Splitter.on(",")
              .trimResults()
              .omitEmptyStrings()
              .split(denied));
    }

    String allowed = config.getString(ALLOWED_LOCAL_PROPERTIES_KEY, "");
    log.debug("Allowed local properties: " + allowed);
    if(allowed != null && !allowed.isEmpty()) {
      // The allowed list applies only to LOCAL_FILE sources; environment and system properties
      // keep all their keys. With allowed set to "port", a local file holding port and host keeps
      // only port.
      removePropertyFromLocalExcept(config, Sets.newHashSet(Splitter.on(",")
              .trimResults()
              .omitEmptyStrings()
              .split(allowed)));
    }
  }

  /**
   * Clears each key in every child registered as LOCAL_FILE, ENVIRONMENT or SYSTEM_PROPERTIES. The
   * lookup then falls through to a later source; a denied port in a local file resolves to the
   * cached central or classpath value.
   */
  private void removePropertyFromLocal(ReloadableCompositeConfiguration config, Iterable<String> keys) {
    if(keys == null || !keys.iterator().hasNext())
      return; // nothing to remove

    config.getConfigurationNameToType().forEach((String k, ConfigurationType v) -> {
      if(v.equals(ConfigurationType.LOCAL_FILE) ||
              v.equals(ConfigurationType.ENVIRONMENT) ||
              v.equals(ConfigurationType.SYSTEM_PROPERTIES)) {

        // Fetches the child by the name it was registered under in addConfiguration.
        Configuration c = config.getConfiguration(k);

        for (String forbiddenKey : keys) {
          if (c.containsKey(forbiddenKey)) {
            log.warn("Configuration " + k + " contains key '" + forbiddenKey + "', which is not allowed in local configurations. Its value will be ignored.");
            c.clearProperty(forbiddenKey);
          }
        }
      }
    });
  }

  /**
   * Inverse of removePropertyFromLocal: every key of a LOCAL_FILE child that is not in the set is
   * cleared.
   */
  private void removePropertyFromLocalExcept(ReloadableCompositeConfiguration config, Set<String> keys) {
    if(keys == null || !keys.iterator().hasNext())
      return; // nothing to remove

    config.getConfigurationNameToType().forEach((String k, ConfigurationType v) -> {
      if(v.equals(ConfigurationType.LOCAL_FILE)) {

        Configuration c = config.getConfiguration(k);

        // remove every key that is not in the allowed keys
        Iterator<String> it = c.getKeys();
        while(it.hasNext()) {
          // Keys are compared exactly, with no prefix matching, so allowing "db" does not keep
          // "db.url".
          String localKey = it.next();
          if (!keys.contains(localKey)) {
            log.warn("Configuration " + k + " contains key '" + localKey + "', which is not allowed in local configurations. Its value will be ignored. Allowed local configuration properties are: " + Joiner.on(", ").join(keys));
            c.clearProperty(localKey);
          }
        }

      }
    });
  }

  /**
   * Each of the four keys is copied only when present; a missing key leaves the context's current
   * value as it was.
   */
  private void loadDeploymentContext(Configuration config) {
    DeploymentContext deploymentContext = ConfigurationManager.getDeploymentContext();
    String val = config.getString("datacenter");
    if (val != null) {
      deploymentContext.setDeploymentDatacenter(val);
    }

    val = config.getString("region");
    if (val != null) {
      deploymentContext.setDeploymentRegion(val);
    }

    val = config.getString("stack");
    if (val != null) {
      deploymentContext.setDeploymentStack(val);
    }

    val = config.getString("serverId");
    if (val != null) {
      deploymentContext.setDeploymentServerId(val);
    }
  }

  //jndi configuration from java:comp/env
  private void addJndiConfiguration(ReloadableCompositeConfiguration config) {
    try {
      Context c = new InitialContext();
      // Probes java:comp/env before JNDIConfiguration is built, so a missing context raises a
      // NamingException here and no empty source is added.
      c.lookup("java:comp/env");
      JNDIConfiguration jndiConfiguration = new JNDIConfiguration("java:comp/env");
      // Typed SYSTEM_PROPERTIES, so the denied list also strips keys from JNDI values.
      config.addConfiguration(jndiConfiguration, JNDI_CONFIG_NAME, ConfigurationType.SYSTEM_PROPERTIES);
    } catch (NoInitialContextException e) {
      // Caught before NamingException because it is a subclass; this case only means no JNDI
      // provider is present.
      log.debug("JNDI not configured");
    } catch (NamingException e) {
      log.debug("Nothing under comp/env to load from JNDI.");
    } catch (RuntimeException ex) {
      log.warn("Exception while attempting to load properties from JNDI: " + ex.getMessage());
    }
  }

  //env configuration
  private void addEnvConfiguration(ReloadableCompositeConfiguration config) {
    EnvironmentConfiguration envConfig = new EnvironmentConfiguration();
    envConfig.setDelimiterParsingDisabled(true);
    // Typed ENVIRONMENT, so the denied list applies to it but the allowed list does not.
    config.addConfiguration(envConfig, ENV_CONFIG_NAME, ConfigurationType.ENVIRONMENT);
  }

  // add local ip address to the configuration
  private void addIpConfiguration(ReloadableCompositeConfiguration config) {
    AbstractConfiguration ipConfig = new LocalIpAddressConfiguration();
    // Typed SYSTEM_PROPERTIES, so pruning treats its keys like system properties.
    config.addConfiguration(ipConfig, IP_CONFIG_NAME, ConfigurationType.SYSTEM_PROPERTIES);
  }

  //system configuration ... loads system properties
  private void addSystemConfiguration(ReloadableCompositeConfiguration config) {

    // set FUSION_HOME from apollo.home or the environment if it is not already set
    if (System.getProperty("FUSION_HOME") == null) {
      // Keeps an existing FUSION_HOME system property; otherwise it takes apollo.home, then the
      // environment variable. This runs before the snapshot below so the system source includes
      // the value.
      if (System.getProperty("apollo.home") != null) {
        System.setProperty("FUSION_HOME", System.getProperty("apollo.home"));
      } else {
        if (System.getenv("FUSION_HOME") != null) {
          System.setProperty("FUSION_HOME", System.getenv("FUSION_HOME"));
        }
      }
    }

    ReloadableSystemConfiguration c = null;

    // Retries with no limit until the constructor finishes without a
    // ConcurrentModificationException, logging a warning for each failed attempt.
    while (c == null) {
      try {

        c = new ReloadableSystemConfiguration();


      } catch (ConcurrentModificationException e) {
        // you can get a concurrent modification exception when building up the System Properties map
        // if someone else is changing system properties while we are building up the map
        log.warn("Someone was changing system properties while we were building our System Properties map; retrying");
      }
    }

    c.setDelimiterParsingDisabled(true);
    config.addConfiguration(c, SYS_CONFIG_NAME, ConfigurationType.SYSTEM_PROPERTIES);
  }

  private void addZKPlaceholders(ReloadableCompositeConfiguration config) {

    ReloadableCompositeConfiguration compositeConfiguration = new ReloadableCompositeConfiguration();
    compositeConfiguration.setDelimiterParsingDisabled(true);
    // Its place after local files and before cached central files fixes where its values fall in
    // the lookup order.
    config.addConfiguration(compositeConfiguration, ZK_CONFIG_PLACEHOLDER, ConfigurationType.CENTRAL);
  }

  private void addLocalOverrides(ReloadableCompositeConfiguration config, String confDir, String filenameBase, ConfigurationType type) {
    ConcurrentCompositeConfiguration localOverrideConfig = buildConfiguration(confDir, filenameBase);
    // The child is named by the URL of the base path without extension; /opt/app/conf with config
    // gives file:/opt/app/conf/config.
    config.addConfiguration(localOverrideConfig, getFileURL(confDir, filenameBase), type);
  }

  private void addClasspathDefaults(ReloadableCompositeConfiguration config, String defaultConfDir, String filenameBase) {
    // Two sources per base: the bare name at the classpath root, then under defaultConfDir. With
    // META-INF/conf and config these are classpath:config and classpath:META-INF/conf/config, and
    // the root files are consulted first.
    config.addConfiguration(loadCascadedProperties(filenameBase), "classpath:" + filenameBase, ConfigurationType.DEFAULT);
    String basePathAndFilename = defaultConfDir + "/" + filenameBase;
    config.addConfiguration(loadCascadedProperties(basePathAndFilename), "classpath:" + basePathAndFilename, ConfigurationType.DEFAULT);
  }

  private ConcurrentCompositeConfiguration buildConfiguration(String confDir, String filenameBase) {
    // A composite is returned even when no file exists; missing files just leave it without
    // children.
    ConcurrentCompositeConfiguration localOverrideConfig = new ReloadableCompositeConfiguration();
    localOverrideConfig.setDelimiterParsingDisabled(true);

    log.debug("Looking in " + confDir + " for config files");

    String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    // An empty environment string is treated like no environment, so only the general file is
    // tried.
    if (environment != null && environment.length() > 0) {
      // environment specific configuration is added first
      String envConfigFileName = filenameBase + "-" + environment + ".properties";
      String fileURL = getFileURL(confDir, envConfigFileName);
      // Being added first gives config-prod.properties precedence over config.properties for the
      // same key.
      tryLoadConfiguration(localOverrideConfig, fileURL);
    }

    // now load the general configuration, added after the environment specific one
    String configFileURL = getFileURL(confDir, filenameBase + ".properties");
    tryLoadConfiguration(localOverrideConfig, configFileURL);

    return localOverrideConfig;
  }

  private void tryLoadConfiguration(ConcurrentCompositeConfiguration localOverrideConfig, String configFileURL) {

    try {

      // Each file becomes its own child, named by its URL.
      localOverrideConfig.addConfiguration(new ReloadableDynamicConfiguration(new URLConfigurationSource(configFileURL)), configFileURL);
      log.debug("Loaded configuration file at " + configFileURL);

    } catch (RuntimeException e) {

      // A RuntimeException caused by FileNotFoundException counts as an absent file and is logged
      // only at debug. Any other failure is logged as an error. Either way the file is skipped and
      // loading continues.
      if (e.getCause() != null && e.getCause() instanceof FileNotFoundException)
        log.debug("file " + configFileURL + " not found. It won't be used. ");
      else
        log.error("Error loading configuration file " + configFileURL + ". Attempting to continue, but this file won't be loaded:", e);

    }
  }

  private String getFileURL(String dir, String filename) {
    try {
      // A relative dir resolves against the working directory, and toUri percent-encodes
      // characters such as spaces; conf and config.properties give
      // file:/<cwd>/conf/config.properties.
      return Paths.get(dir, filename).toAbsolutePath().toUri().toURL().toExternalForm();
    } catch (MalformedURLException e) {
      // Not caught by the callers, so a bad path ends createConfiguration with this exception.
      throw new IllegalArgumentException("Error while parsing directory " + dir + " and filename " + filename + ":", e);
    }
  }


  /**
   * Loads cascaded properties from the classpath using the naming scheme
   * base.properties and base-[env].properties, where [env] is the deployment
   * environment of the deployment context.
   * <p/>
   * base-[env].properties is added first and base.properties after it.
   *
   * @param configNameBase For example, metrics will look for metrics.properties
   * @return ConcurrentCompositeConfiguration to hold all the properties
   */
  public ConcurrentCompositeConfiguration loadCascadedProperties(String configNameBase) {

    ConcurrentCompositeConfiguration config = new ReloadableCompositeConfiguration();
    // Only resources visible to the calling thread's context class loader are found.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();

    String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    if (environment != null && environment.length() > 0) {
      // base-[env].properties
      String envConfigFileName = configNameBase + "-" + environment + ".properties";
      try {
        // Loaded first so the environment-specific files win over the general ones; an IOException
        // only costs those files.
        loadConfigurationFromClasspath(loader, config, envConfigFileName, environment);
      } catch (IOException e) {
        log.warn("Exception while attempting to look for configuration files matching '" + envConfigFileName + "'. Continuing, but some properties may not be loaded. ", e);
      }
    }

    // base.properties
    String configFileName = configNameBase + ".properties";
    try {
      log.debug("Looking for files named " + configFileName);
      loadConfigurationFromClasspath(loader, config, configFileName, null);
    } catch (IOException e) {
      log.warn("Exception while attempting to look for configuration files matching '" + configFileName + "'. Continuing, but some properties may not be loaded. ", e);
    }

    return config;
  }

  private void loadConfigurationFromClasspath(ClassLoader loader, ConcurrentCompositeConfiguration config, String configFileName, String environment) throws IOException {
    // getResources returns every match across classpath entries. Each becomes its own child in
    // enumeration order, so on a conflict the first entry's file wins.
    Enumeration<URL> resources = loader.getResources(configFileName);
    if (!resources.hasMoreElements()) {
      // Only logged; the composite simply gets no child for this name.
      log.debug("Didn't find any files named " + configFileName + " on the classpath");
    }
    while (resources.hasMoreElements()) {
      URL url = resources.nextElement();
      if (url != null) {
        tryLoadConfiguration(config, url.toExternalForm());
      }
    }
  }

}
