/*
 * Sends one or a few requests to each REST resource of the running service, using the servers that
 * ApolloServiceExtension starts once per run. The helpers text and json require status 200, and
 * assertRefusedByLicence requires a 403 whose body mentions the invalid licence. Tests on data
 * that appears asynchronously (the history stored in Solr, registrations in ZooKeeper) poll for up
 * to 30 seconds before the final assertion. One test calls Util.responseToPojo directly, with no
 * server involved.
 */
package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.resources.ApolloServiceExtension.send;
import static com.ixsadex.apollo.resources.ApolloServiceExtension.servers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.Util;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * One short check of each REST resource of the service, and of the licence filter (the licence stand-in refuses,
 * so every guarded request is refused).
 */
@ExtendWith(ApolloServiceExtension.class)
class RestResourcesTest {
  /**
   * A plain Jackson mapper, used both for reading response trees and for the Util.responseToPojo
   * call.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Fails with the path and body in the message unless the status is 200, so callers get the body
   * only from a successful GET.
   */
  private static String text(String path) throws Exception {
    HttpResponse<String> response = send("GET", path, null);
    assertEquals(200, response.statusCode(), path + ": " + response.body());
    return response.body();
  }

  private static JsonNode json(String path) throws Exception {
    return MAPPER.readTree(text(path));
  }

  /**
   * Checks both the status and the message, so a 403 from some other cause would not pass.
   */
  private static void assertRefusedByLicence(String method, String path, String json) throws Exception {
    HttpResponse<String> response = send(method, path, json);
    assertEquals(403, response.statusCode());
    assertTrue(response.body().contains("License is invalid"), response.body());
  }

  @Test
  void root() throws Exception {
    assertEquals("ok", text("/"));
  }

  @Test
  void historyHoldsTheStartsOfTheServices() throws Exception {
    // the history is kept in Solr, where it shows once committed
    long deadline = System.currentTimeMillis() + 30_000;
    // The loop ends either when a "groups" entry shows up or at the deadline. The assertion after
    // it then reports the final state.
    while (!json("/history").toString().contains("\"groups\"") && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue(json("/history").toString().contains("\"groups\""));
    // The first event recorded for the groups service is expected to be its start.
    assertEquals("start", json("/history/groups").get("events").get(0).get("type").asText());
  }

  @Test
  void searchClusterIsTheSolrCloudOfTheSettings() throws Exception {
    // The connect string should be the ZooKeeper address the extension set with the /solr chroot
    // added, showing that the service reads its settings.
    assertEquals(servers().zkHost + "/solr", json("/searchCluster/default").get("connectString").asText());
    assertEquals("active", json("/searchCluster/default/nodes").get(0).get("state").asText());
  }

  @Test
  void configurationsReadTheSettings() throws Exception {
    assertEquals("apollo", text("/configurations/curator.namespace"));
    assertEquals(servers().zkHost, json("/configurations").get("curator.zk.connect").asText());
  }

  @Test
  void configurationsFindTheKeysThatStartWithThePrefix() throws Exception {
    // The prefix is matched at the start of the key only. "curator." finds curator.zk.connect, but
    // "zk.connect", which appears only in the middle of that key, does not.
    assertTrue(json("/configurations?prefix=curator.").has("curator.zk.connect"));
    assertFalse(json("/configurations?prefix=zk.connect").has("curator.zk.connect"));
  }

  @Test
  void crudEventsAreServedAndGuarded() throws Exception {
    // The endpoint is listed in the swagger document even though calling it is refused.
    assertTrue(json("/swagger").get("paths").has("/crud-events/submit"));
    assertRefusedByLicence("POST", "/crud-events/submit", "{\"type\": \"CREATE\", \"origin\": \"test\"}");
  }

  @Test
  void introspectListsTheRegisteredServices() throws Exception {
    JsonNode services = json("/introspect");
    assertTrue(services.has("system") && services.has("license"), services.toString());
    assertEquals("/system", json("/introspect/system").get("uri").asText());
  }

  @Test
  void resourcesAreRegisteredWhereThePeerServicesLookThemUp() throws Exception {
    // The test connects to ZooKeeper directly, without the service's namespace, and looks at the
    // /services node there.
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(servers().zkHost, new RetryOneTime(100))) {
      zk.start();
      // each resource is registered there right after its registration in the service's own discovery
      List<String> names = List.of("groups", "apps", "system");
      long deadline = System.currentTimeMillis() + 30_000;
      // Both the wait and the final check require all three names at once, while other children
      // may also be present.
      while (!zk.getChildren().forPath("/services").containsAll(names) && System.currentTimeMillis() < deadline) {
        Thread.sleep(500);
      }
      assertTrue(zk.getChildren().forPath("/services").containsAll(names));
    }
  }

