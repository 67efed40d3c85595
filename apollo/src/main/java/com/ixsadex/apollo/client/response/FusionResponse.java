package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import java.util.function.Consumer;

import javax.ws.rs.core.Response;

/**
 * Outcome of a request to a service: its status, and the error if it failed.
 */
public class FusionResponse {
  private final Response.Status status;
  private final RESTError error;

  public FusionResponse(Response.Status status, RESTError error) {
    this.status = status;
    this.error = error;
  }

  public boolean isSuccessful() {
    return error == null;
  }

  /**
   * @return the HTTP status of the answer, or of the error; null for a status code that has no {@link Response.Status}
   */
  public Response.Status getStatus() {
    return status;
  }

  public RESTError getError() {
    return error;
  }

  public void throwIfFailed() throws RESTError {
    if (error != null) {
      throw error;
    }
  }

  public FusionResponse ifSuccessful(Runnable action) {
    if (isSuccessful()) {
      action.run();
    }
    return this;
  }

  public void elseHandle(Consumer<RESTError> handler) {
    if (!isSuccessful()) {
      handler.accept(error);
    }
  }
}
