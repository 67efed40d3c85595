/*
 * Plugs into gRPC name resolution. For a target URI in the ml scheme it creates a
 * DelegatingNameResolver for the service named by the URI path. Each resolver it creates shares
 * the one ServiceInstancesProvider, gRPC's shared timer service and the poll interval.
 */
package com.ixsadex.fusion.ml.client;

import io.grpc.NameResolver;
import io.grpc.NameResolverProvider;
import io.grpc.internal.GrpcUtil;

import java.net.URI;

/**
 * Resolves targets of the "ml" scheme (or targets without a scheme) to the instances a
 * {@link ServiceInstancesProvider} lists, polled at a fixed interval.
 */
public class DelegatingNameResolverProvider extends NameResolverProvider {

  static final String SCHEME = "ml";

  private final ServiceInstancesProvider serviceInstancesProvider;
  private final int pollIntervalInSeconds;

  public DelegatingNameResolverProvider(ServiceInstancesProvider serviceInstancesProvider, int pollIntervalInSeconds) {
    this.serviceInstancesProvider = serviceInstancesProvider;
    this.pollIntervalInSeconds = pollIntervalInSeconds;
  }

  @Override
  public NameResolver newNameResolver(URI targetUri, NameResolver.Args args) {
    if (!SCHEME.equals(targetUri.getScheme())) {
      // Returning null tells gRPC this provider does not handle the target, so other providers are
      // tried.
      return null;
    }
    String path = targetUri.getPath();
    return new DelegatingNameResolver(path.startsWith("/") ? path.substring(1) : path, serviceInstancesProvider,
        GrpcUtil.TIMER_SERVICE, pollIntervalInSeconds);
  }

  @Override
  public String getDefaultScheme() {
    return SCHEME;
  }

  @Override
  protected boolean isAvailable() {
    return true;
  }

  @Override
  protected int priority() {
    // gRPC ranks providers by priority on a 0 to 10 scale, and 5 is the customary middle value.
    return 5;
  }
}
