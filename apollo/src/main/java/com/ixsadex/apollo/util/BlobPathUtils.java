package com.ixsadex.apollo.util;

/**
 * Blob paths use "/" as separator.
 */
public class BlobPathUtils {

  public static final char PATH_SEPARATOR = '/';
  public static final String PATH_SEPARATOR_STRING_VALUE = String.valueOf(PATH_SEPARATOR);

  private BlobPathUtils() {
  }

  /** The path with repeated separators collapsed and no trailing separator */
  public static String cleanPath(String path) {
    String cleaned = path.replaceAll("/{2,}", PATH_SEPARATOR_STRING_VALUE);
    return cleaned.length() > 1 && cleaned.endsWith(PATH_SEPARATOR_STRING_VALUE)
        ? cleaned.substring(0, cleaned.length() - 1) : cleaned;
  }
}
