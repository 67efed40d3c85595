package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a call to make: its URI (the scheme picks the kind of call, e.g. http, solr, service,
 * extservice), method, query parameters, headers and entity.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallParams {

  public String uri;
  public CallMethod method;
  public Map<String, String> queryParams = new HashMap<>();
  public Map<String, String> headers = new HashMap<>();
  public Object entity;

  public CallParams() {
  }

  public CallParams(CallParams other) {
    this.uri = other.uri;
    this.method = other.method;
    this.queryParams = other.queryParams == null ? null : new HashMap<>(other.queryParams);
    this.headers = other.headers == null ? null : new HashMap<>(other.headers);
    this.entity = other.entity;
  }

  @Override
  public String toString() {
    return "CallParams{uri='" + uri + "', method=" + method + ", queryParams=" + queryParams +
           ", headers=" + headers + ", entity=" + entity + '}';
  }
}
