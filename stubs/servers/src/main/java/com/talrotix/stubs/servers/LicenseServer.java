// Stand-in for the licence server, which is not rebuilt. It holds no licence and refuses every request: the search
// service's licence client (GET <base>/license/capabilities/{capability}, GET <base>/license/expirationDate) gets
// the "Not licensed" error (GEN-6), so the service's licence check stays in force. Like the licence server it is
// found through ZooKeeper service discovery (/core/services/license in the service's namespace) and publishes its
// licence properties (none) at /core/license/license-props, the node the service watches for licence changes.
package com.talrotix.stubs.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.apache.zookeeper.KeeperException;

public class LicenseServer implements Closeable {
  static final String PAYLOAD_CLASS = "com.ixsadex.apollo.common.models.ResourceDescriptor";
  static final String LICENSE_PROPS = "/core/license/license-props";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer http;
  private final CuratorFramework curator;
  private final ServiceDiscovery<Object> discovery;

  public LicenseServer(String zkConnect, String namespace, int port) throws Exception {
    byte[] refusal = MAPPER.writeValueAsBytes(error(403, "Forbidden", "No licence is installed"));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // Every request under /v1/license gets this one 403 body, whatever its method, sub-path or
    // capability; nothing is read from the request.
    http.createContext("/v1/license", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(403, refusal.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(refusal);
      }
    });
    http.start();

    curator = CuratorFrameworkFactory.builder().connectString(zkConnect).namespace(namespace)
        .retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
    curator.start();
    // The licence properties are always an empty JSON object, and an existing node is overwritten
    // with it, so properties left by an earlier run don't survive.
    byte[] props = MAPPER.writeValueAsBytes(Collections.emptyMap());
    try {
      curator.create().creatingParentsIfNeeded().forPath(LICENSE_PROPS, props);
    } catch (KeeperException.NodeExistsException e) {
      curator.setData().forPath(LICENSE_PROPS, props);
    }
    discovery = ServiceDiscoveryBuilder.builder(Object.class).client(curator).basePath("/core/services")
        .serializer(new PayloadClassSerializer()).build();
    discovery.start();
    discovery.registerService(ServiceInstance.builder().name("license").address("127.0.0.1").port(port)
        .uriSpec(new UriSpec("{scheme}://{address}:{port}/v1/license")).payload(descriptor()).build());
  }

  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/license";
  }

  @Override
  public void close() throws IOException {
    discovery.close();
    curator.close();
    http.stop(0);
  }

  /** The error body the service's REST clients read back (RESTError) */
  private static Map<String, Object> error(int status, String reason, String message) {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("type", "RESTError");
    error.put("httpStatusCode", status);
    error.put("httpStatusMessage", reason);
    error.put("code", "GEN-6");
    error.put("details", "Not licensed");
    error.put("message", message);
    return error;
  }

  /** The resource's description (ResourceDescriptor) that service discovery carries */
  private static Map<String, Object> descriptor() {
    Map<String, Object> descriptor = new LinkedHashMap<>();
    descriptor.put("name", "LicenseClientResource");
    descriptor.put("uri", "/v1/license");
    descriptor.put("baseApiUri", "/v1");
    descriptor.put("methods", Arrays.asList(
        method("/v1/license/capabilities/{capability}", "getCapability", Collections.singletonList(param("capability"))),
        method("/v1/license/expirationDate", "getExpirationDate", Collections.emptyList())));
    return descriptor;
  }

  private static Map<String, Object> method(String uri, String name, List<Object> pathParams) {
    Map<String, Object> method = new LinkedHashMap<>();
    method.put("uri", uri);
    method.put("name", name);
    method.put("verb", "GET");
    method.put("pathParams", pathParams);
    method.put("queryParams", Collections.emptyList());
    method.put("hasEntity", false);
    return method;
  }

  private static Object param(String name) {
    Map<String, Object> param = new LinkedHashMap<>();
    param.put("name", name);
    param.put("className", "String");
    return param;
  }

  /**
   * Writes the instances as Curator's JSON serializer does, with the payload typed as the service's
   * ResourceDescriptor, the class its discovery reads.
   */
  static class PayloadClassSerializer implements InstanceSerializer<Object> {
    @Override
    public byte[] serialize(ServiceInstance<Object> instance) throws Exception {
      ObjectNode node = MAPPER.valueToTree(instance);
      ((ObjectNode) node.get("payload")).put("@class", PAYLOAD_CLASS);
      return MAPPER.writeValueAsBytes(node);
    }

    @Override
    public ServiceInstance<Object> deserialize(byte[] bytes) throws Exception {
      ObjectNode node = (ObjectNode) MAPPER.readTree(bytes);
      ((ObjectNode) node.get("payload")).put("@class", LinkedHashMap.class.getName());
      @SuppressWarnings("unchecked")
      ServiceInstance<Object> instance = MAPPER.treeToValue(node, ServiceInstance.class);
      return instance;
    }
  }
}
