/*
 * Holds the parameter names and default values for the "partitionByTime" feature as interface
 * constants.
 */
package com.ixsadex.apollo.common;

/**
 * Names and defaults of the parameters of the "partitionByTime" collection feature.
 */
public interface PartitionByTimeFeatureConstants {
  String FEATURE_NAME = "partitionByTime";

  /**
   * Parameter names of the feature.
   */
  String TIMESTAMP_FIELD_NAME = "timestampFieldName";
  String TIME_PERIOD = "timePeriod";
  String TIMEZONE_ID = "timezoneId";
  String SCHEDULE_INTERVAL_MINUTES = "scheduleIntervalMinutes";
  String PREEMPTIVE_CREATE_ENABLED = "preemptiveCreateEnabled";
  String MAX_ACTIVE_PARTITIONS = "maxActivePartitions";
  String DELETE_EXPIRED = "deleteExpired";
  String NUM_SHARDS = "numShards";
  String REPLICATION_FACTOR = "replicationFactor";
  String CONFIG_NAME = "configName";

  /**
   * Defaults are defined only for the first four parameters; the others have no default constant
   * here.
   */
  String DEFAULT_TIMESTAMP_FIELD_NAME = "timestamp_tdt";
  String DEFAULT_TIME_PERIOD = "1DAYS";
  String DEFAULT_TIMEZONE_ID = "UTC";
  int DEFAULT_SCHEDULE_INTERVAL_MINUTES = 1;
}
