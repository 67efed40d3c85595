/*
 * Converts between metadata keys and header names by adding or removing a fixed prefix.
 */
package com.ixsadex.apollo.common.blobs;

/**
 * Blob metadata travels in HTTP headers named "fusion-blob-&lt;key&gt;".
 */
public class BlobHeaders {

  public static final String PREFIX = "fusion-blob-";

  private BlobHeaders() {
  }

  public static String addPrefix(String key) {
    return PREFIX + key;
  }

  public static String stripPrefix(String header) {
    // Case-sensitive; names without the prefix come back unchanged.
    return header.startsWith(PREFIX) ? header.substring(PREFIX.length()) : header;
  }
}
