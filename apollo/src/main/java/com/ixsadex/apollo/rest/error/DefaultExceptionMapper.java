/*
 * Catch-all provider for any Throwable without a more specific mapper: it logs the throwable with
 * the request URI and answers with a 500 response using the General code.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DefaultExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<Throwable>
{

  /**
   * Default handler that maps any uncaught throwable to an internal server error.
   */
  @Override
  public Response toResponse(Throwable throwable)
  {
    log(throwable);
    // A null message falls back to the fixed administrator text; otherwise the message gets a
    // prefix, e.g. "timeout" becomes "Error: timeout".
    RESTError error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
      throwable.getMessage() != null ? "Error: " + throwable.getMessage() : "We had an internal server error.  Please contact your administrator.",
      throwable);
    return error.toResponse();
  }
}
