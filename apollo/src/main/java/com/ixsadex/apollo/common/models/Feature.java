/*
 * Holds one collection feature as a mutable Jackson bean with public fields. The full constructor
 * copies params into a new HashMap, or makes an empty one for null, so later changes to the
 * caller's map do not reach the feature.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A feature of a collection (e.g. "partitionByTime", "signals"): whether it is enabled and its
 * parameters.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Feature {

  public String name;
  public String collectionId;
  public Map<String, Object> params = new HashMap<>();
  /**
   * Primitive boolean, so a feature read without "enabled" is disabled.
   */
  public boolean enabled;

  public Feature() {
  }

  public Feature(String name, String collectionId, Map<String, Object> params, boolean enabled) {
    this.name = name;
    this.collectionId = collectionId;
    this.params = params == null ? new HashMap<>() : new HashMap<>(params);
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return "Feature{name='" + name + "', collectionId='" + collectionId + "', params=" + params + ", enabled=" + enabled + '}';
  }
}
