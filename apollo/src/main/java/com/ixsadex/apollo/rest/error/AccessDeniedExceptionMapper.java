/*
 * Turns an AccessDeniedException into a 403 Forbidden response with the NotAuthorized error code
 * and the exception's message as text. The exception is first logged with the request URI through
 * the shared base class.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.security.AccessDeniedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Converts an AccessDeniedException to a {@link RESTError}
 */
@Provider
public class AccessDeniedExceptionMapper extends LoggingExceptionMapper implements
  ExceptionMapper<AccessDeniedException>
{
  @Override
  public Response toResponse(AccessDeniedException e)
  {
    log(e);
    RESTError error = new RESTError(Response.Status.FORBIDDEN, Errors.NotAuthorized, e.getMessage());
    return error.toResponse();

  }
}
