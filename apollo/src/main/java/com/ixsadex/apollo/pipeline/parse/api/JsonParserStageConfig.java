package com.ixsadex.apollo.pipeline.parse.api;

/**
 * Settings shared with the parsers that turn nested structures into document fields.
 */
public final class JsonParserStageConfig {

  /**
   * Lists become multi-valued fields, or one field per element named with its index.
   */
  public enum ListHandling { MULTI_VALUED, INDEX_NUMBERED }

  private JsonParserStageConfig() {
  }
}
