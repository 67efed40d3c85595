/*
 * Jackson-bound request naming a target pipeline state and string properties. A missing state
 * becomes RUNNING and missing properties become an empty map.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.Map;

public class PipelineStateTransition {

  private final State state;
  private final Map<String, String> properties;

  @JsonCreator
  public PipelineStateTransition(@JsonProperty("state") State state, @JsonProperty("properties") Map<String, String> properties) {
    if (state == null) {
      this.state = State.RUNNING;
    } else {
      this.state = state;
    }

    if (properties == null) {
      this.properties = Collections.emptyMap();
    } else {
      // An unmodifiable view, so later changes to the caller's map still show through.
      this.properties = Collections.unmodifiableMap(properties);
    }
  }

  public State getState() {
    return state;
  }

  public Map<String,String> getProperties() {
    return properties;
  }


  public enum State {
    RUNNING, STOPPED;

    @JsonCreator
    public static State forValue(String value) {
      // Upper-cases first, so "stopped" parses to STOPPED; any other name makes valueOf throw
      // IllegalArgumentException.
      return valueOf(value.toUpperCase());
    }

    @JsonValue
    public String toString() {
      return super.toString().toUpperCase();
    }

  }
}
