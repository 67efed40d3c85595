/*
 * Connects this service to its peer services through Pulsar and ZooKeeper-based discovery. The
 * constructor opens the Pulsar client and admin handles and stores a CRUD event publisher and
 * subscriber under their interface types, which getComponentInstance hands out. init must run
 * before registration, calls or client use, since it creates the peer discovery and keeps the
 * curator those paths read; shutdown closes the discovery and both Pulsar handles. getClient
 * returns a dynamic proxy, and invokePeer turns each of its method calls into an HTTP request to a
 * peer found through the service provider cache.
 */
package com.ixsadex.apollo.component;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.inject.Singleton;
import com.ixsadex.apollo.call.impl.HttpCall;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.common.models.external.ServiceException;
import com.ixsadex.apollo.message.FusionCrudEventPublisher;
import com.ixsadex.apollo.message.FusionCrudEventSubscriber;
import com.ixsadex.apollo.pipeline.events.FusionCrudEventPublisherImpl;
import com.ixsadex.apollo.pipeline.events.FusionCrudEventSubscriberImpl;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.pulsar.PipelinePulsarUtils;
import com.ixsadex.pulsar.admin.PulsarAdminService;
import com.ixsadex.pulsar.producer.PulsarProducerCacheKey;
import com.ixsadex.pulsar.producer.PulsarProducerClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * The bridge to the peer services: the CRUD event publisher and subscriber on Pulsar (settings pulsar.*, as the
 * peers' PulsarAutoConfiguration reads them), this service's resources registered in the Spring Cloud ZooKeeper
 * discovery the peers use (root spring.cloud.zookeeper.discovery.root, outside this service's namespace), calls to
 * peers found there by name, and clients that follow the methods a peer publishes in this service's discovery.
 */
@Singleton
public class DefaultExternalIntegrationComponent implements ExternalIntegrationComponent {

  private final ConfigurationComponent config;
  private final ClientComponent clientComponent;
  private final ServiceProviderCacheComponent providerCache;
  private final PulsarClient pulsarClient;
  private final PulsarAdmin pulsarAdmin;
  /**
   * Component instances keyed by the interface they implement; filled in the constructor and read
   * concurrently by getComponentInstance.
   */
  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
  /**
   * Both are set by init and stay null until it runs; registration, peer calls and client proxies
   * all depend on them.
   */
  private CuratorComponent curator;
  private ServiceDiscovery<ZookeeperInstance> peerDiscovery;

  @Inject
  public DefaultExternalIntegrationComponent(ConfigurationComponent config, ClientComponent clientComponent,
                                             ServiceProviderCacheComponent providerCache) throws PulsarClientException {
    this.config = config;
    this.clientComponent = clientComponent;
    this.providerCache = providerCache;
    // The operation timeout is read in seconds, 30 by default. Both handles are built here, so a
    // client that cannot be built makes the constructor throw PulsarClientException.
    pulsarClient = PulsarClient.builder().serviceUrl(config.getString("pulsar.service-url", "pulsar://localhost:6650"))
        .operationTimeout(config.getInt("pulsar.operation-timeout", 30), TimeUnit.SECONDS).build();
    pulsarAdmin = PulsarAdmin.builder().serviceHttpUrl(config.getString("pulsar.admin-url", "http://localhost:8080")).build();
    PulsarAdminService adminService = new PulsarAdminService(pulsarAdmin, config.getString("pulsar.tenant-name", "fusion"));
    // Producers are created lazily, one per topic and schema key, and evicted from the cache after
    // 30 minutes without access.
    PulsarProducerClient producers = new PulsarProducerClient(CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES)
        .build(new CacheLoader<PulsarProducerCacheKey, Producer>() {
          @Override
          public Producer load(PulsarProducerCacheKey key) throws Exception {
            return pulsarClient.newProducer(key.getSchema()).topic(key.getTopic()).create();
          }
        }));
    FusionCrudEventPublisherImpl publisher = new FusionCrudEventPublisherImpl(producers, adminService, PipelinePulsarUtils.pulsarObjectMapper());
    FusionCrudEventSubscriberImpl subscriber = new FusionCrudEventSubscriberImpl(pulsarClient, adminService, PipelinePulsarUtils.pulsarObjectMapper());
    // The stored entries are lambdas that adapt the concrete publisher and subscriber to the
    // interfaces; the subscriber adapter passes subscription and type through and hands over the
    // handler's receive method as the callback.
    components.put(FusionCrudEventPublisher.class, (FusionCrudEventPublisher) publisher::publishEvent);
    components.put(FusionCrudEventSubscriber.class, (FusionCrudEventSubscriber) (subscription, type, handler) ->
        subscriber.consumer(subscription, type, handler::onFusionCrudEventReceived));
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) throws Exception {
    curator = curatorComponent;
    // usingNamespace(null) drops the curator's own namespace, so the base path, /services by
    // default, is resolved from the ZooKeeper root where the peers look. Discovery is started
    // before any registration or query.
    peerDiscovery = ServiceDiscoveryBuilder.builder(ZookeeperInstance.class).client(curatorComponent.get().usingNamespace(null))
        .basePath(config.getString("spring.cloud.zookeeper.discovery.root", "/services")).build();
    peerDiscovery.start();
  }

  @PreDestroy
  public void shutdown() throws Exception {
    if (peerDiscovery != null) {
      peerDiscovery.close();
    }
    pulsarClient.close();
    pulsarAdmin.close();
  }

  @Override
  public <T> T getClient(Class<T> clientClass) {
    // Every call on the proxy, including toString, equals and hashCode, goes to invokePeer; the
    // null argument array of a no-argument method is replaced by an empty one.
    return clientClass.cast(Proxy.newProxyInstance(clientClass.getClassLoader(), new Class<?>[]{clientClass},
        (proxy, method, args) -> invokePeer(clientClass, method, args == null ? new Object[0] : args)));
  }

  @Override
  public <T> T getComponentInstance(Class<T> componentClass) {
    Object component = components.get(componentClass);
    if (component == null) {
      throw new IllegalArgumentException("No component " + componentClass.getName());
    }
    return componentClass.cast(component);
  }

  @Override
  public void registerService(ServiceInstance<ResourceDescriptor> instance) {
    try {
      // The descriptor is converted to a ZookeeperInstance so peers reading the shared discovery
      // can decode its payload. Any failure is rethrown unchecked with the instance name.
      peerDiscovery.registerService(peerInstance(instance));
    } catch (Exception e) {
      throw new IllegalStateException("Could not register " + instance.getName() + " with the peer services", e);
    }
  }

  @Override
  public void unRegisterService(ServiceInstance<ResourceDescriptor> instance) {
    try {
      peerDiscovery.unregisterService(peerInstance(instance));
    } catch (Exception e) {
      throw new IllegalStateException("Could not unregister " + instance.getName() + " from the peer services", e);
    }
  }

  @Override
  public Map<String, Object> call(String url, Map<String, String> queryParams, Map<String, String> headers,
                                  CallMethod method, String entity) throws Exception {
    // The URL's host names a peer service, not a machine: a URL with host search and path /api/x
    // becomes one with a chosen instance's address and port, keeping the scheme, path and query.
    URI uri = URI.create(url);
    List<ServiceInstance<ZookeeperInstance>> peers = new ArrayList<>(peerDiscovery.queryForInstances(uri.getHost()));
    if (peers.isEmpty()) {
      throw new ServiceException(Response.Status.SERVICE_UNAVAILABLE, "No instance of service " + uri.getHost() + " is registered");
    }
    // One instance is picked uniformly at random, which spreads calls over the peers; the list
    // copy above gives indexed access.
    ServiceInstance<ZookeeperInstance> peer = peers.get(ThreadLocalRandom.current().nextInt(peers.size()));
    CallParams params = new CallParams();
    params.uri = UriBuilder.fromUri(uri).host(peer.getAddress()).port(peer.getPort()).build().toString();
    params.queryParams = queryParams;
    // Headers are copied, so adding the default JSON Content-Type leaves the caller's map
    // unchanged; a Content-Type the caller set is kept.
    params.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    params.headers.putIfAbsent("Content-Type", MediaType.APPLICATION_JSON);
    params.method = method;
    params.entity = entity;
    // the caller has checked the permissions of the call
    return new HttpCall(clientComponent.getOrCreateSystemClient(), params) {
      @Override
      public boolean isAuthorized() {
        return true;
      }
    }.execute();
  }

  /**
   * Only id, name, address, ports and URI spec are carried over. The ZookeeperInstance payload
   * gets an empty metadata map, so the resource descriptor's methods are not put into the peers'
   * discovery. The SSL port is set only when present.
   */
  private static ServiceInstance<ZookeeperInstance> peerInstance(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    ServiceInstanceBuilder<ZookeeperInstance> builder = ServiceInstance.<ZookeeperInstance>builder().id(instance.getId())
        .name(instance.getName()).address(instance.getAddress()).port(instance.getPort()).uriSpec(instance.getUriSpec())
        .payload(new ZookeeperInstance(instance.getId(), instance.getName(), Collections.emptyMap()));
    if (instance.getSslPort() != null) {
      builder.sslPort(instance.getSslPort());
    }
    return builder.build();
  }

  /**
   * Calls the method of the same name that the peer's resource (the one named as the client interface) publishes:
   * the String arguments fill its path parameters, then its query parameters, in order; an IfMatchHeader is sent as
   * If-Match. A Map answer is read from the JSON entity; an error status throws ServiceException.
   */
  private Object invokePeer(Class<?> clientClass, Method method, Object[] args) throws Exception {
    // Walks every service name under /core/services in this service's curator namespace and every
    // cached instance of each. If several instances carry the interface's simple name, the last
    // one seen is used.
    ServiceInstance<ResourceDescriptor> peer = null;
    for (String name : curator.get().getChildren().forPath("/core/services")) {
      for (ServiceInstance<ResourceDescriptor> instance : providerCache.get().getInstances(name)) {
        if (instance.getPayload() != null && clientClass.getSimpleName().equals(instance.getPayload().name)) {
          peer = instance;
        }
      }
    }
    if (peer == null) {
      throw new ServiceException(Response.Status.SERVICE_UNAVAILABLE, "No service publishes " + clientClass.getSimpleName());
    }
    // The first published method whose name matches is used; parameter types are not compared.
    ResourceMethodDescriptor target = peer.getPayload().methods.stream().filter(m -> m.name.equals(method.getName())).findFirst()
        .orElseThrow(() -> new ServiceException(Response.Status.NOT_IMPLEMENTED, "The peer has no method " + method.getName()));
    Map<String, Object> pathValues = new HashMap<>();
    Iterator<ResourceMethodDescriptor.ParamNameAndClass> pathParams = target.pathParams.iterator();
    Iterator<ResourceMethodDescriptor.ParamNameAndClass> queryParams = target.queryParams.iterator();
    // The base comes from the instance's URI spec, and its path is replaced by the method's URI
    // template, whose {name} placeholders are filled from pathValues when the URI is built.
    UriBuilder uri = UriBuilder.fromUri(peer.buildUriSpec()).replacePath(target.uri);
    String ifMatch = null;
    // Arguments are used left to right: for a method with path parameter id and query parameter q,
    // the call ("abc", ifMatch, "x") sets id=abc, sends If-Match with ifMatch's text and adds
    // ?q=x. Arguments beyond the declared parameters are dropped.
    for (Object arg : args) {
      if (arg instanceof IfMatchHeader) {
        ifMatch = arg.toString();
      } else if (pathParams.hasNext()) {
        pathValues.put(pathParams.next().name, arg);
      } else if (queryParams.hasNext()) {
        uri.queryParam(queryParams.next().name, arg);
      }
    }
    Invocation.Builder request = clientComponent.getOrCreateSystemClient().target(uri.buildFromMap(pathValues))
        .request(MediaType.APPLICATION_JSON);
    if (ifMatch != null) {
      request.header("If-Match", ifMatch);
    }
    // try-with-resources closes the response after its entity is read; the error message is the
    // raw body text.
    try (Response response = request.method(target.verb)) {
      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new ServiceException(Response.Status.fromStatusCode(response.getStatus()), response.readEntity(String.class));
      }
      // A method whose return type is not a Map gets null, which also lets void client methods
      // return.
      return Map.class.isAssignableFrom(method.getReturnType()) ? response.readEntity(Map.class) : null;
    }
  }
}
