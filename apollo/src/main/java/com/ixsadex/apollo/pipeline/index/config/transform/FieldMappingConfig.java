/*
 * Holds the field mapping stage settings that Jackson reads from JSON: an id passed to
 * StageConfig, three lists of mappings, and one rule for unmapped fields. The type name and the
 * schema annotations tie the class to "field-mapping", both in the polymorphic stage JSON and in
 * the generated schema. Missing lists become empty lists at construction, so the list getters
 * never return null; the unmapped rule can still be null.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * The field mapping stage: translations, retentions and value updates of named fields, and the
 * rule for the fields no mapping names.
 */
@JsonTypeName (FieldMappingConfig.TYPE)
@Annotations.Schema (type = FieldMappingConfig.TYPE, title = "Field Mapping", description = "Copy, move, keep, delete or update fields")
public class FieldMappingConfig extends StageConfig {

  // This one constant is both the Jackson subtype name and the schema type, so changing it changes
  // the name the stage is known by in JSON.
  public static final String TYPE = "field-mapping";

  @Annotations.SchemaProperty (title = "Field Translations")
  private final List<FieldTranslationMapping> mappings;

  @Annotations.SchemaProperty (title = "Field Retention")
  private final List<FieldRetentionMapping> retentionMappings;

  @Annotations.SchemaProperty (title = "Field Value Updates")
  private final List<FieldUpdateValueMapping> updateMappings;

  @Annotations.SchemaProperty (title = "Unmapped Fields")
  private final UnmappedFieldMappingRule unmappedRule;

  @JsonCreator
  public FieldMappingConfig (@JsonProperty ("id") String id,
                             @JsonProperty ("mappings") List<FieldTranslationMapping> mappings,
                             @JsonProperty ("retentionMappings") List<FieldRetentionMapping> retentionMappings,
                             @JsonProperty ("updateMappings") List<FieldUpdateValueMapping> updateMappings,
                             @JsonProperty ("unmappedRule") UnmappedFieldMappingRule unmappedRule) {
    super (id);
    // A list absent from the JSON is replaced by an immutable empty list; a list that is given is
    // kept as passed, not copied.
    this.mappings = (mappings != null) ? mappings : Collections.emptyList ();
    this.retentionMappings = (retentionMappings != null) ? retentionMappings : Collections.emptyList ();
    this.updateMappings = (updateMappings != null) ? updateMappings : Collections.emptyList ();
    // Gets no default, so a missing rule stays null and whoever reads it must allow for that.
    this.unmappedRule = unmappedRule;
  }

  @JsonProperty ("mappings")
  public List<FieldTranslationMapping> getMappings () {
    return mappings;
  }

  @JsonProperty ("retentionMappings")
  public List<FieldRetentionMapping> getRetentionMappings () {
    return retentionMappings;
  }

  @JsonProperty ("updateMappings")
  public List<FieldUpdateValueMapping> getUpdateMappings () {
    return updateMappings;
  }

  // The getters use the same JSON keys as the creator, so serialized output reads back into an
  // equal configuration.
  @JsonProperty ("unmappedRule")
  public UnmappedFieldMappingRule getUnmappedRule () {
    return unmappedRule;
  }
}
