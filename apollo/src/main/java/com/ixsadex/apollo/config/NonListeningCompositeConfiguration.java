package com.ixsadex.apollo.config;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.lang.reflect.FieldUtils;

/**
 * Composite configuration that does not listen to events of the configurations added to it. Users of this
 * class are forgoing the ability of getting updated values within the configurations.
 */
public class NonListeningCompositeConfiguration extends ReloadableCompositeConfiguration {
  @Override
  public void addConfigurationAtIndex(AbstractConfiguration config, String name, int index) throws IndexOutOfBoundsException {
    Object listener = null;
    try {
      listener = FieldUtils.readField(this, "eventPropagater", true);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Can't access eventPropagater field in ConcurrentCompositeConfiguration", e);
    }
    if (listener == null || !(listener instanceof ConfigurationListener)) {
      throw new IllegalStateException("ConcurrentCompositeConfiguration doesn't have ConfigurationListener eventPropagater field");
    }

    super.addConfigurationAtIndex(config, name, index);
    config.removeConfigurationListener((ConfigurationListener) listener);
  }
}
