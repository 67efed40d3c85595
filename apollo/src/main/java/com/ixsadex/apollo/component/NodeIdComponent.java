/*
 * Supplies the superclass with the directory and the key under which this node's id is kept, runs
 * the superclass init from the constructor and logs the resulting id. The directory comes from the
 * configured var directory or, if none is set, from the application home.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NodeIdComponent extends AbstractConsistentIdComponent {

  private static final Logger log = LoggerFactory.getLogger(NodeIdComponent.class);
  public static final String NODE_ID_KEY = "nodeId";
  private final ConfigurationComponent configurationComponent;

  @Inject
  public NodeIdComponent(final ConfigurationComponent configurationComponent) throws IOException {
    this.configurationComponent = configurationComponent;
    // configurationComponent is assigned before init so that getDirectory can read it if init
    // calls it.
    init();

    log.info("System node ID is " + id);
  }


  @Override
  protected File getDirectory() {
    /* The NodeId file is stored in the parent of the configured var directory, or in {appHome}/var/ otherwise. */
    String varDir = configurationComponent.getString("var.dir", null);
    if (varDir != null) {
      // The parent of var.dir is used, so var.dir "/opt/app/var" yields "/opt/app".
      return Paths.get(varDir).getParent().toFile();
    }
    // With no var.dir set, an app home of "/opt/app" yields "/opt/app/var".
    return Paths.get(configurationComponent.getAppHomeDirectory().getAbsolutePath(), "var").toFile();
  }

  @Override
  protected String getKey() {
    return NODE_ID_KEY;
  }

  @Nullable
  protected File getNodeIdFile() {
    return idFile;
  }
}
