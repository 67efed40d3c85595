/*
 * Immutable holder of one job run's identity, its configuration id, the run counts and the first
 * and last run times, all set once by the constructor and read through plain getters.
 */
package com.ixsadex.fusion.connector.plugin.api.job;

/**
 * The job run a fetcher call belongs to; run times are epoch milliseconds.
 */
public class JobRunInfo {

  private final String id;
  private final String configId;
  private final long totalRuns;
  private final long currentRunNumber;
  private final long firstRunTimeMs;
  private final long lastRunTimeMs;

  /**
   * Arguments are stored unchecked; nothing here ties currentRunNumber to totalRuns or orders the
   * two times.
   */
  public JobRunInfo(String id, String configId, long totalRuns, long currentRunNumber, long firstRunTimeMs, long lastRunTimeMs) {
    this.id = id;
    this.configId = configId;
    this.totalRuns = totalRuns;
    this.currentRunNumber = currentRunNumber;
    this.firstRunTimeMs = firstRunTimeMs;
    this.lastRunTimeMs = lastRunTimeMs;
  }

  public String getId() {
    return id;
  }

  public String getConfigId() {
    return configId;
  }

  public long getTotalRuns() {
    return totalRuns;
  }

  public long getCurrentRunNumber() {
    return currentRunNumber;
  }

  public long getFirstRunTimeMs() {
    return firstRunTimeMs;
  }

  public long getLastRunTimeMs() {
    return lastRunTimeMs;
  }
}
