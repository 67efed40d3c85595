/*
 * Registers collection error types "COLL-0" to "COLL-3". ErrorType.register throws on a repeated
 * id, so each code must be unique within the component.
 */
package com.ixsadex.apollo.common.error;

public class CollectionErrors {

  public static final String COMPONENT = "COLL";

  public static final ErrorType Unknown = register(0, "Collection error");
  public static final ErrorType Exists = register(1, "Collection already exists");
  public static final ErrorType NotExists = register(2, "Collection does not exist");
  public static final ErrorType UnsupportedOperationInNonCloudMode = register(3, "Operation is not supported by a non-SolrCloud cluster");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
