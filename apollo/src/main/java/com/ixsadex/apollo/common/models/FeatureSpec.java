package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * The definition of a collection feature: its name, the default parameters of new features and the
 * call to make when a feature of a collection changes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureSpec {

  public String name;
  public Map<String, Object> defaults = new HashMap<>();
  public CallParams callback;

  public FeatureSpec() {
  }

  public FeatureSpec(String name) {
    this.name = name;
  }

  public FeatureSpec(String name, Map<String, Object> defaults) {
    this.name = name;
    this.defaults = new HashMap<>(defaults);
  }

  /** A disabled feature of this kind for the collection, with the default parameters */
  public Feature newFeature(String collectionId) {
    return new Feature(name, collectionId, defaults, false);
  }

  @Override
  public String toString() {
    return "FeatureSpec{name='" + name + "', defaults=" + defaults + ", callback=" + callback + '}';
  }
}
