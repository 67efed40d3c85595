package com.ixsadex.connectors.client;

/**
 * Where connectors are registered to serve requests and unregistered to stop.
 *
 * @param <T> the connector type
 */
public interface ConnectorRegistry<T> {

  void register(T connector);

  void unregister(T connector);
}
