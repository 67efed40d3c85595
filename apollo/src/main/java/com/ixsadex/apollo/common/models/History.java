/*
 * Wraps a list of history events for JSON; a missing or null events array becomes a new empty
 * ArrayList, so callers can append without a null check.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The history events of a service or item, oldest first.
 */
public class History {

  private final List<HistoryEvent> events;

  @JsonCreator
  public History(@JsonProperty("events") List<HistoryEvent> events) {
    this.events = events == null ? new ArrayList<>() : events;
  }

  @JsonProperty("events")
  public List<HistoryEvent> getEvents() {
    return events;
  }
}
