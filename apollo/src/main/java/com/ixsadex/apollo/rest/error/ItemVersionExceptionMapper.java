/*
 * Maps an ItemVersionException from the item store to a 409 Conflict response with the General
 * code and a fixed message.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.store.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemVersionExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<ItemStoreException.ItemVersionException>
{

  @Override
  public Response toResponse(ItemStoreException.ItemVersionException e)
  {
    log(e);
    // Unlike the other item store mappers here, the exception is only logged and is not passed
    // into the RESTError.
    RESTError error = new RESTError(Response.Status.CONFLICT, Errors.General, "Wrong version for item");
    return error.toResponse();
  }
}
