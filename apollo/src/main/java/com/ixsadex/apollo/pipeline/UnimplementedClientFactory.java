/*
 * Keeps the method signatures of a client factory for resource clients, retried remote calls,
 * Jersey clients and a metric registry, but every method throws the same NotImplementedException,
 * whose message points callers to a `client` of type RestTemplate. No method returns normally and
 * no parameter is read, so any call reaching this class fails right there.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;

import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.NotImplementedException;

public class UnimplementedClientFactory {
  /**
   * Built once per factory and thrown by all fourteen methods, so callers that catch it get this
   * same exception object whichever method they called.
   */
  private final NotImplementedException error = new NotImplementedException("Object clientFactory has been removed. " +
          "To make external calls use `client` of type org.springframework.web.client.RestTemplate");
  public <T> Optional<T> getResourceClient(final Class<T> clazz) {
    throw error;
  }

  public <T> Optional<T> getResourceClientWithQueryParams(Class<T> clazz, final MultivaluedMap<String, String> queryParams) {
    throw error;
  }

  public <T> Optional<T> getResourceClient(final Class<T> clazz, final Object authorizationContext) {
    throw error;
  }

  public <T> Optional<T> getResourceClient(final Class<T> clazz, final MultivaluedMap<String, String> queryParams) {
    throw error;
  }

  public <T> Optional<T> getResourceClient(final String possibleServiceIds) {
    throw error;
  }

  public <T> Optional<List<T>> getAllResourceClients(Class<T> clazz) {
    throw error;
  }

  public <T> Optional<List<T>> getAllResourceClients(final Class<T> clazz, final MultivaluedMap<String, String> queryParams) {
    throw error;
  }

  public <T> List<T> getAllResourceClients(String possibleServiceIds) {
    throw error;
  }

  public <T> Optional<T> getResourceClient(final String possibleServiceId, final MultivaluedMap<String, String> queryParams) {
    throw error;
  }

  /**
   * Neither argument is used; R is fixed only by the caller's context, because the method never
   * returns.
   */
  public <T, R> R getWithRetries(Class<T> type, Object remoteFunction) {
    throw error;
  }

  public <T> void executeWithRetries(Class<T> clazz, Object remoteRunnable) {
    throw error;
  }

  public Client getOrCreateSystemClient() {
    throw error;
  }

  public Client getOrCreateJerseyClient() {
    throw error;
  }

  public MetricRegistry getMetricRegistry() {
    throw error;
  }
}
