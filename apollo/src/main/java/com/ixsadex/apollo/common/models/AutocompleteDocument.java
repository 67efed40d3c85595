/*
 * Holds one autocomplete index entry as seven fixed properties plus an open map of extra fields,
 * built by Jackson through the annotated constructor and written back through the annotated
 * getters. Input properties the constructor does not name go to setAdditionalField, which stores
 * each value as its string form. getAdditionalFields then writes those entries out again as
 * top-level keys, so unknown input survives a read-write cycle as strings. toString leaves out the
 * label, the additional text and the extra fields.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A document of the autocomplete index: the canonical object (type, form, label) and one surface
 * form under which it can be found, with its priority and additional text and fields.
 */
public class AutocompleteDocument {

  private final String canonicalType;
  private final String canonicalForm;
  private final String canonicalLabel;
  private final String surfaceType;
  private final String surfaceForm;
  private final int surfacePriority;
  private final String additionalText;

  /**
   * Only the reference is final; the map starts empty and is filled only through
   * setAdditionalField, so documents built directly in code have no extra fields.
   */
  private final Map<String, String> additionalFields = new HashMap<>();

  /**
   * surfacePriority is a primitive int, so under Jackson's default settings a JSON document
   * without it is read as priority 0, not null.
   */
  @JsonCreator
  public AutocompleteDocument(@JsonProperty("canonicalType") String canonicalType,
                              @JsonProperty("canonicalForm") String canonicalForm,
                              @JsonProperty("canonicalLabel") String canonicalLabel,
                              @JsonProperty("surfaceType") String surfaceType,
                              @JsonProperty("surfaceForm") String surfaceForm,
                              @JsonProperty("surfacePriority") int surfacePriority,
                              @JsonProperty("additionalText") String additionalText) {
    this.canonicalType = canonicalType;
    this.canonicalForm = canonicalForm;
    this.canonicalLabel = canonicalLabel;
    this.surfaceType = surfaceType;
    this.surfaceForm = surfaceForm;
    this.surfacePriority = surfacePriority;
    this.additionalText = additionalText;
  }

  @JsonProperty("canonicalType")
  public String getCanonicalType() {
    return canonicalType;
  }

  @JsonProperty("canonicalForm")
  public String getCanonicalForm() {
    return canonicalForm;
  }

  @JsonProperty("canonicalLabel")
  public String getCanonicalLabel() {
    return canonicalLabel;
  }

  @JsonProperty("surfaceType")
  public String getSurfaceType() {
    return surfaceType;
  }

  @JsonProperty("surfaceForm")
  public String getSurfaceForm() {
    return surfaceForm;
  }

  @JsonProperty("surfacePriority")
  public int getSurfacePriority() {
    return surfacePriority;
  }

  @JsonProperty("additionalText")
  public String getAdditionalText() {
    return additionalText;
  }

  /**
   * Returns the live map, so entries callers add here are also written on the next serialization.
   */
  @JsonAnyGetter
  public Map<String, String> getAdditionalFields() {
    return additionalFields;
  }

  /**
   * Turns any JSON value into its toString form: a number 5 becomes "5", and a nested object
   * becomes its map's toString (e.g. {a=1}), not JSON text. A null value is stored as a null
   * entry, so the key stays present and is written back.
   */
  @JsonAnySetter
  public void setAdditionalField(String key, Object value) {
    additionalFields.put(key, value == null ? null : value.toString());
  }

  @Override
  public String toString() {
    return "AutocompleteDocument{canonicalType='" + canonicalType + "', canonicalForm='" + canonicalForm +
           "', surfaceType='" + surfaceType + "', surfaceForm='" + surfaceForm + "', surfacePriority=" + surfacePriority + '}';
  }
}
