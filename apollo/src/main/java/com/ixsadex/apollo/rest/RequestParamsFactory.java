/*
 * HK2 factory that supplies a RequestParams built from the current request's query parameters, so
 * resources can inject them directly.
 */
package com.ixsadex.apollo.rest;

import javax.inject.Inject;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class RequestParamsFactory implements Factory<RequestParams> {
  private final UriInfo uriInfo;

  @Inject
  protected RequestParamsFactory(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  @Override
  public RequestParams provide() {
    // Each call returns a new copy, so changes to it do not affect the request's UriInfo.
    return new RequestParams(uriInfo.getQueryParameters());
  }

  @Override
  public void dispose(RequestParams instance) {
    // not required
  }
}
