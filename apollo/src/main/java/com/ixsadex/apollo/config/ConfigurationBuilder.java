package com.ixsadex.apollo.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConcurrentCompositeConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this to help handle configuration:  Specify a base configuration with specializations for different use cases &
 * sub-components, a key prefix used to filter the configuration, whether or not to use the base configuration
 * as a fallback for values that are ${}'d, plus a third configuration that can override anything in the main
 * one.
 */
public class ConfigurationBuilder {
  private static final Logger log = LoggerFactory.getLogger(ConfigurationBuilder.class);

  protected final Configuration baseConfiguration;
  protected List<String> subsetKeys = new ArrayList<>();
  protected String prefix;
  protected String defaultKey = null;
  protected boolean useBaseConfigurationAsDefault = false;
  protected AbstractConfiguration defaultConfiguration;
  protected AbstractConfiguration overrideConfiguration;

  public ConfigurationBuilder(Configuration baseConfiguration) {
    this.baseConfiguration = baseConfiguration;
  }

  /**
   * Add a value used as a subset key for lookup in the configuration.
   * @param key key to add
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder addSubsetKey(String key) {
    subsetKeys.add(key);
    return this;
  }

  /**
   * Remove all subset keys
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder clearSubsetKeys() {
    subsetKeys.clear();
    return this;
  }

  /**
   * Add a default configuration that is used if everything else fails to meet the supplied key
   * @param defaultConfiguration configuration object
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder setDefaultConfiguration(AbstractConfiguration defaultConfiguration) {
    this.defaultConfiguration = defaultConfiguration;
    return this;
  }

  /**
   * Add a default configuration that is used if everything else fails to meet the supplied key
   * @param defaultConfiguration configuration object
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder setDefaultConfiguration(Map<String, Object> defaultConfiguration) {
    this.defaultConfiguration = new MapConfiguration(defaultConfiguration);
    this.defaultConfiguration.setDelimiterParsingDisabled(true);
    return this;
  }

  /**
   * Set a override configuration.
   * @param overrideConfiguration configuration object
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder setOverrideConfiguration(AbstractConfiguration overrideConfiguration) {
    this.overrideConfiguration = overrideConfiguration;
    return this;
  }

  /**
   * Set a override configuration.
   * @param overrideConfiguration configuration object
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder setOverrideConfiguration(Map<String, Object> overrideConfiguration) {
    this.overrideConfiguration = new MapConfiguration(overrideConfiguration);
    this.overrideConfiguration.setDelimiterParsingDisabled(true);
    return this;
  }

  /**
   * Set a prefix for the configuration. This prefix is used upon building.
   * @param prefix prefix to use
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder setPrefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

  /**
   * Default key. Can be combined with prefix. As in the prefix "server" and the key "search"
   * would result in this configuration object searching in "server.search".
   *
   * @param defaultKey Key to use
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder withDefaultKey(String defaultKey) {
    this.defaultKey = defaultKey;
    return this;
  }

  /**
   * Indicates that the base configuration's interpolator should be used as the parent interpolator,
   * so ${} references can fall back on the base configuration.
   * @return a ConfigurationBuilder for fluent creation.
   */
  public ConfigurationBuilder useBaseConfigurationAsDefault() {
    this.useBaseConfigurationAsDefault = true;
    return this;
  }

  /**
   * Build the configuration based on previously set properties.
   * @return Configuration object that has merged values.
   */
  public AbstractConfiguration build() {
    ConcurrentCompositeConfiguration config = new ReloadableCompositeConfiguration();
    if (overrideConfiguration != null) {
      config.addConfiguration(overrideConfiguration);
    }

    if(baseConfiguration instanceof AggregatedConfiguration) {
      List<NamedConfiguration> list = buildNamedConfigurationList((AggregatedConfiguration) baseConfiguration);
      for(NamedConfiguration c : list) {
        AbstractConfiguration builtConfig = buildConfiguration(c.configuration);
        config.addConfiguration(builtConfig, c.name);
      }
    } else {
      config.addConfiguration(buildConfiguration(baseConfiguration));
    }

    if(defaultConfiguration != null) {
      config.addConfiguration(defaultConfiguration);
    }

    if(useBaseConfigurationAsDefault) {
      config.getInterpolator().setParentInterpolator(((AbstractConfiguration) baseConfiguration).getInterpolator());
    }
    return config;
  }

  private List<NamedConfiguration> buildNamedConfigurationList(AggregatedConfiguration configuration) {
    List<String> names = configuration.getConfigurationNameList();
    List<NamedConfiguration> namedConfigurations = new ArrayList<>(names.size());
    int i = 0;
    for(String name : names) {
      AbstractConfiguration config = (AbstractConfiguration)configuration.getConfiguration(i);
      if(name != null) {
        namedConfigurations.add(new NamedConfiguration(name, config));
      } else {
        namedConfigurations.add(new NamedConfiguration(null, config));
      }
      i++;
    }
    return namedConfigurations;
  }

  protected AbstractConfiguration buildConfiguration(Configuration baseConfiguration) {
    List<Configuration> configs = new ArrayList<>(subsetKeys.size() + 1);
    for (String subsetKey : subsetKeys) {
      configs.add(baseConfiguration.subset(getPropertyPrefix(prefix, subsetKey)));
    }
    if (prefix != null || defaultKey != null) {
      configs.add(baseConfiguration.subset(getPropertyPrefix(prefix, defaultKey)));
    }

    ReloadableCompositeConfiguration finalConfig = aggregate(configs);

    return finalConfig;
  }

  protected String getPropertyPrefix(String prefix, String... components) {
    StringBuilder sb = new StringBuilder();
    if (prefix != null) {
      sb.append(prefix);
    }
    for (String component : components) {
      if (component != null) {
        if (sb.length() > 0) {
          sb.append(".");
        }
        sb.append(component);
      }
    }
    return sb.toString();
  }

  protected ReloadableCompositeConfiguration aggregate(List<Configuration> configs) {
    ReloadableCompositeConfiguration agg = new NonListeningCompositeConfiguration();
    for (Configuration config : configs) {
      if(config != null) {
        agg.addConfiguration((AbstractConfiguration) config);
      }
    }
    return agg;
  }

  public <T> T build(ObjectMapper mapper, Class<T> clazz) throws IOException {
    Configuration config = build();
    ConfigurationDeserializer deserializer = new ConfigurationDeserializer(mapper);
    return deserializer.deserialize(config, clazz);
  }

  private static class NamedConfiguration {

    final String name;
    final AbstractConfiguration configuration;

    private NamedConfiguration(String name, AbstractConfiguration configuration) {
      this.name = name;
      this.configuration = configuration;
    }
  }

}
