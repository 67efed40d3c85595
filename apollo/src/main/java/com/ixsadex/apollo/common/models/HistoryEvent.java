/*
 * Records one event as a mutable bean whose public fields Jackson fills through the constructor.
 * Any field, including details and error, may be null, and null fields are left out of the JSON.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event in the history of a service or item: when it started and ended, its source, type and
 * status, with details and an error description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HistoryEvent {

  public Date start;
  public Date end;
  public String source;
  public String type;
  public String status;
  public Map<String, Object> details;
  public Map<String, Object> error;

  @JsonCreator
  public HistoryEvent(@JsonProperty("start") Date start,
                      @JsonProperty("end") Date end,
                      @JsonProperty("source") String source,
                      @JsonProperty("type") String type,
                      @JsonProperty("status") String status,
                      @JsonProperty("details") Map<String, Object> details,
                      @JsonProperty("error") Map<String, Object> error) {
    this.start = start;
    this.end = end;
    this.source = source;
    this.type = type;
    this.status = status;
    this.details = details;
    this.error = error;
  }

  /**
   * Creates details on first use as a LinkedHashMap, so details appear in the order added; e.g.
   * adding "docs" then "errors" writes them in that order. If details came from JSON or the
   * constructor, the value goes into that map instead, which must then accept puts.
   */
  public void addDetail(String key, Object value) {
    if (details == null) {
      details = new LinkedHashMap<>();
    }
    details.put(key, value);
  }

  @Override
  public String toString() {
    return "HistoryEvent{start=" + start + ", end=" + end + ", source='" + source + "', type='" + type +
           "', status='" + status + "', details=" + details + ", error=" + error + '}';
  }
}
