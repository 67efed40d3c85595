/*
 * Collects extra parameters through addParameter and, on each getParameters call, merges them with
 * the current request's query parameters into a fresh map; uriInfoSupplier must be set before
 * getParameters is called.
 */
package com.ixsadex.apollo.component.crud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

public class AbstractOrchestratorStrategy {
  private final MultivaluedMap<String, String> additionalParameters = new MultivaluedHashMap<>();
  protected Supplier<UriInfo> uriInfoSupplier;

  public void addParameter(String key, String value) {
    additionalParameters.add(key, value);
  }

  protected MultivaluedMap<String, String> getParameters() {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    MultivaluedMap<String, String> externalParams = uriInfoSupplier.get().getQueryParameters();
    if(externalParams != null) {
      for (String key : externalParams.keySet()) {
        // Each list is copied so that addAll below appends to the copy and not to the request's
        // own lists, e.g. query a=[1] plus added a=[2] gives a=[1,2].
        params.put(key, new ArrayList<>(externalParams.get(key)));
      }
    }

    for (String key : additionalParameters.keySet()) {
      List<String> values = additionalParameters.get(key);
      params.addAll(key, values);
    }
    return params;
  }
}
