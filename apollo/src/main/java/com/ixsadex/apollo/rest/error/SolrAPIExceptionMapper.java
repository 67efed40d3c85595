/*
 * Logs a SolrAPIException with the request URI and returns a response with the SolrError code,
 * using the exception's error code as the HTTP status.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.solr.client.SolrAPIException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SolrAPIExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<SolrAPIException>
{

  @Override
  public Response toResponse(SolrAPIException e)
  {
    log(e);
    Response.Status status = null;
    if (e.error != null)
    {
      // fromStatusCode yields null for a code with no Status constant, e.g. 499, so such codes and
      // a missing error both end up as 500.
      status = Response.Status.fromStatusCode(e.error.code);
    }

    if (status == null)
    {
      status = Response.Status.INTERNAL_SERVER_ERROR;
    }

    RESTError error = new RESTError(status, Errors.SolrError, e);
    return error.toResponse();
  }

}
