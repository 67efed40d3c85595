/*
 * Holds the ContextValue entries of a serialized collection, with only the getter exposed as a
 * JSON property. Its no-argument constructor, add and addAll let the serializer use it as a stream
 * collector's supplier, accumulator and combiner.
 */
package com.ixsadex.pulsar.schema.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of {@link ContextValue}s.
 */
public class ContextValueList {
  private List<ContextValue> contextValues = new ArrayList<>();

  public ContextValueList() {
  }

  /**
   * Copies the given entries into its own list instead of keeping the caller's list.
   */
  public ContextValueList(List<ContextValue> contextValues) {
    this.contextValues.addAll(contextValues);
  }

  public void add(ContextValue contextValue) {
    this.contextValues.add(contextValue);
  }

  public void addAll(ContextValueList contextValueList) {
    this.contextValues.addAll(contextValueList.getContextValues());
  }

  @JsonProperty
  public List<ContextValue> getContextValues() {
    return this.contextValues;
  }

  public int size() {
    return contextValues.size();
  }
}
