/*
 * Immutable, serializable index command made of a name and a parameter map, read from and written
 * to JSON by Jackson. Two shared instances cover delete and commit without parameters. Equality
 * compares the name and the parameter map by content.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An index command sent with a {@link PipelineDocument} (e.g. "delete" the document's id,
 * "commit"), with its parameters.
 */
public class Command implements Serializable {

  public static final Command COMMAND_DELETE = new Command("delete", Collections.emptyMap());
  public static final Command COMMAND_COMMIT = new Command("commit", Collections.emptyMap());

  private final String name;
  private final Map<String, Object> params;

  @JsonCreator
  public Command(@JsonProperty("name") String name, @JsonProperty("params") Map<String, ?> params) {
    this.name = name;
    // A null map becomes an empty one, so equals and hashCode can use params directly. Otherwise
    // the entries are copied into insertion-ordered storage and wrapped read-only, so later
    // changes to the caller's map do not show through.
    this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("params")
  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Command)) return false;
    Command that = (Command) o;
    return Objects.equals(name, that.name) && params.equals(that.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, params);
  }

  @Override
  public String toString() {
    return "Command{name='" + name + "', params=" + params + '}';
  }
}
