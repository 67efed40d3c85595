package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

/**
 * Outcome of a request to a service that answers a value.
 */
public class FusionValueResponse<R> extends FusionResponse {
  private final R value;

  public FusionValueResponse(Response.Status status, R value, RESTError error) {
    super(status, error);
    this.value = value;
  }

  /**
   * @return the answered value; null if the request failed
   */
  public R get() {
    return value;
  }

  public R orThrow() throws RESTError {
    throwIfFailed();
    return value;
  }
}
