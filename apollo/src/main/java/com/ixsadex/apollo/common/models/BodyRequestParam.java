/*
 * Pairs a parameter name with its values for JSON binding; a missing or null values list becomes
 * an immutable empty list, so getValues does not return null but that list cannot take additions.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A request parameter given in a request body: a name and its values.
 */
public class BodyRequestParam {

  private final String name;
  private final List<String> values;

  @JsonCreator
  public BodyRequestParam(@JsonProperty("name") String name, @JsonProperty("values") List<String> values) {
    this.name = name;
    this.values = values == null ? Collections.emptyList() : values;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("values")
  public List<String> getValues() {
    return values;
  }
}
