package com.ixsadex.fusion.ml.client;

import com.google.common.net.HostAndPort;

import java.util.List;

/**
 * A provider interface to resolve service names to a list of hosts and ports
 */
public interface ServiceInstancesProvider {

  /**
   * Retrieves a list of instances running a service
   */
  List<HostAndPort> getServiceInstances(String serviceName);
}
