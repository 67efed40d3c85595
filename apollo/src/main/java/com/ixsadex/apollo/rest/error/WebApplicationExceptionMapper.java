/*
 * Rewraps a WebApplicationException as a RESTError response with the WebApplication code. It keeps
 * the status and headers of the exception's own response and logs only when the status is a 5xx.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.StatusHelper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<WebApplicationException>
{

  @Override
  public Response toResponse(WebApplicationException exception)
  {

    Response resp = exception.getResponse();
    int statusCode = resp.getStatus();
    // The numeric code is turned into a StatusType here so that the same value drives both the
    // family check and the RESTError.
    Response.StatusType status = StatusHelper.fromStatusCode(statusCode);
    if (Response.Status.Family.SERVER_ERROR == status.getFamily())
    {
      log(exception);
    }

    RESTError error = new RESTError(status, Errors.WebApplication, exception.getMessage());
    
    // Copy any headers to the error
    error.getHeaders().putAll(resp.getMetadata());
    Response newResp = error.toResponse();

    return newResp;
  }
}
