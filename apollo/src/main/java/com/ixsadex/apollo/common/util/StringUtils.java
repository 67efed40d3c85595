/*
 * Static string helpers: a test for null or zero length, and a comma join that writes each element
 * through append, giving "" for an empty collection.
 */
package com.ixsadex.apollo.common.util;

import java.util.Collection;

public class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  /** The values joined with commas */
  public static String toStringList(Collection<?> values) {
    StringBuilder sb = new StringBuilder();
    for (Object value : values) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(value);
    }
    return sb.toString();
  }
}
