package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.time.temporal.Temporal;
import java.util.Date;

/**
 * A container that holds any object or primitive, serialized together with its class name.
 * The class names read back are limited to the project's own types and the JDK's value types.
 *
 * @see ContextValueMap
 * @see ContextValueList
 */
public class ContextValue {
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  @JsonTypeIdResolver(ValueTypeIdResolver.class)
  private Object value;

  @JsonCreator
  public ContextValue(@JsonProperty("value") Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  /** Resolves the class name of a value only to one of the allowed types. */
  public static class ValueTypeIdResolver extends ClassNameIdResolver {
    private static final PolymorphicTypeValidator VALUE_TYPES = BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("com.ixsadex.")
        .allowIfSubType(String.class)
        .allowIfSubType(Boolean.class)
        .allowIfSubType(Number.class)
        .allowIfSubType(Date.class)
        .allowIfSubType(Temporal.class)
        .allowIfSubType(Enum.class)
        .build();

    public ValueTypeIdResolver() {
      super(TypeFactory.defaultInstance().constructType(Object.class), TypeFactory.defaultInstance(), VALUE_TYPES);
    }
  }
}
