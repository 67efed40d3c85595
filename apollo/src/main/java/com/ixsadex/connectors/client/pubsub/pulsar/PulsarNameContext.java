/*
 * Immutable tenant-and-namespace pair that PulsarClientSupport passes to PulsarSupport whenever it
 * builds a topic name.
 */
package com.ixsadex.connectors.client.pubsub.pulsar;

public class PulsarNameContext {
  private final String tenant;
  private final String namespace;

  public PulsarNameContext(String tenant, String namespace) {
    this.tenant = tenant;
    this.namespace = namespace;
  }

  public String getTenant() {
    return tenant;
  }

  public String getNamespace() {
    return namespace;
  }

}
