package com.ixsadex.connectors.plugin;

import java.util.UUID;

/**
 * The identity of this running plugin client or server, used to address replies and to name its
 * Pulsar producers and consumers.
 */
public class RuntimeContext {

  private final String id = UUID.randomUUID().toString();

  public String getId() {
    return id;
  }
}
