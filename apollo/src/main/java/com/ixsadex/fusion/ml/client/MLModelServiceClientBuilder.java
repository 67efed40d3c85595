package com.ixsadex.fusion.ml.client;

import com.ixsadex.cloud.security.ServiceAccountJwtSupport;
import com.ixsadex.fusion.ml.client.auth.GrpcJwtAuthServiceAccountClientInterceptor;

import io.grpc.ManagedChannelBuilder;

import java.util.logging.Logger;

/**
 * It creates a MLModelServiceClient.
 */
public class MLModelServiceClientBuilder {

  private static final Logger log = Logger.getLogger(MLModelServiceClientBuilder.class.getName());

  public static final int DEFAULT_SERVICE_INSTANCE_PROVIDER_POLL_INTERVAL_IN_SECONDS = 10;

  private ManagedChannelBuilder<?> managedChannelBuilder;

  public static MLModelServiceClientBuilder newBuilder(String target) {
    return new MLModelServiceClientBuilder(target);
  }

  private MLModelServiceClientBuilder(String target) {
    managedChannelBuilder = ManagedChannelBuilder.forTarget(target);
  }

  /**
   * Creates a MLModelServiceClientBuilder with a metadata header provider.
   */
  public MLModelServiceClientBuilder withMetadataHeaderProvider(MetadataHeaderProvider metadataHeaderProvider) {
    managedChannelBuilder = managedChannelBuilder.intercept(new MetadataHeaderInterceptor(metadataHeaderProvider));
    return this;
  }

  /**
   * Creates a MLModelServiceClientBuilder with a gRPC JWT header .
   */
  public MLModelServiceClientBuilder withGRPCHeader(ServiceAccountJwtSupport jwtSupport) {
    managedChannelBuilder = managedChannelBuilder.intercept(new GrpcJwtAuthServiceAccountClientInterceptor(jwtSupport));
    return this;
  }

  /**
   * Creates a MLModelServiceClientBuilder with client side load balancing. The round_robin policy is used, and the
   * service instances are polled every 10 seconds.
   */
  public MLModelServiceClientBuilder withClientSideLoadBalancing(ServiceInstancesProvider serviceInstancesProvider) {
    return withClientSideLoadBalancing(serviceInstancesProvider, DEFAULT_SERVICE_INSTANCE_PROVIDER_POLL_INTERVAL_IN_SECONDS);
  }

  /**
   * Creates a MLModelServiceClientBuilder with client side load balancing. The round_robin policy is used, and the
   * service instances are polled at the given interval.
   */
  public MLModelServiceClientBuilder withClientSideLoadBalancing(ServiceInstancesProvider serviceInstancesProvider, int pollIntervalInSeconds) {
      managedChannelBuilder =
              managedChannelBuilder.defaultLoadBalancingPolicy("round_robin")
                      .nameResolverFactory(new DelegatingNameResolverProvider(serviceInstancesProvider, pollIntervalInSeconds));
      return this;
  }

  /**
   * Builds a MLModelServiceClient
   */
  public MLModelServiceClient build() {
    return new MLModelServiceClient(
            managedChannelBuilder
            .useTransportSecurity()
            .enableRetry()
            .build());
  }
}
