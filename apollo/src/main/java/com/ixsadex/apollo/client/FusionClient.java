package com.ixsadex.apollo.client;

/**
 * Entry point for requests to the services (client resources) of the cluster.
 */
public interface FusionClient {

  <T> FusionTarget<T> target(Class<T> clientResource);
}
