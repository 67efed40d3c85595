/*
 * Holds the job schedule of one resource, built either by createJobConfig or by Jackson through
 * the package-private creator. Both paths go through the same constructor and so copy the trigger
 * list.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule of the job that runs a resource (e.g. a task): whether it is enabled and its triggers.
 */
public class JobConfig {

  private final FusionResource resource;
  private final boolean enabled;
  private final List<TimeBasedTrigger> triggers;

  @JsonCreator
  JobConfig(@JsonProperty("resource") FusionResource resource,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("triggers") List<TimeBasedTrigger> triggers) {
    this.resource = resource;
    this.enabled = enabled;
    // Copies into a new list so that later changes to the caller's list do not reach this config.
    // Null becomes an empty list, so getTriggers never returns null, and the returned list is
    // itself mutable.
    this.triggers = triggers == null ? new ArrayList<>() : new ArrayList<>(triggers);
  }

  public static JobConfig createJobConfig(FusionResource resource, boolean enabled, List<TimeBasedTrigger> triggers) {
    return new JobConfig(resource, enabled, triggers);
  }

  @JsonProperty("resource")
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty("enabled")
  public boolean isEnabled() {
    return enabled;
  }

  @JsonProperty("triggers")
  public List<TimeBasedTrigger> getTriggers() {
    return triggers;
  }
}
