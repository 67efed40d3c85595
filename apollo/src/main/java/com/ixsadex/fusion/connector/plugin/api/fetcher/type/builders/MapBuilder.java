package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the entries of an item's metadata or fields map.
 */
public class MapBuilder {

  private final Map<String, Object> map = new LinkedHashMap<>();

  public MapBuilder merge(Map<String, Object> values) {
    if (values != null) {
      map.putAll(values);
    }
    return this;
  }

  public Map<String, Object> build() {
    return new LinkedHashMap<>(map);
  }
}
