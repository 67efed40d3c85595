/*
 * Holds scheduler settings bound by Governator from keys under com.ixsadex.apollo.scheduler; each
 * field keeps its initializer as the default when its key is absent.
 */
package com.ixsadex.apollo.component;

import com.netflix.governator.annotations.Configuration;

public class JobsConfiguration {

  @Configuration(
      value = "com.ixsadex.apollo.scheduler.threads.number",
      documentation = "Number of thread used by scheduler")
  public int threadsNumber = 4;

  @Configuration(
      value = "com.ixsadex.apollo.scheduler.misfire.threshold",
      documentation = "Time in millisecond to consider late trigger valid to fire")
  public long misfireThreshold = 10 * 60 * 1000;

  @Configuration(
      value = "com.ixsadex.apollo.scheduler.name",
      documentation = "Scheduler name")
  public String name = "QuartzScheduler";
  
  @Configuration(
      value = "com.ixsadex.apollo.scheduler.disabled",
      documentation = "Scheduler is disabled")
  public boolean disabled = false;
}
