/*
 * Registers the general error types under "GEN" when the class is initialized, e.g. JsonParse is
 * "GEN-10". Codes are grouped by tens: general, JSON, ZooKeeper, then Solr.
 */
package com.ixsadex.apollo.common.error;

public class Errors {

  public static final String COMPONENT = "GEN";

  public static final ErrorType General = register(0, "An error occurred");
  public static final ErrorType Unknown = register(1, "Unknown error");
  public static final ErrorType WebApplication = register(2, "Web application error");
  public static final ErrorType InvalidID = register(3, "Invalid ID");
  public static final ErrorType ResourceAlreadyExists = register(4, "Resource already exists");
  public static final ErrorType NotAuthorized = register(5, "Not authorized");
  public static final ErrorType NotLicensed = register(6, "Not licensed");
  /**
   * A repeated code makes register throw during static initialization, and then the whole Errors
   * class fails to load.
   */
  public static final ErrorType JsonParse = register(10, "Could not parse JSON");
  public static final ErrorType JsonMapping = register(11, "Could not map JSON");
  public static final ErrorType JsonGenerate = register(12, "Could not generate JSON");
  public static final ErrorType JsonUnknown = register(13, "Unknown JSON processing error");
  public static final ErrorType ZooKeeper = register(20, "ZooKeeper error");
  public static final ErrorType ZKPersistence = register(21, "Could not persist data in ZooKeeper");
  public static final ErrorType ZKUnavailable = register(22, "ZooKeeper is not available");
  public static final ErrorType SolrError = register(30, "Solr error");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
