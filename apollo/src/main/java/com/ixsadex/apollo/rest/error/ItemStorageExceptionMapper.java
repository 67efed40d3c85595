/*
 * Maps an ItemStorageException from the item store to a 503 Service Unavailable response with the
 * General code and a fixed message. It logs it with the request URI first and passes the exception
 * into the RESTError.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.store.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemStorageExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<ItemStoreException.ItemStorageException>
{

  @Override
  public Response toResponse(ItemStoreException.ItemStorageException e)
  {
    log(e);
    RESTError error = new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General, "Problem reading or writing this item", e);
    return error.toResponse();
  }
}
