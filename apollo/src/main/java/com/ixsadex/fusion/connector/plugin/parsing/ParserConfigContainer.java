/*
 * Wraps one configuration map and is built only through the nested Builder. The map passed in is
 * stored and returned as is, not copied.
 */
package com.ixsadex.fusion.connector.plugin.parsing;

import java.util.Collections;
import java.util.Map;

/**
 * The parser configuration a job run was started with, as a plain map.
 */
public class ParserConfigContainer {

  private final Map<String, Object> config;

  private ParserConfigContainer(Map<String, Object> config) {
    this.config = config;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, Object> getConfig() {
    return config;
  }

  public static class Builder {

    /**
     * Without withConfig the container holds an immutable empty map, so getConfig is not null
     * unless withConfig(null) was called.
     */
    private Map<String, Object> config = Collections.emptyMap();

    public Builder withConfig(Map<String, Object> config) {
      this.config = config;
      return this;
    }

    public ParserConfigContainer build() {
      return new ParserConfigContainer(config);
    }
  }
}
