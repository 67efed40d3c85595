/*
 * Creates a new FusionTarget for each target call; all of them share the resource factory and
 * client, but each has its own query parameters.
 */
package com.ixsadex.apollo.client;

import javax.ws.rs.client.Client;

public class DefaultFusionClient implements FusionClient {
  private final ResourceFactory resourceFactory;
  private final Client client;

  public DefaultFusionClient(ResourceFactory resourceFactory, Client client) {
    this.resourceFactory = resourceFactory;
    this.client = client;
  }

  @Override
  public <T> FusionTarget<T> target(Class<T> clientResource) {
    return new FusionTarget<>(resourceFactory, client, clientResource);
  }
}
