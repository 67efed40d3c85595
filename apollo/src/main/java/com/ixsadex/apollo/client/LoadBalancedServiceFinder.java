/*
 * Resolves a client-resource interface to a running instance. The @ServiceName value, made
 * versioned, gives the registered name. The provider strategy picks among the cached instances of
 * that name. The instance's URI spec, with its payload's base API path, gives the URL the calls go
 * to. A failure to find an instance surfaces as ServiceNotAvailableException.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Finds the instance of a client resource's service (named by its {@link ServiceName}) that a call goes to.
 */
public class LoadBalancedServiceFinder {
  private final ServiceCache serviceCache;
  private final ProviderStrategy<ResourceDescriptor> providerStrategy;

  public LoadBalancedServiceFinder(ServiceCache serviceCache, ProviderStrategy<ResourceDescriptor> providerStrategy) {
    this.serviceCache = serviceCache;
    this.providerStrategy = providerStrategy;
  }

  /**
   * @throws ClientResourceFactory.ServiceNotAvailableException if no instance of the service is registered
   */
  public ServiceInstance<ResourceDescriptor> getInstance(Class<?> resourceClass) {
    String name = getServiceName(resourceClass);
    ServiceInstance<ResourceDescriptor> instance;
    try {
      // The instance provider reads the cache each time it is asked, so the strategy sees the
      // current instances. Any exception from the strategy becomes unavailability, and only its
      // text is kept in the message.
      instance = providerStrategy.getInstance(() -> serviceCache.getInstances(name));
    } catch (Exception e) {
      throw new ClientResourceFactory.ServiceNotAvailableException("Could not pick an instance of service " + name + ": " + e);
    }
    // A strategy may return null when there are no instances, as LocalStrategy does.
    if (instance == null) {
      throw new ClientResourceFactory.ServiceNotAvailableException("No instance of service " + name + " is available");
    }
    return instance;
  }

  /**
   * @return the base API URL (e.g. <code>http://host:8764/api/v1</code>) of the instance the call goes to
   */
  public URL getServiceUrl(Class<?> resourceClass) {
    return getBaseApiUrl(getInstance(resourceClass));
  }

  static URL getBaseApiUrl(ServiceInstance<ResourceDescriptor> instance) {
    try {
      // buildUriSpec supplies the scheme, host and port, and replacePath swaps its path for the
      // payload's baseApiUri.
      return UriBuilder.fromUri(instance.buildUriSpec()).replacePath(instance.getPayload().baseApiUri).build().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException("Invalid address of service instance " + instance, e);
    }
  }

  static String getServiceName(Class<?> resourceClass) {
    ServiceName serviceName = resourceClass.getAnnotation(ServiceName.class);
    if (serviceName == null) {
      throw new IllegalArgumentException(resourceClass.getName() + " is not annotated with @ServiceName");
    }
    // The versioned form is the name under which instances are looked up in the cache.
    return Version.getServiceNameWithVersion(serviceName.value());
  }
}
