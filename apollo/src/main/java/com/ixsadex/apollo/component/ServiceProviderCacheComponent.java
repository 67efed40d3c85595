/*
 * Owns one ServiceCache rooted at /core/services on the shared Curator client, started in the
 * constructor and stopped at @PreDestroy.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ServiceCache;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class ServiceProviderCacheComponent {

  private final ServiceCache cache;

  @Inject
  public ServiceProviderCacheComponent(CuratorComponent curator, ConfigurationComponent config) throws Exception {
    cache = new ServiceCache(curator.get(), "/core/services");
    // If init throws, the exception leaves the constructor, so no component with an unstarted
    // cache is created.
    cache.init();
  }

  @PreDestroy
  public void shutdown() throws Exception {
    cache.shutdown();
  }

  public ServiceCache get() {
    return cache;
  }

}
