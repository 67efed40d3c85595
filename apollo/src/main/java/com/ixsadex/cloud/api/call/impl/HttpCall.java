/*
 * Proxies one HTTP request described by CallParams through a RestTemplate and returns the response
 * as a map, rather than raising on error statuses. executeInternal builds the URI with an encoded
 * query, defaults the method to GET, copies the headers and sends the entity. isAuthorized checks
 * the same target against the caller's authorization context.
 */
package com.ixsadex.cloud.api.call.impl;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.cloud.api.call.AbstractCall;
import com.ixsadex.cloud.api.security.AuthzSupport;
import com.ixsadex.cloud.error.FusionException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implements a Call interface that is simply an HTTP proxy request to another service. The main purpose of this
 * interface is to capture the full HTTP response from another endpoint.
 */
public class HttpCall extends AbstractCall {

  private final RestTemplate client;
  private final CallParams callParams;
  private AuthzSupport authzSupport;

  public HttpCall(RestTemplate client, CallParams params, AuthzSupport authzSupport) {
    this.client = client;
    callParams = params;
    this.authzSupport = authzSupport;
  }

  @Override
  protected Map<String, Object> executeInternal() {
    UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(callParams.uri);
    if (callParams.queryParams != null) {
      // Query parameters are encoded on their own builder; the URI is later built with
      // build(true), which takes it as already encoded, so the query is not encoded twice.
      UriComponentsBuilder queryBuilder = UriComponentsBuilder.newInstance();
      callParams.queryParams.entrySet().stream().forEach((e1) -> {
        queryBuilder.queryParam(e1.getKey(), e1.getValue());
      });
      String encodedQuery = queryBuilder.build().encode().getQuery();
      if (encodedQuery != null) {
        builder.query(encodedQuery);
      }
    }
    CallMethod m = callParams.method;
    if (m == null) {
      m = CallMethod.GET;
    }

    HttpHeaders headers = new HttpHeaders();
    if (callParams.headers != null) {
      callParams.headers.entrySet().stream().forEach((e1) -> {
        // set replaces any earlier value for a header name rather than adding a second one.
        headers.set(e1.getKey(), e1.getValue());
      });
    }

    Map<String, Object> respMap = new LinkedHashMap<>();
    try {
      HttpEntity entity = new HttpEntity<>(callParams.entity, headers);

      ResponseEntity<String> response = client.exchange(
        builder.build(true).toUri(), HttpMethod.resolve(m.toHttpString()), entity, String.class);
      respMap.put("status", response.getStatusCodeValue());
      respMap.put("headers", new MultivaluedHashMap<>(response.getHeaders()));

      if (response.getHeaders().getContentType() != null) {
        respMap.put("mimeType", response.getHeaders().getContentType().toString());
      }

      // A 204 response gets no entity key even if a body came back.
      if (response.hasBody() && response.getStatusCode() != HttpStatus.NO_CONTENT) {
        respMap.put("entity", response.getBody());
      }
    } catch (RestClientResponseException e) {
      // RestTemplate's default error handler throws this for 4xx and 5xx statuses. They become a
      // map with status, headers, mimeType, the raw body under errorEntity and the exception under
      // error. Other failures, such as connection errors, propagate.
      respMap.put("status", e.getRawStatusCode());
      respMap.put("headers", new MultivaluedHashMap<>(e.getResponseHeaders()));

      if (e.getResponseHeaders().getContentType() != null) {
        respMap.put("mimeType", e.getResponseHeaders().getContentType().toString());
      }

      respMap.put("errorEntity", e.getResponseBodyAsString());
      respMap.put("error", e);
    }

    return respMap;
  }

  @Override
  public boolean isAuthorized() {
    try {
      URI uri = new URI(callParams.uri);
      // A missing method is executed as GET, so authorize it as GET too
      CallMethod method = callParams.method != null ? callParams.method : CallMethod.GET;
      return this.authzSupport
          .getAuthorizationContext()
          .isAuthorized(
              com.ixsadex.apollo.security.HttpMethod.valueOf(method.toHttpString()),
              "/http-call/" + uri.getHost() + "/" + uri.getPath());
    } catch (URISyntaxException e) {
      // A malformed uri is rethrown wrapped in FusionException rather than answered as not
      // authorized.
      throw new FusionException(e);
    }
  }
}
