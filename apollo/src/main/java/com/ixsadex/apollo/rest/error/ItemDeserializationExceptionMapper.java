/*
 * Maps an ItemDeserializationException from the item store to a 500 response with the General code
 * and a fixed message. It first logs the exception with the request URI and also passes the
 * exception into the RESTError.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.store.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemDeserializationExceptionMapper extends LoggingExceptionMapper implements
    ExceptionMapper<ItemStoreException.ItemDeserializationException>
{

  @Override
  public Response toResponse(ItemStoreException.ItemDeserializationException e)
  {
    log(e);
    RESTError error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not deserialize this item", e);
    return error.toResponse();
  }
}
