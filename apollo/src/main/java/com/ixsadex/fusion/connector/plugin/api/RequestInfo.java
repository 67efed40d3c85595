package com.ixsadex.fusion.connector.plugin.api;

/**
 * Identifies the server request that a fetcher call answers.
 */
public class RequestInfo {

  private final String requestId;

  public RequestInfo(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "RequestInfo{requestId='" + requestId + "'}";
  }
}
