/*
 * Trigger that Jackson picks when a trigger's type property is "cron". It adds the expression
 * string to the base class's enabled flag, and nothing here parses or checks the expression.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Starts a job at the times of a Quartz cron expression (e.g. "0 20 4 ? * SUN").
 */
public class CronTrigger extends TimeBasedTrigger {
  public static final String TYPE = "cron";

  private final String value;

  @JsonCreator
  public CronTrigger(@JsonProperty("enabled") boolean enabled, @JsonProperty("value") String value) {
    super(enabled);
    this.value = value;
  }

  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "CronTrigger{value='" + value + "', enabled=" + isEnabled() + '}';
  }
}
