/*
 * Static helpers convert between protobuf Timestamp messages and epoch milliseconds using
 * Timestamps, and the private constructor prevents instances.
 */
package com.ixsadex.connectors.grpc.connector;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

/**
 * Converts between proto timestamps and epoch milliseconds.
 */
public class TimeConverter {

  private TimeConverter() {}

  public static long getEpochMillis(Timestamp timestamp) {
    // Any precision below one millisecond is rounded down.
    return Timestamps.toMillis(timestamp);
  }

  public static Timestamp toTimestamp(long epochMillis) {
    return Timestamps.fromMillis(epochMillis);
  }
}