  @Test
  void registrationIsEmptyAndGuarded() throws Exception {
    // A JSON array or object with no entries has size 0.
    assertEquals(0, json("/registration").size());
    assertRefusedByLicence("PUT", "/registration", "{\"company\": \"test\"}");
  }

  @Test
  void groups() throws Exception {
    assertTrue(json("/groups").isArray());
    assertEquals("object", json("/groups/_schema").get("type").asText());
    // A group id that does not exist must give 404, not an empty 200.
    assertEquals(404, send("GET", "/groups/no-such-group", null).statusCode());
  }

  @Test
  void apps() throws Exception {
    assertTrue(json("/apps").isArray());
    assertEquals(404, send("GET", "/apps/no-such-app", null).statusCode());
  }

  @Test
  void swaggerDescribesTheApi() throws Exception {
    JsonNode swagger = json("/swagger");
    assertEquals("2.0", swagger.get("swagger").asText());
    assertTrue(swagger.get("paths").has("/groups"));
    // The YAML form of the document is expected to begin with the "---" document marker.
    assertTrue(text("/swagger/yaml").startsWith("---"));
  }

  @Test
  void nodesListTheHostsOfTheServices() throws Exception {
    String hosts = json("/nodes/hosts").toString();
    // Both the service and the licence server should appear as hosts, each with the port the
    // extension picked.
    assertTrue(hosts.contains("127.0.0.1:" + servers().appPort) && hosts.contains("127.0.0.1:" + servers().licensePort), hosts);
    // Only one node, the service itself, should be reported as up.
    assertEquals(1, json("/nodes/up").get("nodes").size());
  }

  @Test
  void system() throws Exception {
    assertEquals("pong", text("/system/ping"));
    // The second ping also passes through ZooKeeper.
    assertEquals("pong", text("/system/ping/zk"));
    assertTrue(json("/system/metricNames").get("timers").size() > 0);
  }

  @Test
  void solrProxy() throws Exception {
    // text already asserts status 200, so the result is not checked further.
    text("/solr");
    assertEquals(404, send("GET", "/solr/no-such-collection/select", null).statusCode());
  }

  @Test
  void solrAdminProxiesToTheSearchCluster() throws Exception {
    JsonNode info = json("/solrAdmin/default/admin/info/system");
    assertEquals("solrcloud", info.get("mode").asText());
    assertEquals(servers().zkHost + "/solr", info.get("zkHost").asText());
    // An unknown search cluster name gives 404 instead of a proxied Solr error.
    assertEquals(404, send("GET", "/solrAdmin/nosuch/admin/info/system", null).statusCode());
  }

  @Test
  void statusOfTheRegisteredResources() throws Exception {
    assertEquals("ok", json("/nodes/status").get(0).get("status").asText());
    assertEquals("ok", json("/groups/status").get(0).get("status").asText());
  }

  @Test
  void anErrorResponseWhoseBodyIsNotJsonIsReadAsARESTError() {
    Response response = Response.status(502).entity(new ByteArrayInputStream("Bad Gateway".getBytes(StandardCharsets.UTF_8))).build();
    // The body "Bad Gateway" is not JSON. responseToPojo still turns the response into a RESTError
    // that keeps the original 502 status.
    assertEquals(502, assertThrows(RESTError.class, () -> Util.responseToPojo(response, Map.class, MAPPER)).getHttpStatus());
  }

  @Test
  void licenceFilterRefusesGuardedRequests() throws Exception {
    // Both writes are refused because the licence server never grants a valid licence.
    assertRefusedByLicence("POST", "/groups", "{\"id\": \"g1\"}");
    assertRefusedByLicence("DELETE", "/apps/_system", null);
    // reads and the system resource are not guarded
    assertNotEquals(403, send("POST", "/system/gc", null).statusCode());
  }
}
