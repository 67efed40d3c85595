/*
 * Gives the persistent service ID its storage location and key, and AbstractConsistentIdComponent
 * does the loading or creating of the ID in init().
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.inject.Inject;

/**
 * A component for keeping track of a persistent service id.
 */
@Singleton
public class ServiceIdComponent extends AbstractConsistentIdComponent {

  public final static String SERVICE_ID_KEY = "serviceId";

  private final ConfigurationComponent configurationComponent;

  @Inject
  public ServiceIdComponent(ConfigurationComponent configurationComponent) throws IOException {
    super();
    this.configurationComponent = configurationComponent;
    // configurationComponent is assigned before init() so getDirectory, which reads it, works if
    // init uses it.
    init();
    log.info("System service ID is " + id);
  }

  @Override
  protected File getDirectory() {
    // A configured var.dir takes precedence. Otherwise the absolute application home directory is
    // used.
    String varDir = configurationComponent.getString("var.dir", null);
    if(varDir != null) {
      return Paths.get(varDir).toFile();
    }
    return Paths.get(configurationComponent.getAppHomeDirectory().getAbsolutePath(), "").toFile();
  }

  @Override
  protected String getKey() {
    return SERVICE_ID_KEY;
  }

}
