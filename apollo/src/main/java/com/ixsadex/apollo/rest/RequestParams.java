/*
 * Multivalued map of request query parameters with small factory helpers and a getFirst overload
 * that falls back to a default.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class RequestParams extends MultivaluedHashMap<String,String> {

  public static RequestParams emptyParams() {
    return new RequestParams();
  }

  public static RequestParams singletonParams(String key, String value) {
    RequestParams params = new RequestParams();
    params.add(key,value);
    return params;
  }

  public RequestParams() {
  }

  /**
   * The given map's entries are copied into the new instance.
   */
  public RequestParams(MultivaluedMap<String,String> params) {
    super(params);
  }

  /**
   * Returns def when the key is absent or its first value is null. For example, getFirst("limit",
   * "10") with no limit parameter returns "10".
   */
  public String getFirst(String key,String def) {
    String value = super.getFirst(key);
    if (value == null) {
      value = def;
    }
    return value;
  }
}
