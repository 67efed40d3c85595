/*
 * Answers UriInfo queries for code that runs with a set of query params but no real request, as if
 * the call had come to the root path "/". Path segments, path params, matched URIs and matched
 * resources are always empty, and the base and absolute paths are both "/". The request URI is
 * built from that base plus the stored params. Every decode flag is ignored, so values come back
 * exactly as stored.
 */
package com.ixsadex.apollo.rest;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The UriInfo of a call made outside of a request: an empty path with the given query params
 */
public class QueryParamsUriInfo implements UriInfo {

  /**
   * Shared by every caller that has no params; its map is reached only through the methods below,
   * none of which change it.
   */
  public static final QueryParamsUriInfo EMPTY_URI_INFO = new QueryParamsUriInfo(new MultivaluedHashMap<>());

  private final MultivaluedMap<String, String> queryParams;

  public QueryParamsUriInfo(MultivaluedMap<String, String> queryParams) {
    this.queryParams = queryParams;
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters() {
    // Builds a new map on each call, so a caller that adds or removes names changes only its own
    // result.
    return new MultivaluedHashMap<>(queryParams);
  }

  @Override
  public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
    return getQueryParameters();
  }

  @Override
  public String getPath() {
    return "";
  }

  @Override
  public String getPath(boolean decode) {
    return getPath();
  }

  @Override
  public List<PathSegment> getPathSegments() {
    return Collections.emptyList();
  }

  @Override
  public List<PathSegment> getPathSegments(boolean decode) {
    return getPathSegments();
  }

  @Override
  public URI getRequestUri() {
    return getRequestUriBuilder().build();
  }

  @Override
  public UriBuilder getRequestUriBuilder() {
    UriBuilder builder = getBaseUriBuilder();
    // Each value becomes its own occurrence of the name. Example: params {q=[a, b], n=[1]} give
    // q=a, q=b and n=1 after "/?".
    queryParams.forEach((name, values) -> builder.queryParam(name, values.toArray()));
    return builder;
  }

  @Override
  public URI getAbsolutePath() {
    return getBaseUri();
  }

  @Override
  public UriBuilder getAbsolutePathBuilder() {
    return getBaseUriBuilder();
  }

  @Override
  public URI getBaseUri() {
    return getBaseUriBuilder().build();
  }

  @Override
  public UriBuilder getBaseUriBuilder() {
    // Returns a fresh builder on each call, so getRequestUriBuilder can add params to it without
    // changing what getBaseUri returns.
    return UriBuilder.fromPath("/");
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters() {
    return new MultivaluedHashMap<>();
  }

  @Override
  public MultivaluedMap<String, String> getPathParameters(boolean decode) {
    return getPathParameters();
  }

  @Override
  public List<String> getMatchedURIs() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getMatchedURIs(boolean decode) {
    return getMatchedURIs();
  }

  @Override
  public List<Object> getMatchedResources() {
    return Collections.emptyList();
  }

  @Override
  public URI resolve(URI uri) {
    // Relative URIs resolve against "/"; for example, "a/b" becomes "/a/b".
    return getBaseUri().resolve(uri);
  }

  @Override
  public URI relativize(URI uri) {
    // Relativizing "/a/b" against the base "/" gives "a/b".
    return getBaseUri().relativize(uri);
  }
}
