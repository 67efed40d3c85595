/*
 * Rebuilds a response straight from an HttpErrorWithRawPayload: its status code, payload and MIME
 * type are used as given instead of going through a RESTError. Its headers are then copied across,
 * except the four body-framing headers listed below. Nothing is logged here.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.HttpErrorWithRawPayload;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Translate to a Response object
 */
@Provider
public class HttpErrorWithRayPayloadExceptionMapper implements ExceptionMapper<HttpErrorWithRawPayload>
{
  /**
   * Names are stored upper-cased with Locale.US so that the check below matches a header whatever
   * its case, e.g. "content-length".
   */
  private static final Set<String> HEADERS_TO_NOT_COPY = new HashSet<String>(Arrays.asList(
      "Transfer-Encoding".toUpperCase(Locale.US), "Content-Type".toUpperCase(Locale.US),
      "Content-Length".toUpperCase(Locale.US), "Content-Encoding".toUpperCase(Locale.US)));
    
  @Override
  public Response toResponse(HttpErrorWithRawPayload exception)
  {
    
    Response.ResponseBuilder respBuilder = Response.status(exception.getStatusCode());
    if (exception.getPayload() != null) {
      respBuilder = respBuilder.entity(exception.getPayload());
    }
    
    if (exception.getMimeType() != null) {
      respBuilder = respBuilder.type(exception.getMimeType());
    }
    
    // Headers go onto the built response's metadata, and each copied key brings its whole value
    // list.
    Response resp = respBuilder.build();
    if (exception.getHeaders() != null) {
      for (String key : exception.getHeaders().keySet()) {
        if (!HEADERS_TO_NOT_COPY.contains(key.toUpperCase(Locale.US))) {
          resp.getMetadata().addAll(key, exception.getHeaders().get(key));
        }
      }
    }
    
    return resp;
  }

}
