/*
 * Stores a text and its annotations grouped by type in a map whose per-type lists are created on
 * the first add. RawAnnotation is a value object holding character offsets and an optional label,
 * with equality and hashing over all three. addAnnotation is synchronized, and getRawAnnotations
 * returns the map itself, so a type that was never added has no key.
 */
package com.ixsadex.fusion.ml.client;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Annotations of a text, grouped by type.
 */
public class RawAnnotations {

  private String text;
  private Map<Type, List<RawAnnotation>> rawAnnotations = Maps.newHashMap();

  public enum Type {
    TOKEN,
    SENTENCE,
    LEMMA,
    PART_OF_SPEECH,
    NAMED_ENTITY
  }

  public static class RawAnnotation {
    private int startCharOffset;
    private int endCharOffset;
    /**
     * Null when the two-argument constructor is used, as it is for tokens and sentences.
     */
    private String label;

    public RawAnnotation(int startCharOffset, int endCharOffset, String label) {
      this.startCharOffset = startCharOffset;
      this.endCharOffset = endCharOffset;
      this.label = label;
    }

    public RawAnnotation(int startCharOffset, int endCharOffset) {
      this.startCharOffset = startCharOffset;
      this.endCharOffset = endCharOffset;
    }

    public int getStartCharOffset() {
      return startCharOffset;
    }

    public int getEndCharOffset() {
      return endCharOffset;
    }

    public String getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return "RawAnnotation: [" + startCharOffset + ", " + endCharOffset + "] (" + label + ")";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Comparing classes rather than using instanceof means a subclass instance never equals a
      // RawAnnotation.
      if (o == null || getClass() != o.getClass()) return false;
      RawAnnotation that = (RawAnnotation) o;
      return startCharOffset == that.startCharOffset &&
          endCharOffset == that.endCharOffset &&
          Objects.equal(label, that.label);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(startCharOffset, endCharOffset, label);
    }
  }

  public RawAnnotations(String text) {
    this.text = text;
  }

  public synchronized void addAnnotation(Type type, RawAnnotation rawAnnotation) {
    // The list for a type is created on its first add, so map entries only ever hold non-empty
    // lists.
    if (! rawAnnotations.containsKey(type)) {
      rawAnnotations.put(type, Lists.newArrayList());
    }
    rawAnnotations.get(type).add(rawAnnotation);
  }

  public String getText() {
    return text;
  }

  /**
   * Returns the internal map itself, so later adds show through it and get returns null for a type
   * never added.
   */
  public Map<Type, List<RawAnnotation>> getRawAnnotations() {
    return rawAnnotations;
  }

}
