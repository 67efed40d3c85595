/*
 * An immutable record of one failed value: its name, value and message round-trip through JSON
 * while the cause stays out of it, so an error read back from JSON has a null cause.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A value that failed validation: the property name, the value and a message (or message key such
 * as "value.required").
 */
public class ValidationError {
  private final String name;
  private final Object value;
  private final String message;
  private final Throwable cause;

  @JsonCreator
  public ValidationError(@JsonProperty("name") String name, @JsonProperty("value") Object value,
                         @JsonProperty("message") String message) {
    this(name, value, message, null);
  }

  public ValidationError(String name, Object value, String message, Throwable cause) {
    this.name = name;
    this.value = value;
    this.message = message;
    this.cause = cause;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("value")
  public Object getValue() {
    return value;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  @JsonIgnore
  public Throwable getCause() {
    return cause;
  }

  @Override
  public String toString() {
    // With name title, message value.required, value null and no cause, this gives "title:
    // value.required (value: null)"; a cause adds its message after the value.
    return name + ": " + message + " (value: " + value + (cause != null ? ", cause: " + cause.getMessage() : "") + ")";
  }
}
