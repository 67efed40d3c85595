/*
 * Pairs the kind of a fetch phase, content or security, with its name; both are stored as given
 * without any check, and toString shows both.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;

/**
 * A named phase of a job run.
 */
public class Phase {

  private final FetcherType type;
  private final String name;

  public Phase(FetcherType type, String name) {
    this.type = type;
    this.name = name;
  }

  public FetcherType getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Phase{type=" + type + ", name='" + name + "'}";
  }
}
