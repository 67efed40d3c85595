/*
 * Holds one rule that puts a value on a field, read from JSON through Jackson: the field name, the
 * value, and an operation, either add or set. The constructor requires both the field and the
 * value to be non-blank and defaults the operation to add, so every instance has all three parts.
 * The getters write the same property names the constructor reads. The nested enum accepts
 * operation names in any letter case and writes them in lower case, so a serialized rule reads
 * back as an equal one.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a field that should receive a value either by adding to or setting field values.
 */
public class FieldUpdateValueMapping {

  /**
   * JSON keys shared by the creator parameters and the getters, so reading and writing use the
   * same property names.
   */
  public static final String FIELD_NAME = "field";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_OPERATION = "operation";

  /**
   * The name of the field to operate on.
   */
  @Annotations.SchemaProperty (title = "Field", required = true, description = "The name of the field to operate on.", hints = "advanced")
  private final String field;

  /**
   * The value to set.
   */
  @Annotations.SchemaProperty (title = "Value", required = true, description = "The value to add to or set on the field.", hints = "advanced")
  private final String value;

  /**
   * The type of operation to perform.
   */
  @Annotations.SchemaProperty (title = "Operation", description = "The type of operation to perform: add (default) or set.", defaultValue = "add", hints = "advanced")
  private final Operation operation;

  @JsonCreator
  public FieldUpdateValueMapping (@JsonProperty (FIELD_NAME) String field,
                                  @JsonProperty (FIELD_VALUE) String value,
                                  @JsonProperty (FIELD_OPERATION) Operation operation) throws FieldMappingException {
    // The value goes through the same isBlank check as the field name, so a rule cannot supply an
    // empty or whitespace-only value such as " ".
    if (StringUtils.isBlank (field) || StringUtils.isBlank (value)) {
      throw new FieldMappingException ("Check your Field Value Update mappings - both the field and value are required.");
    }

    this.field = field;
    this.value = value;
    // An omitted or null operation becomes ADD, which matches the schema default.
    this.operation = (operation != null) ? operation : Operation.ADD;
  }

  @JsonProperty (FIELD_NAME)
  public String getField () {
    return field;
  }

  @JsonProperty (FIELD_VALUE)
  public String getValue () {
    return value;
  }

  @JsonProperty (FIELD_OPERATION)
  public Operation getOperation () {
    return operation;
  }

  @Override
  public String toString () {
    return "FieldUpdateValueMapping{" +
            "field='" + field + '\'' +
            ", value='" + value + '\'' +
            ", operation=" + operation +
            '}';
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass () != o.getClass ()) return false;
    FieldUpdateValueMapping that = (FieldUpdateValueMapping) o;
    // Two rules are equal only when the field, the value and the operation all match; the value is
    // compared as a string.
    return Objects.equals (field, that.field) &&
            Objects.equals (value, that.value) &&
            operation == that.operation;
  }

  @Override
  public int hashCode () {
    return Objects.hash (field, value, operation);
  }

  /**
   * The operation to perform on the field.
   */
  public enum Operation {
    ADD, SET;

    @JsonCreator
    public static Operation create (String value) {
      // Upper-casing lets "set" and "Set" both resolve to SET; any other name makes valueOf throw
      // IllegalArgumentException.
      return valueOf (value.toUpperCase ());
    }

    @Override
    @JsonValue
    public String toString () {
      // For example, ADD is written as "add", which create accepts when the rule is read back.
      return super.toString ().toLowerCase ();
    }
  }
}
