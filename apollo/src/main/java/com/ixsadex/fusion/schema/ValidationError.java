/*
 * Value object for one failed property, holding four values set once. Equality and hash cover all
 * four, so a Set of errors keeps a single entry for identical errors. toString renders, for
 * example, "port: range (too big), value: 70000".
 */
package com.ixsadex.fusion.schema;

import java.util.Objects;

/**
 * A property of a configuration that failed validation: its name, value, an error code and a message.
 */
public class ValidationError {
  private final String field;
  private final Object value;
  private final String code;
  private final String message;

  public ValidationError(String field, Object value, String code, String message) {
    this.field = field;
    this.value = value;
    this.code = code;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof lets a subclass instance compare equal to a base instance with the same four
    // values.
    if (!(o instanceof ValidationError)) return false;
    ValidationError that = (ValidationError) o;
    // Objects.equals treats two null values as equal, so errors with a null value still match.
    return Objects.equals(field, that.field) && Objects.equals(value, that.value) && Objects.equals(code, that.code)
           && Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, value, code, message);
  }

  @Override
  public String toString() {
    return field + ": " + code + " (" + message + "), value: " + value;
  }
}
