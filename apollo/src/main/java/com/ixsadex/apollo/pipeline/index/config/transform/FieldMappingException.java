package com.ixsadex.apollo.pipeline.index.config.transform;

/**
 * A field mapping that is not well formed.
 */
public class FieldMappingException extends Exception {

  public FieldMappingException(String message) {
    super(message);
  }
}
