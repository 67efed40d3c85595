/*
 * Maps an ItemSerializationException from the item store to a 400 Bad Request with the General
 * code and a fixed message. It logs it with the request URI first and passes the exception into
 * the RESTError.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.store.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemSerializationExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<ItemStoreException.ItemSerializationException>
{

  @Override
  public Response toResponse(ItemStoreException.ItemSerializationException e)
  {
    log(e);
    RESTError error = new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Could not serialize this item", e);
    return error.toResponse();
  }
}
