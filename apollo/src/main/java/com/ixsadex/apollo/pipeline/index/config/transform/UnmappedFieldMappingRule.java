/*
 * Describes what to do with fields that no other mapping covers, read from JSON through Jackson as
 * six optional properties: two flags, keep and delete, and four strings that name a field to move
 * or copy values to, or a value to add or set. The constructor asks getSetFields which options are
 * active and rejects any combination of more than one. When none is active it switches keep on, so
 * an empty JSON object yields a keep rule. The getters write the same property names back, and
 * equals and hashCode cover all six fields.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class UnmappedFieldMappingRule {

  /**
   * JSON property names for the creator and the getters; they are also the option names that
   * getSetFields records and that the conflict error message prints.
   */
  public static final String KEEP_UNMAPPED_FIELDS = "keep";
  public static final String DELETE_UNMAPPED_FIELDS = "delete";
  public static final String FIELD_TO_MOVE_VALUES_TO = "fieldToMoveValuesTo";
  public static final String FIELD_TO_COPY_VALUES_TO = "fieldToCopyValuesTo";
  public static final String VALUE_TO_ADD_TO_UNMAPPED_FIELDS = "valueToAddToUnmappedFields";
  public static final String VALUE_TO_SET_ON_UNMAPPED_FIELDS = "valueToSetOnUnmappedFields";

  /**
   * The operation to perform on unmapped fields (default is to keep them).
   */
  @Annotations.SchemaProperty (title = "Keep", description = "Keep all unmapped fields", defaultValue = "true", hints = "advanced")
  private final boolean keep;

  /**
   * When true, delete counts as an active option, just as keep and the four string options do, so
   * it cannot be combined with any of them.
   */
  @Annotations.SchemaProperty (title = "Delete", description = "Delete all unmapped fields", defaultValue = "false", hints = "advanced")
  private final boolean delete;

  /**
   * This option counts as active only when it is non-blank; a blank string is still stored as
   * given, but the one-rule check ignores it.
   */
  @Annotations.SchemaProperty (title = "Move", description = "Move all unmapped field values to this field", hints = "advanced")
  private final String fieldToMoveValuesTo;

  @Annotations.SchemaProperty (title = "Copy", description = "Copy all unmapped field values to this field", hints = "advanced")
  private final String fieldToCopyValuesTo;

  @Annotations.SchemaProperty (title = "Add", description = "Add this value to all unmapped fields", hints = "advanced")
  private final String valueToAddToUnmappedFields;

  @Annotations.SchemaProperty (title = "Set", description = "Set this value on all unmapped fields", hints = "advanced")
  private final String valueToSetOnUnmappedFields;

  @JsonCreator
  public UnmappedFieldMappingRule (@JsonProperty (KEEP_UNMAPPED_FIELDS) boolean keep,
                                   @JsonProperty (DELETE_UNMAPPED_FIELDS) boolean delete,
                                   @JsonProperty (FIELD_TO_MOVE_VALUES_TO) String fieldToMoveValuesTo,
                                   @JsonProperty (FIELD_TO_COPY_VALUES_TO) String fieldToCopyValuesTo,
                                   @JsonProperty (VALUE_TO_ADD_TO_UNMAPPED_FIELDS) String valueToAddToUnmappedFields,
                                   @JsonProperty (VALUE_TO_SET_ON_UNMAPPED_FIELDS) String valueToSetOnUnmappedFields) throws FieldMappingException {

    // Collects each active option with its value: keep and delete appear only when true, and the
    // string options appear only when non-blank.
    Map<String, String> setFields = getSetFields(keep, delete, fieldToMoveValuesTo, fieldToCopyValuesTo,
            valueToAddToUnmappedFields, valueToSetOnUnmappedFields);

    // The error lists each conflicting option as "name:value ", one per line. For example,
    // keep=true together with fieldToMoveValuesTo="all" reports both keep:true and
    // fieldToMoveValuesTo:all, in the map's iteration order.
    if (setFields.size() > 1) {
      throw new FieldMappingException("Cannot set multiple rules: " +
              setFields.entrySet().stream()
              .map(e -> String.format("%s:%s ", e.getKey(), e.getValue()))
              .collect(Collectors.joining("\n")));
    }
    // No option is active, for example with an empty JSON object or with all flags false and all
    // strings blank. Setting keep here means every built rule has exactly one active option, as
    // getSetFields counts them.
    if (setFields.size() == 0) {
      keep = true;
    }

    // The keep parameter, which may have been reassigned above, is what gets stored; the other
    // values are stored unchanged, blank strings included.
    this.keep = keep;
    this.delete = delete;
    this.fieldToMoveValuesTo = fieldToMoveValuesTo;
    this.fieldToCopyValuesTo = fieldToCopyValuesTo;
    this.valueToAddToUnmappedFields = valueToAddToUnmappedFields;
    this.valueToSetOnUnmappedFields = valueToSetOnUnmappedFields;
  }

  @JsonProperty (KEEP_UNMAPPED_FIELDS)
  public boolean isKeep () {
    return keep;
  }

  @JsonProperty (DELETE_UNMAPPED_FIELDS)
  public boolean isDelete () {
    return delete;
  }

  @JsonProperty (FIELD_TO_MOVE_VALUES_TO)
  public String getFieldToMoveValuesTo () {
    return fieldToMoveValuesTo;
  }

  @JsonProperty (FIELD_TO_COPY_VALUES_TO)
  public String getFieldToCopyValuesTo () {
    return fieldToCopyValuesTo;
  }

  @JsonProperty (VALUE_TO_ADD_TO_UNMAPPED_FIELDS)
  public String getValueToAddToUnmappedFields () {
    return valueToAddToUnmappedFields;
  }

  @JsonProperty (VALUE_TO_SET_ON_UNMAPPED_FIELDS)
  public String getValueToSetOnUnmappedFields () {
    return valueToSetOnUnmappedFields;
  }

  @Override
  public String toString () {
    return "UnmappedFieldMappingRule{" +
            "keep=" + keep +
            ", delete=" + delete +
            ", fieldToMoveValuesTo='" + fieldToMoveValuesTo + '\'' +
            ", fieldToCopyValuesTo='" + fieldToCopyValuesTo + '\'' +
            ", valueToAddToUnmappedFields='" + valueToAddToUnmappedFields + '\'' +
            ", valueToSetOnUnmappedFields='" + valueToSetOnUnmappedFields + '\'' +
            '}';
  }

  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    if (o == null || getClass () != o.getClass ()) return false;
    UnmappedFieldMappingRule that = (UnmappedFieldMappingRule) o;
    return keep == that.keep &&
            delete == that.delete &&
            Objects.equals (fieldToMoveValuesTo, that.fieldToMoveValuesTo) &&
            Objects.equals (fieldToCopyValuesTo, that.fieldToCopyValuesTo) &&
            Objects.equals (valueToAddToUnmappedFields, that.valueToAddToUnmappedFields) &&
            Objects.equals (valueToSetOnUnmappedFields, that.valueToSetOnUnmappedFields);
  }

  @Override
  public int hashCode () {
    return Objects.hash (keep, delete, fieldToMoveValuesTo, fieldToCopyValuesTo, valueToAddToUnmappedFields, valueToSetOnUnmappedFields);
  }

  private Map<String,String> getSetFields(boolean keep, boolean delete, String fieldToMoveValuesTo,
                                      String fieldToCopyValuesTo, String valueToAddToUnmappedFields,
                                      String valueToSetOnUnmappedFields) {
    // Only string options with non-blank values are kept. Collectors.toMap throws on a null value,
    // so the filter must run before the collect.
    Map<String,String> setFieldsList = Stream.of(
            new AbstractMap.SimpleEntry<>(FIELD_TO_MOVE_VALUES_TO, fieldToMoveValuesTo),
            new AbstractMap.SimpleEntry<>(FIELD_TO_COPY_VALUES_TO, fieldToCopyValuesTo),
            new AbstractMap.SimpleEntry<>(VALUE_TO_ADD_TO_UNMAPPED_FIELDS, valueToAddToUnmappedFields),
            new AbstractMap.SimpleEntry<>(VALUE_TO_SET_ON_UNMAPPED_FIELDS, valueToSetOnUnmappedFields))
            .filter(e -> StringUtils.isNotBlank(e.getValue()))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    // The flags count only when true, and they are recorded as "true" so the conflict message
    // prints them the same way as the string options.
    if (keep) {
      setFieldsList.put(KEEP_UNMAPPED_FIELDS, "true");
    }
    if (delete) {
      setFieldsList.put(DELETE_UNMAPPED_FIELDS, "true");
    }
    return setFieldsList;
  }

}
