package com.ixsadex.apollo.common.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class UUIDUtils {

  private static final char[] ALPHANUMERIC = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  private UUIDUtils() {
  }

  /** A random ID of 10 letters and digits */
  public static String shortAlphanumeric() {
    char[] id = new char[10];
    ThreadLocalRandom random = ThreadLocalRandom.current();
    for (int i = 0; i < id.length; i++) {
      id[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
    }
    return new String(id);
  }

  /** A random ID starting with the current time, so that IDs sort by creation time */
  public static String timedRandomId() {
    UUID uuid = UUID.randomUUID();
    return String.format("%012x-%016x", System.currentTimeMillis(), uuid.getLeastSignificantBits());
  }
}
