package com.ixsadex.apollo.common.models.external;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * The bridge to the services outside this one: typed clients of the peer services, shared
 * components (e.g. event publishers), calls to peer service URLs, and the registration of this
 * service's REST resources with them.
 */
public interface ExternalIntegrationComponent {

  /** The client of a peer service, e.g. {@link IndexPipelineClient} */
  <T> T getClient(Class<T> clientClass);

  /** A shared component, e.g. a publisher of CRUD events */
  <T> T getComponentInstance(Class<T> componentClass);

  void registerService(ServiceInstance<ResourceDescriptor> instance);

  void unRegisterService(ServiceInstance<ResourceDescriptor> instance);

  /**
   * Calls a peer service URL (its host is the service name). The answer holds "status",
   * "headers", and "entity" or "error" as a {@link com.ixsadex.apollo.call.Call} answers.
   */
  Map<String, Object> call(String url, Map<String, String> queryParams, Map<String, String> headers,
                           CallMethod method, String entity) throws Exception;
}
