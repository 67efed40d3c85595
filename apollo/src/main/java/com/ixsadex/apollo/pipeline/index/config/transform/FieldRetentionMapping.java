/*
 * Holds one field-retention rule read from JSON through Jackson: a required field name and an
 * operation, either keep or delete. The constructor rejects a blank name and fills in keep when
 * the operation is absent, so every built instance has a non-blank field and a non-null operation.
 * The nested enum reads operation names in any letter case and writes them back in lower case, so
 * a rule written out through its getters reads back as an equal rule.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a field to be removed or kept.
 */
public class FieldRetentionMapping {

  /**
   * JSON property names shared by the creator parameters and the getter annotations, so reading
   * and writing use the same keys.
   */
  public static final String FIELD_NAME = "field";
  public static final String FIELD_OPERATION = "operation";

  /**
   * The name of the field to operate on.
   */
  @Annotations.SchemaProperty (title = "Field", required = true, description = "The name of the field to operate on.", hints = "advanced")
  private final String field;

  /**
   * The type of operation to perform.
   */
  @Annotations.SchemaProperty (title = "Operation", description = "The type of operation to perform: keep (default) or delete", defaultValue = "keep", hints = "advanced")
  private final Operation operation;

  @JsonCreator
  public FieldRetentionMapping (@JsonProperty (FIELD_NAME) String field,
                                @JsonProperty (FIELD_OPERATION) Operation operation) throws FieldMappingException {
    // isBlank treats null, empty and whitespace-only names alike, so an omitted "field" property
    // fails here.
    if (StringUtils.isBlank (field)) {
      throw new FieldMappingException ("Check your Field Retention mappings - the field is required.");
    }
    this.field = field;
    // An omitted or null operation becomes KEEP, which matches the schema default.
    this.operation = (operation != null) ? operation : Operation.KEEP;
  }

  @JsonProperty (FIELD_NAME)
  public String getField () {
    return field;
  }

  @JsonProperty (FIELD_OPERATION)
  public Operation getOperation () {
    return operation;
  }

  @Override
  public String toString () {
    return "FieldRetentionMapping{" +
            "field='" + field + '\'' +
            ", operation=" + operation +
            '}';
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass () != o.getClass ()) return false;
    FieldRetentionMapping that = (FieldRetentionMapping) o;
    return Objects.equals (field, that.field) &&
            operation == that.operation;
  }

  @Override
  public int hashCode () {
    return Objects.hash (field, operation);
  }

  /**
   * The operation to perform on the field.
   */
  public enum Operation {
    KEEP, DELETE;

    @JsonCreator
    public static Operation create (String value) {
      // Upper-casing lets "delete", "Delete" and "DELETE" all resolve to DELETE; any other name
      // makes valueOf throw IllegalArgumentException.
      return valueOf (value.toUpperCase ());
    }

    @Override
    @JsonValue
    public String toString () {
      // Lower-cased so the JSON form is one that create accepts; for example, KEEP is written as
      // "keep".
      return super.toString ().toLowerCase ();
    }
  }
}
