/*
 * Registers the blob store's error types, "BLOB-0" and "BLOB-1", when the class is initialized.
 */
package com.ixsadex.apollo.common.error;

public class BlobErrors {

  public static final String COMPONENT = "BLOB";

  public static final ErrorType General = register(0, "Blob store encountered an error");
  public static final ErrorType BlobCollectionNotCreated = register(1, "Blob collection could not be created");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
