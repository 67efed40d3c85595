/*
 * Turns an int code into a JAX-RS status type, even when the Response.Status enum has no constant
 * for it.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.Response;

/**
 * Response statuses for any status code, also those {@link Response.Status} does not name
 */
public class StatusHelper {

  public static Response.StatusType fromStatusCode(final int statusCode) {
    // A known code returns the shared enum constant, which carries the standard reason phrase.
    Response.Status status = Response.Status.fromStatusCode(statusCode);
    if (status != null) {
      return status;
    }
    // Example: 299 has no enum constant, so it gets family SUCCESSFUL and the reason phrase "HTTP
    // 299". Codes outside 100–599 fall in family OTHER.
    return new Response.StatusType() {
      @Override
      public int getStatusCode() {
        return statusCode;
      }

      @Override
      public Response.Status.Family getFamily() {
        return StatusHelper.getFamily(statusCode);
      }

      @Override
      public String getReasonPhrase() {
        return "HTTP " + statusCode;
      }

      @Override
      public String toString() {
        return getReasonPhrase();
      }
    };
  }

  public static Response.Status.Family getFamily(int statusCode) {
    return Response.Status.Family.familyOf(statusCode);
  }
}
