package com.ixsadex.apollo.common.util;

import java.util.concurrent.TimeUnit;

public class TimeUnitUtils {

  private TimeUnitUtils() {
  }

  /** The unit named (e.g. "seconds", "MILLISECONDS", "second"), or the default for no or an unknown name */
  public static TimeUnit getTimeUnit(String name, TimeUnit defaultUnit) {
    if (name == null || name.trim().isEmpty()) {
      return defaultUnit;
    }
    String unit = name.trim().toUpperCase();
    for (String candidate : new String[] {unit, unit + "S"}) {
      try {
        return TimeUnit.valueOf(candidate);
      } catch (IllegalArgumentException e) {
        // try the next form
      }
    }
    return defaultUnit;
  }
}
