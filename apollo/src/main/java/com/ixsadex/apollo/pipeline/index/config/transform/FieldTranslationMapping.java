/*
 * Holds one field-renaming rule read from JSON through Jackson: a source field, a target field and
 * an operation, either copy or move. The constructor requires both names to be non-blank and
 * defaults the operation to copy, so every instance carries both names and a non-null operation.
 * The getters write the same property names the constructor reads. The nested enum maps names
 * case-insensitively on input and in lower case on output, so a rule that is written out reads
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
 * Maps a field represented by a name to another field with a different name.
 */
public class FieldTranslationMapping {

  /**
   * Property names used by both the creator parameters and the getter annotations; renaming one
   * changes the JSON contract in both directions.
   */
  public static final String SOURCE_FIELD = "source";
  public static final String TARGET_FIELD = "target";
  public static final String FIELD_OPERATION = "operation";

  /**
   * The name of the field to operate on.
   */
  @Annotations.SchemaProperty (title = "Source Field", required = true, description = "The name of the field to operate on.", hints = "advanced")
  private final String source;

  /**
   * The name of the target field.
   */
  @Annotations.SchemaProperty (title = "Target Field", required = true, description = "The name of the target field.", hints = "advanced")
  private final String target;

  /**
   * The type of operation to perform.
   */
  @Annotations.SchemaProperty (title = "Operation", description = "The type of operation to perform: copy (default) or move.", defaultValue = "copy", hints = "advanced")
  private final Operation operation;

  @JsonCreator
  public FieldTranslationMapping (@JsonProperty (SOURCE_FIELD) String source,
                                  @JsonProperty (TARGET_FIELD) String target,
                                  @JsonProperty (FIELD_OPERATION) Operation operation) throws FieldMappingException {
    // If either name is blank, the whole mapping fails; isBlank also catches null, so omitting
    // "target" throws here.
    if (StringUtils.isBlank (source) || StringUtils.isBlank (target)) {
      throw new FieldMappingException ("Check your Field Translations mappings - both the source field and target field are required.");
    }

    this.source = source;
    this.target = target;
    // An omitted or null operation becomes COPY, which matches the schema default.
    this.operation = (operation != null) ? operation : Operation.COPY;
  }

  @JsonProperty (SOURCE_FIELD)
  public String getSource () {
    return source;
  }

  @JsonProperty (TARGET_FIELD)
  public String getTarget () {
    return target;
  }

  @JsonProperty (FIELD_OPERATION)
  public Operation getOperation () {
    return operation;
  }

  @Override
  public String toString () {
    return "FieldTranslationMapping{" +
            "source='" + source + '\'' +
            ", target='" + target + '\'' +
            ", operation=" + operation +
            '}';
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass () != o.getClass ()) return false;
    FieldTranslationMapping that = (FieldTranslationMapping) o;
    // Operation is compared with == because each enum constant has only one instance.
    return Objects.equals (source, that.source) &&
            Objects.equals (target, that.target) &&
            operation == that.operation;
  }

  @Override
  public int hashCode () {
    return Objects.hash (source, target, operation);
  }

  /**
   * The operation to perform on the field.
   */
  public enum Operation {
    COPY, MOVE;

    @JsonCreator
    public static Operation create (String value) {
      // Upper-casing lets "move" and "MOVE" both resolve to MOVE; any other name makes valueOf
      // throw IllegalArgumentException.
      return valueOf (value.toUpperCase ());
    }

    @Override
    @JsonValue
    public String toString () {
      // For example, MOVE is written as "move", which is the form create reads back.
      return super.toString ().toLowerCase ();
    }
  }
}
