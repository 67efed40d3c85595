/*
 * Builds the single FusionClient at injection time. The service cache is passed into a
 * load-balanced finder that uses the client component's provider strategy. The finder is wrapped
 * in a resource factory, which is then paired with the shared system client. Singleton scope means
 * every get call returns that same client.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.DefaultResourceFactory;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.ServiceCache;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class FusionClientProvider implements Provider<FusionClient> {
  private FusionClient fusionClient;

  /**
   * All collaborators are resolved here, so any failure in the service cache or system client
   * surfaces while injecting this provider, not on first use.
   */
  @Inject
  FusionClientProvider(ClientComponent clientComponent, ServiceProviderCacheComponent serviceCacheProvider) {
    ServiceCache serviceCache = serviceCacheProvider.get();
    LoadBalancedServiceFinder serviceFinder = new LoadBalancedServiceFinder(serviceCache, clientComponent.getProviderStrategy());
    ResourceFactory resourceFactory = new DefaultResourceFactory(serviceFinder);
    fusionClient = new DefaultFusionClient(resourceFactory, clientComponent.getOrCreateSystemClient());
  }

  @Override
  public FusionClient get() {
    Preconditions.checkNotNull(fusionClient, "FusionClient has not yet been configured. Still waiting on @WhenReady");
    return fusionClient;
  }
}
