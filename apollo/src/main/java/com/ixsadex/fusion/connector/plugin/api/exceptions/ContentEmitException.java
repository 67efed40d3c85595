package com.ixsadex.fusion.connector.plugin.api.exceptions;

/**
 * Thrown when emitting a content item fails.
 */
public class ContentEmitException extends Exception {

  public ContentEmitException(Throwable cause) {
    super(cause);
  }
}
