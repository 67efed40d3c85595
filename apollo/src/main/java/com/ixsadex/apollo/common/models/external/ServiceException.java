/*
 * Unchecked exception that carries the HTTP status a peer service answered with. Callers can
 * branch on getStatus, for example on NOT_FOUND, without parsing the message.
 */
package com.ixsadex.apollo.common.models.external;

import javax.ws.rs.core.Response;

/**
 * A peer service answered a request with an error status.
 */
public class ServiceException extends RuntimeException {

  private final Response.Status status;

  public ServiceException(Response.Status status, String message) {
    super(message);
    this.status = status;
  }

  public ServiceException(Response.Status status, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  public Response.Status getStatus() {
    return status;
  }
}
