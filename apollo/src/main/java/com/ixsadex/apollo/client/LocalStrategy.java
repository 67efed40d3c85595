/*
 * Picks the instance whose address and port match this process, comparing the SSL port when an
 * instance has one and the plain port otherwise. With no match it picks uniformly at random, and
 * with no instances it returns null.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceProvider;

/**
 * Prefers the instance that runs in this process (this host and port); otherwise picks one at random.
 */
public class LocalStrategy implements ProviderStrategy<ResourceDescriptor> {
  private final String hostname;
  private final int port;

  public LocalStrategy(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  @Override
  public ServiceInstance<ResourceDescriptor> getInstance(InstanceProvider<ResourceDescriptor> instanceProvider) throws Exception {
    List<ServiceInstance<ResourceDescriptor>> instances = instanceProvider.getInstances();
    // The finder reports null as ServiceNotAvailableException.
    if (instances.isEmpty()) {
      return null;
    }
    for (ServiceInstance<ResourceDescriptor> instance : instances) {
      Integer instancePort = instance.getSslPort() != null ? instance.getSslPort() : instance.getPort();
      // The address must equal the hostname string exactly, so a hostname does not match its own
      // IP. The null check keeps instancePort from being unboxed when it is null.
      if (hostname.equals(instance.getAddress()) && instancePort != null && instancePort == port) {
        return instance;
      }
    }
    // nextInt(size) gives an index from 0 to size-1; for 3 instances, that is 0, 1 or 2.
    return instances.get(ThreadLocalRandom.current().nextInt(instances.size()));
  }
}
