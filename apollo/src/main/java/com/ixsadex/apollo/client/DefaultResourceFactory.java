/*
 * Builds client resources as dynamic proxies of the interface, each handled by a
 * ClientResourceProxy.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Sends each call of a client resource to an instance of its service that the finder picks.
 */
public class DefaultResourceFactory implements ResourceFactory {
  private final LoadBalancedServiceFinder serviceFinder;

  public DefaultResourceFactory(LoadBalancedServiceFinder serviceFinder) {
    this.serviceFinder = serviceFinder;
  }

  @Override
  public <T> T newResource(Class<T> clazz, Client client, MultivaluedMap<String, String> headersIn,
                           MultivaluedMap<String, String> headersOut, MultivaluedMap<String, String> queryParams,
                           Consumer<Integer> statusCodeConsumer, AuthorizationContext authorizationContext) {
    // The service URL is passed as a supplier and not resolved here, so no instance is picked when
    // the resource is created; picking happens whenever the proxy calls the supplier.
    return proxy(clazz, new ClientResourceProxy(client, headersIn, headersOut, queryParams,
        () -> serviceFinder.getServiceUrl(clazz), statusCodeConsumer, authorizationContext));
  }

  static <T> T proxy(Class<T> clazz, ClientResourceProxy handler) {
    // The proxy implements only clazz and is defined in its class loader; newProxyInstance throws
    // IllegalArgumentException if clazz is not an interface.
    return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, handler));
  }
}
