/*
 * Holds the ContextValue entries of a serialized Context under one contextProperties property. Any
 * other key met while reading JSON is kept, untyped, in a separate map.
 */
package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of Strings to {@link ContextValue}s, used to serialize and deserialize a Context and its data.
 * Unknown JSON properties are collected as additional properties.
 */
public class ContextValueMap {
  /**
   * Both maps start empty and are never replaced, so the getters never return null.
   */
  private Map<String, ContextValue> contextProperties = new HashMap<>();
  private Map<String, Object> additionalProperties = new HashMap<>();

  public ContextValueMap() {
  }

  /**
   * Copies the given entries into its own map.
   */
  public ContextValueMap(Map<String, ContextValue> contextProperties) {
    this.contextProperties.putAll(contextProperties);
  }

  public void add(String name, ContextValue contextProperty) {
    this.contextProperties.put(name, contextProperty);
  }

  public void addAll(ContextValueMap contextValueMap) {
    this.contextProperties.putAll(contextValueMap.getContextProperties());
  }

  @JsonProperty()
  public Map<String, ContextValue> getContextProperties() {
    return this.contextProperties;
  }

  /**
   * Jackson calls this for each JSON key that matches no property, so a top-level "a": 1 is stored
   * as a mapped to 1.
   */
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    this.additionalProperties.put(key, value);
  }

  @JsonIgnore
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  /**
   * Counts only the context properties, not the additional ones.
   */
  public int size() {
    return this.contextProperties.size();
  }

}
