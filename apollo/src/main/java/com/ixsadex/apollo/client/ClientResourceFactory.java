package com.ixsadex.apollo.client;

import com.google.common.base.Predicate;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Creates client resources for the services registered (Curator service discovery) under a base path.
 */
public class ClientResourceFactory implements Closeable {

  public interface ResourceAvailableCallback<T> {
    void available(T resource);
  }

  public static class ServiceNotAvailableException extends RuntimeException {
    public ServiceNotAvailableException(String message) {
      super(message);
    }
  }

  private final ServiceCache serviceCache;
  private final LoadBalancedServiceFinder serviceFinder;
  private final ResourceFactory resourceFactory;
  private final Client client;

  public ClientResourceFactory(CuratorFramework curator, String basePath, ProviderStrategy<ResourceDescriptor> providerStrategy, Client client) {
    this.serviceCache = new ServiceCache(curator, basePath);
    try {
      serviceCache.init();
    } catch (Exception e) {
      throw new IllegalStateException("Could not start service discovery under " + basePath, e);
    }
    this.serviceFinder = new LoadBalancedServiceFinder(serviceCache, providerStrategy);
    this.resourceFactory = new DefaultResourceFactory(serviceFinder);
    this.client = client;
  }

  /**
   * @return a client resource whose calls are balanced over the instances of its service
   * @throws ServiceNotAvailableException if no instance of the service is registered
   */
  public <T> T newResource(Class<T> clazz, MultivaluedMap<String, String> headersIn, MultivaluedMap<String, String> headersOut,
                           AuthorizationContext authorizationContext, MultivaluedMap<String, String> queryParams) {
    serviceFinder.getInstance(clazz);
    return resourceFactory.newResource(clazz, client, headersIn, headersOut, queryParams, status -> { }, authorizationContext);
  }

  /**
   * @return one client resource per instance of the service
   */
  public <T> List<T> newResources(Class<T> clazz, MultivaluedMap<String, String> headers) {
    return newResources(clazz, headers, new MultivaluedHashMap<>(), new MultivaluedHashMap<>(), instance -> true);
  }

  /**
   * @return one client resource per instance of the service that the filter accepts
   * @throws ServiceNotAvailableException if no instance of the service is registered
   */
  public <T> List<T> newResources(Class<T> clazz, MultivaluedMap<String, String> headersIn, MultivaluedMap<String, String> headersOut,
                                  MultivaluedMap<String, String> queryParams, Predicate<ServiceInstance<ResourceDescriptor>> filter) {
    String name = LoadBalancedServiceFinder.getServiceName(clazz);
    List<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getInstances(name);
    if (instances.isEmpty()) {
      throw new ServiceNotAvailableException("No instance of service " + name + " is available");
    }
    return instances.stream().filter(filter).map(instance -> DefaultResourceFactory.proxy(clazz,
        new ClientResourceProxy(client, headersIn, headersOut, queryParams, () -> LoadBalancedServiceFinder.getBaseApiUrl(instance),
            status -> { }, null))).collect(Collectors.toList());
  }

  /**
   * Calls back once, with a client resource, when an instance of the service is registered.
   */
  public <T> void addListener(Class<T> clazz, ResourceAvailableCallback<T> callback) {
    String name = LoadBalancedServiceFinder.getServiceName(clazz);
    AtomicBoolean notified = new AtomicBoolean();
    Runnable notifyIfAvailable = () -> {
      if (!serviceCache.getInstances(name).isEmpty() && notified.compareAndSet(false, true)) {
        callback.available(resourceFactory.newResource(clazz, client, new MultivaluedHashMap<>(), new MultivaluedHashMap<>(),
            new MultivaluedHashMap<>(), status -> { }, null));
      }
    };
    serviceCache.addListener(name, notifyIfAvailable);
    notifyIfAvailable.run();
  }

  @Override
  public void close() throws IOException {
    serviceCache.shutdown();
  }
}
