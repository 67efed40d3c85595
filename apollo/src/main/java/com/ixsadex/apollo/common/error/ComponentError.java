package com.ixsadex.apollo.common.error;

import javax.ws.rs.core.Response;

/**
 * An error raised by a component (e.g. a CRUD strategy), carrying the HTTP status a REST resource
 * should answer with when it turns the error into a {@link RESTError}.
 */
public class ComponentError extends Exception {

  private final ErrorType errorType;
  private Response.StatusType recommendedHttpStatus = Response.Status.INTERNAL_SERVER_ERROR;

  public ComponentError(ErrorType errorType, String message) {
    super(message);
    this.errorType = errorType;
  }

  public ComponentError(ErrorType errorType, Throwable cause) {
    super(cause.getMessage() != null ? cause.getMessage() : errorType.message, cause);
    this.errorType = errorType;
  }

  public ComponentError applyRecommendedHttpStatus(Response.StatusType httpStatus) {
    this.recommendedHttpStatus = httpStatus;
    return this;
  }

  public Response.StatusType getRecommendedHttpStatus() {
    return recommendedHttpStatus;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  public RESTError toRESTError() {
    return new RESTError(this);
  }
}
