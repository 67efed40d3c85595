package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.ServiceCacheListener;

/**
 * Keeps, per service name, the instances registered in ZooKeeper under the base path, watching them for changes.
 */
public class ServiceCache {
  private final ServiceDiscovery<ResourceDescriptor> discovery;
  private final ConcurrentMap<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> caches = new ConcurrentHashMap<>();
  // listeners run off Curator's event thread: what they start may wait for another cache to load, which that thread does
  private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "service-cache-listener");
    thread.setDaemon(true);
    return thread;
  });

  public ServiceCache(CuratorFramework curator, String basePath) {
    this.discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class).client(curator).basePath(basePath).build();
  }

  public void init() throws Exception {
    discovery.start();
  }

  public void shutdown() throws IOException {
    caches.values().forEach(CloseableUtils::closeQuietly);
    caches.clear();
    listenerExecutor.shutdownNow();
    discovery.close();
  }

  /**
   * @param name the registered (versioned) service name
   */
  public List<ServiceInstance<ResourceDescriptor>> getInstances(String name) {
    return cache(name).getInstances();
  }

  /**
   * @return one of the instances of the service whose API has the version (e.g. "v1"); null if there is none
   */
  public ServiceInstance<ResourceDescriptor> getServiceInstance(String serviceName, String version) {
    List<ServiceInstance<ResourceDescriptor>> instances = getInstances(Version.getServiceNameWithVersion(serviceName)).stream()
        .filter(i -> i.getPayload() != null && i.getPayload().baseApiUri != null && i.getPayload().baseApiUri.endsWith("/" + version))
        .collect(Collectors.toList());
    return instances.isEmpty() ? null : instances.get(ThreadLocalRandom.current().nextInt(instances.size()));
  }

  /**
   * Runs the action whenever the instances of the service change.
   */
  public void addListener(String name, Runnable onChange) {
    cache(name).addListener(new ServiceCacheListener() {
      @Override
      public void cacheChanged() {
        onChange.run();
      }

      @Override
      public void stateChanged(CuratorFramework client, ConnectionState newState) {
        // the cache reloads itself after a reconnect and then reports the change
      }
    }, listenerExecutor);
  }

  private org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache(String name) {
    return caches.computeIfAbsent(name, n -> {
      org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache = discovery.serviceCacheBuilder().name(n).build();
      try {
        cache.start();
      } catch (Exception e) {
        CloseableUtils.closeQuietly(cache);
        throw new IllegalStateException("Could not watch the instances of service " + n, e);
      }
      return cache;
    });
  }
}
