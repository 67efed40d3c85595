/*
 * Returns a thrown RESTError as its own response and only decides how to log it. A 404 is never
 * logged, a 5xx is logged with the stack trace and request URI, and any other status logs just the
 * message.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTErrorMapper extends LoggingExceptionMapper implements ExceptionMapper<RESTError>
{
  @Context
  private UriInfo uriInfo;
  
  @Override
  public Response toResponse(RESTError exception)
  {
    if (exception.httpStatus.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode())
    {
      //Don't log not found exceptions
      return exception.toResponse();
    }
    
    // A request with logError=false skips logging; any other value, or no parameter, keeps it.
    if (!"false".equals(uriInfo.getQueryParameters().getFirst("logError")))
    {
      if (exception.httpStatus.getFamily().equals(Response.Status.Family.SERVER_ERROR))
      {
        log(exception);
      }
      else
      {
        log(exception.getMessage());
      }
    }
    return exception.toResponse();
  }
}
