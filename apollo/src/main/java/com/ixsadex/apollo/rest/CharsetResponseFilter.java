/*
 * Response filter that ensures the Content-Type header carries a charset parameter. It adds
 * charset=UTF-8 when none is present and keeps any existing parameters, including an existing
 * charset.
 */
package com.ixsadex.apollo.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class CharsetResponseFilter implements ContainerResponseFilter {

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
    MediaType mediaType = responseContext.getMediaType();
    if (mediaType == null) {
      // A response with no media type has no Content-Type to extend, so the headers are left
      // untouched.
      return;
    }

    Map<String,String> mediaTypeParams;

    if (mediaType.getParameters() == null) {
      mediaTypeParams = new HashMap<>();
      mediaTypeParams.put("charset","UTF-8");
    } else {
      // The parameters are copied into a new HashMap so the response's original MediaType is not
      // modified.
      mediaTypeParams = new HashMap<>(mediaType.getParameters());
      if (!mediaTypeParams.containsKey("charset")) {
        mediaTypeParams.put("charset", "UTF-8");
      }
    }

    // For example, text/plain becomes text/plain;charset=UTF-8, while
    // application/json;charset=ISO-8859-1 keeps its charset.
    MediaType newMediaType = new MediaType(mediaType.getType(), mediaType.getSubtype(), mediaTypeParams);

    // putSingle replaces any existing Content-Type values with the rebuilt one.
    responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, newMediaType.toString());
  }
}
