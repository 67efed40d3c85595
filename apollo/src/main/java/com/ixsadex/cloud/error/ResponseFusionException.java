/*
 * Wraps an error response from another service as a FusionException, either from an ErrorInfo
 * already read or built from the failed call's method key, URL, request id, status, message and
 * payload.
 */
package com.ixsadex.cloud.error;

/**
 * An error response received from another service.
 */
public class ResponseFusionException extends FusionException {

  public ResponseFusionException(ErrorInfo errorInfo) {
    super(errorInfo);
  }

  public ResponseFusionException(String methodKey, String url, String requestId, int status, String message, Object payload) {
    super(new ErrorInfo(status, message).withService(methodKey, url).withTraceId(requestId).withPayload(payload));
  }
}
