package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A container that holds any object or primitive, serialized together with its class name.
 *
 * @see ContextValueMap
 * @see ContextValueList
 */
public class ContextValue {
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  private Object value;

  @JsonCreator
  public ContextValue(@JsonProperty("value") Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
