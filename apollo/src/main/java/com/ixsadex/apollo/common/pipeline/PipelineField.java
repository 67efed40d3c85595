/*
 * Named field of a pipeline document holding a replaceable value plus string metadata and text
 * annotations, both kept in insertion order. The public constructors take either "key=value"
 * strings or an annotation list. Jackson uses the package-private constructor that accepts both,
 * and the copy constructor goes through it too. The getters hand out read-only views, and
 * asAnnotatedText pairs the value's text with the annotations.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A named value of a {@link PipelineDocument}, with metadata and, for text values, annotations.
 * Metadata is given as strings "key=value", or "key" (meaning "key=true").
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PipelineField implements Serializable {

  private final String name;
  private Object value;
  private final Map<String, String> metadata = new LinkedHashMap<>();
  private final List<Annotation> annotations = new ArrayList<>();

  public PipelineField(String name, Object value, String... meta) {
    this.name = name;
    this.value = value;
    for (String m : meta) {
      // Only the first '=' splits, so "lang=a=b" stores key "lang" with value "a=b", and an entry
      // without '=', such as "stored", becomes "stored" -> "true". A later entry with the same key
      // overwrites the earlier one.
      int eq = m.indexOf('=');
      if (eq < 0) {
        metadata.put(m, "true");
      } else {
        metadata.put(m.substring(0, eq), m.substring(eq + 1));
      }
    }
  }

  public PipelineField(String name, Object value, List<Annotation> annotations) {
    this.name = name;
    this.value = value;
    if (annotations != null) {
      this.annotations.addAll(annotations);
    }
  }

  @JsonCreator
  PipelineField(@JsonProperty("name") String name,
                @JsonProperty("value") Object value,
                @JsonProperty("metadata") Map<String, String> metadata,
                @JsonProperty("annotations") List<Annotation> annotations) {
    this(name, value, annotations);
    if (metadata != null) {
      this.metadata.putAll(metadata);
    }
  }

  public PipelineField(PipelineField other) {
    // Metadata and annotations are copied into this field's own collections, but the value object
    // itself is shared with the other field.
    this(other.name, other.value, other.metadata, other.annotations);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("value")
  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getMetadata(String key) {
    return metadata.get(key);
  }

  @JsonProperty("metadata")
  public Map<String, String> getMetadata() {
    return Collections.unmodifiableMap(metadata);
  }

  @JsonProperty("annotations")
  public List<Annotation> getAnnotations() {
    return Collections.unmodifiableList(annotations);
  }

  /** The value as text, with the annotations of this field */
  public AnnotatedText asAnnotatedText() {
    return new AnnotatedText(value == null ? "" : value.toString(), annotations);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PipelineField that = (PipelineField) o;
    // deepEquals makes array values, such as byte[] contents, compare by content rather than
    // identity. hashCode below does the same for Object[] and byte[], so equal fields hash alike.
    return Objects.equals(name, that.name) && Objects.deepEquals(value, that.value)
        && metadata.equals(that.metadata) && annotations.equals(that.annotations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value instanceof Object[] ? Arrays.deepHashCode((Object[]) value)
        : value instanceof byte[] ? Arrays.hashCode((byte[]) value) : value, metadata, annotations);
  }

  @Override
  public String toString() {
    // Byte arrays are shown only by length: a 3-byte value prints as name=byte[3].
    return name + "=" + (value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value);
  }
}
