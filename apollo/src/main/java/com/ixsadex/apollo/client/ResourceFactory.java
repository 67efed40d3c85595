package com.ixsadex.apollo.client;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.function.Consumer;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Creates client resources: proxies of a client resource interface whose calls are HTTP requests to the service.
 */
public interface ResourceFactory {

  /**
   * @param statusCodeConsumer receives the HTTP status code of each answer
   * @param authorizationContext the context the calls are authorized and sent with; null for the default
   */
  <T> T newResource(Class<T> clazz, Client client, MultivaluedMap<String, String> headersIn,
                    MultivaluedMap<String, String> headersOut, MultivaluedMap<String, String> queryParams,
                    Consumer<Integer> statusCodeConsumer, AuthorizationContext authorizationContext);
}
