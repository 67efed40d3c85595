/*
 * Keeps a Curator service-discovery registry under the ZooKeeper path /core/services and mirrors
 * each registration and removal into the external integration component. The discovery object is
 * built in the constructor, started by init once startup signals readiness, and closed on
 * shutdown, so registration and queries rely on init having run first. Queries walk every name
 * from queryForNames and then each name's instances, turning each instance's URI spec into a URI
 * that getHosts, getServicesByHost and getServiceURIs reshape into host strings, per-endpoint name
 * sets or per-name URI lists.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorServiceRegistryComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorServiceRegistryComponent.class);

  private final ServiceDiscovery<ResourceDescriptor> discovery;
  private ExternalIntegrationComponent externalIntegrationComponent;

  @Inject
  public CuratorServiceRegistryComponent(CuratorComponent curatorComponent, ExternalIntegrationComponent externalIntegrationComponent) {
    // The builder only wires the client and base path; registration and queries need the start()
    // call made in init.
    discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
            .basePath("/core/services").client(curatorComponent.get()).build();
    this.externalIntegrationComponent = externalIntegrationComponent;

  }

  @WhenReady
  public void init(CuratorComponent curatorComponent, ExternalIntegrationComponent externalIntegrationComponent) throws Exception {
    LOG.info("Starting service discovery");
    discovery.start();
  }


  @PreDestroy
  public void shutdown() throws Exception {
    LOG.info("Shutting down service discovery");
    // Passes a 5 second timeout to CloseableRegistry rather than calling close() on the discovery
    // object directly.
    CloseableRegistry.close(discovery, 5L, TimeUnit.SECONDS);
  }

  public ServiceInstance<ResourceDescriptor> register(String serviceName, String serviceAddress, int servicePort, ResourceDescriptor payload,
          String uriSpec) throws Exception {
    ServiceInstanceBuilder<ResourceDescriptor> builder;
    try {
      // Any failure creating the builder is rethrown unchecked, so callers see a RuntimeException
      // here rather than the declared Exception.
      builder = ServiceInstance.builder();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Curator ServiceInstance", e);
    }

    // The uriSpec string is a Curator template that buildUriSpec later fills from this instance,
    // for example {scheme}://{address}:{port}/bar.
    ServiceInstance<ResourceDescriptor> instance = builder
            .name(serviceName)
            .address(serviceAddress)
            .port(servicePort)
            .payload(payload)
            .uriSpec(new UriSpec(uriSpec))
            .build();

    // Discovery registration comes first; if it throws, the external component is never told about
    // the instance.
    discovery.registerService(instance);

    LOG.info("Registered service {} at {}", serviceName, uriSpec);

    externalIntegrationComponent.registerService(instance);

    return instance;
  }

  public ServiceInstance<ResourceDescriptor> register(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    LOG.info("Registered service {}", instance);
    discovery.registerService(instance);
    externalIntegrationComponent.registerService(instance);
    return instance;
  }

  public void unregister(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    // Removal keeps the same order as registration: discovery first, then the external component.
    LOG.info("Unregistered service {}", instance.getName());
    discovery.unregisterService(instance);
    externalIntegrationComponent.unRegisterService(instance);
  }

  /**
   * This method returns the slightly cleaned-up host names/ports of the service without schemes
   * or path info. So something like http://foo:8884/bar will end up as just foo:8884.  The URIs
   * can be obtained with {@link #getServiceURIs()}.
   *
   * @return The list of host/port combinations these services are deployed at.
   */
  public Collection<String> getHosts() throws Exception {
    Collection<String> results = new HashSet<>();
    Map<String, Collection<URI>> serviceURIs = getServiceURIs();
    for (final Collection<URI> uris : serviceURIs.values()) {
      for (final URI uri : uris) {
        // URI.getPort returns -1 when the spec has no explicit port, so such an instance shows up
        // as host:-1; the HashSet collapses services sharing a host and port into one entry.
        results.add(uri.getHost() + ":" + uri.getPort());
      }
    }
    return results;
  }

  public Map<URI, Collection<String>> getServicesByHost() throws Exception {
    Map<URI, Collection<String>> result = new HashMap<>();
    final Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      final Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
      if (instances != null && !instances.isEmpty()) {
        for (ServiceInstance<ResourceDescriptor> instance : instances) {
          URI fullURI = new URI(instance.buildUriSpec());
          // extract the host, scheme and port
          URI hostPort = new URI(fullURI.getScheme() + "://" + fullURI.getHost() + ":" + fullURI.getPort());
          Collection<String> services = result.get(hostPort);
          if (services == null) {
            services = new HashSet<>();
            result.put(hostPort, services);
          }
          services.add(name);
        }
      }
    }
    return result;
  }

  public Map<String, Collection<URI>> getServiceURIs() throws Exception {
    Map<String, Collection<URI>> result = new HashMap<>();
    final Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      // Every name gets an entry before the lookup, so a name with no instances maps to an empty
      // list rather than being absent.
      Collection<URI> coll = result.get(name);
      if (coll == null) {
        coll = new ArrayList<>();
        result.put(name, coll);
      }
      getServiceURIs(name, coll);
    }
    return result;
  }

  public Collection<ServiceInstance<ResourceDescriptor>> getService(String serviceName) throws Exception {
    // The result wraps the collection returned by discovery, so callers cannot modify it through
    // this view.
    return Collections.unmodifiableCollection(discovery.queryForInstances(serviceName));

  }

  public Map<String, Collection<ServiceInstance<ResourceDescriptor>>> getServices() throws Exception {
    Map<String, Collection<ServiceInstance<ResourceDescriptor>>> services = new LinkedHashMap<>();
    final Collection<String> names = discovery.queryForNames();
    for (String name : names) {
      services.put(name, Collections.unmodifiableCollection(discovery.queryForInstances(name)));
    }
    return Collections.unmodifiableMap(services);
  }

  protected void getServiceURIs(String name, Collection<URI> colls) {
    try {
      final Collection<ServiceInstance<ResourceDescriptor>> instances = discovery.queryForInstances(name);
      if (instances != null && !instances.isEmpty()) {
        LOG.info("Found {} instances for {}", instances.size(), name);
        for (ServiceInstance<ResourceDescriptor> instance : instances) {
          ResourceDescriptor payload = instance.getPayload();
          LOG.info("Instance: " + instance + " Pay: " + payload);
          // A malformed URI spec makes new URI throw; the catch below turns that, like any query
          // failure, into a RuntimeException naming the service.
          colls.add(new URI(instance.buildUriSpec()));
        }
      } else {
        LOG.info("No instances for " + name);
      }

    } catch (Exception e) {
      LOG.error("Exception", e);
      throw new RuntimeException("Could not query service instances for " + name, e);
    }
  }
}
