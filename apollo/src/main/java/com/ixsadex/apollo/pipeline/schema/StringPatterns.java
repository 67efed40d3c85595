package com.ixsadex.apollo.pipeline.schema;

import java.util.regex.Pattern;

public final class StringPatterns {

  /**
   * Ids of objects: letters, digits, '_', '-' and '.', not starting with '-' or '.'
   */
  public static final Pattern VALID_OBJECT_ID_PATTERN = Pattern.compile("[a-zA-Z0-9_][a-zA-Z0-9_.\\-]*");

  private StringPatterns() {
  }
}
