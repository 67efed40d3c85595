/*
 * Maps an ItemAlreadyExistsException from the item store to a 409 Conflict response with the
 * ResourceAlreadyExists code and a fixed message, and passes the exception into the RESTError.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.store.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemAlreadyExistsExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<ItemStoreException.ItemAlreadyExistsException>
{

  @Override
  public Response toResponse(ItemStoreException.ItemAlreadyExistsException e)
  {
    // Only the message is logged, without the request URI or stack trace.
    log(e.getMessage());
    RESTError error = new RESTError(Response.Status.CONFLICT, Errors.ResourceAlreadyExists, "Resource already exists", e);
    return error.toResponse();
  }
}
