/*
 * Models an app as an immutable ID, name and description plus a mutable map of extra JSON
 * properties. Jackson builds it through the annotated constructor, sends every unmatched property
 * to setAdditionalProperty, and on write emits those entries as top-level keys beside id, name and
 * description, so properties such as hidden survive a read-write cycle. Null fields are left out
 * of the JSON.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * An app: a named context that objects (collections, pipelines, ...) are linked to. Apps allow
 * additional properties (e.g. "hidden").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FusionApp implements PossiblyHiddenEntity {

  private final String id;
  private final String name;
  private final String description;
  private final Map<String, Object> additionalProperties = new HashMap<>();

  @JsonCreator
  public FusionApp(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("description") String description) {
    this.id = id;
    this.name = name;
    this.description = description;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // Returns the live map, so entries callers add here are written on the next serialization.
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "FusionApp{id='" + id + "', name='" + name + "'}";
  }
}
