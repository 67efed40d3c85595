/*
 * Immutable, serializable value for one typed span of text, built by Jackson through the annotated
 * constructor and written back under the same four property names, with a null label left out of
 * the JSON. Equality and hashing use all four fields, so two annotations match only when type,
 * both bounds and label all agree.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A span [start, end) of a text field of a given type (e.g. TOKEN, SENTENCE, LEMMA, NAMED_ENTITY),
 * with an optional label (e.g. the lemma or the entity class).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Annotation implements Serializable {

  private final String type;
  private final int start;
  private final int end;
  private final String label;

  @JsonCreator
  public Annotation(@JsonProperty("type") String type,
                    @JsonProperty("start") int start,
                    @JsonProperty("end") int end,
                    @JsonProperty("label") String label) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.label = label;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("start")
  public int getStart() {
    return start;
  }

  @JsonProperty("end")
  public int getEnd() {
    return end;
  }

  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Annotation)) return false;
    Annotation that = (Annotation) o;
    return start == that.start && end == that.end && Objects.equals(type, that.type) && Objects.equals(label, that.label);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, start, end, label);
  }

  @Override
  public String toString() {
    // Prints the half-open span: type "TOKEN", start 0, end 5 and label "run" give TOKEN[0,5):run,
    // and without a label the colon part is dropped.
    return type + "[" + start + "," + end + ")" + (label == null ? "" : ":" + label);
  }
}
