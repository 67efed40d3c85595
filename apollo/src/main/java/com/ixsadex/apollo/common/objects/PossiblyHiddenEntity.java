package com.ixsadex.apollo.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An entity that may be marked hidden (additional property "hidden" set to true), e.g. system
 * objects that lists leave out unless asked for them.
 */
public interface PossiblyHiddenEntity extends Entity {

  String HIDDEN = "hidden";

  @JsonIgnore
  default boolean isHidden() {
    Object hidden = getAdditionalProperties().get(HIDDEN);
    return hidden != null && Boolean.parseBoolean(hidden.toString());
  }
}
