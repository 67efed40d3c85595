/*
 * Base of the trigger hierarchy, in which Jackson reads the "type" property to choose a subclass
 * and cron is the only one registered. Each subclass passes the shared enabled flag to this
 * constructor.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A trigger that starts a job at certain times.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = CronTrigger.class, name = CronTrigger.TYPE)})
public abstract class TimeBasedTrigger {

  private final boolean enabled;

  protected TimeBasedTrigger(boolean enabled) {
    this.enabled = enabled;
  }

  @JsonProperty("enabled")
  public boolean isEnabled() {
    return enabled;
  }
}
