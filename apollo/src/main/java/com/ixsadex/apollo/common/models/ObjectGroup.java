/*
 * Models a group as an immutable ID, name, description and system flag plus a mutable map of extra
 * JSON properties kept for round-tripping. newSystemGroup is a shortcut for groups with the flag
 * set; the constructor serves both Jackson and other callers. Unmatched JSON properties go through
 * setAdditionalProperty and are written back as top-level keys.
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
 * A named group of objects (its members are linked to it); system groups are created by the
 * service itself (e.g. "_shared").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectGroup implements PossiblyHiddenEntity {

  private final String id;
  private final String name;
  private final String description;
  private final boolean system;
  private final Map<String, Object> additionalProperties = new HashMap<>();

  /**
   * system is a primitive boolean, so under Jackson's default settings a group read without
   * "system" is not a system group.
   */
  @JsonCreator
  public ObjectGroup(@JsonProperty("id") String id,
                     @JsonProperty("name") String name,
                     @JsonProperty("description") String description,
                     @JsonProperty("system") boolean system) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.system = system;
  }

  /**
   * Same as the constructor with system set to true; nothing else differs.
   */
  public static ObjectGroup newSystemGroup(String id, String name, String description) {
    return new ObjectGroup(id, name, description, true);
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

  @JsonProperty("system")
  public boolean isSystem() {
    return system;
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
    return "ObjectGroup{id='" + id + "', name='" + name + "', system=" + system + '}';
  }
}
