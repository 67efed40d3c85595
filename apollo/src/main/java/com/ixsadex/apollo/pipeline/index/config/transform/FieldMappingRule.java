package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.regex.Pattern;

/**
 * A rule for the fields whose names match a regular expression: keep or delete them, or move or
 * copy them to the target name, in which "$1" etc. stand for the groups of the match.
 */
public class FieldMappingRule {

  public static final String SOURCE_FIELD = "source";
  public static final String TARGET_FIELD = "target";
  public static final String FIELD_OPERATION = "operation";

  @Annotations.SchemaProperty (title = "Source", description = "Regular expression of the field names", hints = "advanced")
  private final String source;

  @Annotations.SchemaProperty (title = "Target", description = "New field name; may refer to groups of the source, e.g. attr_$1", hints = "advanced")
  private final String target;

  @Annotations.SchemaProperty (title = "Operation", description = "keep (default), delete, move or copy", defaultValue = "keep", hints = "advanced")
  private final Operation operation;

  @JsonIgnore
  private Compiled compiled;

  @JsonCreator
  public FieldMappingRule (@JsonProperty (SOURCE_FIELD) String source,
                           @JsonProperty (TARGET_FIELD) String target,
                           @JsonProperty (FIELD_OPERATION) Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = (operation != null) ? operation : Operation.KEEP;
  }

  @JsonProperty (SOURCE_FIELD)
  public String getSource () {
    return source;
  }

  @JsonProperty (TARGET_FIELD)
  public String getTarget () {
    return target;
  }

  @JsonProperty (FIELD_OPERATION)
  public Operation getOperation () {
    return operation;
  }

  /**
   * @return the compiled rule, or null if the rule has no source or no target
   */
  @JsonIgnore
  public synchronized Compiled getCompiled () {
    if (compiled == null && source != null && target != null) {
      compiled = new Compiled (Pattern.compile (source), target);
    }
    return compiled;
  }

  @Override
  public String toString () {
    return "FieldMappingRule{source='" + source + "', target='" + target + "', operation=" + operation + '}';
  }

  public static class Compiled {
    private final Pattern pattern;
    private final String target;

    Compiled (Pattern pattern, String target) {
      this.pattern = pattern;
      this.target = target;
    }

    /**
     * @return the field name with the first match of the source replaced by the target; the name
     * itself if it does not match
     */
    public String getResolvedTarget (String field) {
      return pattern.matcher (field).replaceFirst (target);
    }
  }

  public enum Operation {
    KEEP, DELETE, MOVE, COPY;

    @JsonCreator
    public static Operation create (String value) {
      return valueOf (value.toUpperCase ());
    }

    @Override
    @JsonValue
    public String toString () {
      return super.toString ().toLowerCase ();
    }
  }
}
