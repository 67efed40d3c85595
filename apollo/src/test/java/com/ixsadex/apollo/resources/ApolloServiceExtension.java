/*
 * Brings up ZooKeeper, a one-node SolrCloud, a licence server and the REST service once per test
 * run, then hands their addresses to the tests. beforeAll creates a single Servers, stores it in
 * the root extension store, and then starts it. start writes a properties file that points the
 * service at those servers and runs ApolloServer's main on a daemon thread. It then polls the
 * service until the expected resources are listed and a guarded request is refused. Closing the
 * stored Servers at the end of the run shuts everything down in reverse order and deletes the
 * temporary directory.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.service.ApolloServer;
import com.talrotix.stubs.servers.LicenseServer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts, once for all the test classes of a run, the servers the REST service needs the way stubs/servers'
 * ServersLauncher does (ZooKeeper, a one-node SolrCloud in its chroot /solr, the licence server's stand-in that always
 * refuses) and the service through ApolloServer's main, all on free loopback ports; Pulsar is not run (its addresses
 * are free ports). Everything is stopped when the run ends.
 */
public class ApolloServiceExtension implements BeforeAllCallback {
  /**
   * One HTTP client is shared by all requests, with a 5-second connect timeout.
   */
  static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
  /**
   * Set once under the class lock and never reset, so every test class of a run gets the same
   * servers.
   */
  private static Servers servers;

  @Override
  public void beforeAll(ExtensionContext context) throws Exception {
    // The lock and null check make sure the servers start only once, even when several test
    // classes begin at the same time.
    synchronized (ApolloServiceExtension.class) {
      if (servers == null) {
        servers = new Servers();
        // The root store closes a CloseableResource when the whole run ends, which is what
        // triggers close below. It is stored before start, so close still runs if start throws.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(Servers.class, servers);
        servers.start();
      }
    }
  }

  static Servers servers() {
    return servers;
  }

  /**
   * Paths are relative to the service's /v1 base URL, so this only works after start has set url.
   * A null body sends no content, but the JSON content type is sent anyway.
   */
  static HttpResponse<String> send(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(servers.url + path)).timeout(Duration.ofSeconds(30))
        .header("Content-Type", "application/json");
    return HTTP.send(request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  static class Servers implements ExtensionContext.Store.CloseableResource {
    /**
     * The field initializers run before the constructor body. Because createTempDirectory and
     * freePort throw IOException, the empty constructor has to declare it.
     */
    final Path base = Files.createTempDirectory("apollo-test");
    final int zkPort = freePort();
    final int appPort = freePort();
    final int licensePort = freePort();
    String zkHost;
    String url;
    private ZooKeeperServer zkServer;
    private ServerCnxnFactory zkConnections;
    private MiniSolrCloudCluster solr;
    private LicenseServer license;

    Servers() throws IOException {
    }

    void start() throws Exception {
      // Solr's log directory is placed under the temporary base so it is removed with everything
      // else.
      System.setProperty("solr.log.dir", base.resolve("solr-logs").toString());
      Path zkDir = Files.createDirectories(base.resolve("zookeeper"));
      // ZooKeeper runs in-process, with its snapshot and log data in the same directory and a tick
      // time of 2000 ms.
      zkServer = new ZooKeeperServer(zkDir.toFile(), zkDir.toFile(), 2000);
      zkConnections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 100);
      zkConnections.startup(zkServer);
      zkHost = "127.0.0.1:" + zkPort;
      // The cluster is handed the ZooKeeper already listening on zkPort by overriding getZkHost,
      // so the service, the licence server and Solr all share one ensemble.
      ZkTestServer zk = new ZkTestServer(zkDir, zkPort) {
        @Override
        public String getZkHost() {
          return zkHost;
        }
      };
      solr = new MiniSolrCloudCluster(1, base.resolve("solr"), MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
          JettyConfig.builder().setHost("127.0.0.1").setPort(freePort()).setContext("/solr").build(), zk);
      // The licence server is registered in the same ZooKeeper under "apollo", the namespace the
      // service's curator settings use below.
      license = new LicenseServer(zkHost, "apollo", licensePort);

      Properties settings = new Properties();
      settings.setProperty("curator.zk.connect", zkHost);
      settings.setProperty("curator.namespace", "apollo");
      settings.setProperty("com.ixsadex.apollo.app.hostname", "127.0.0.1");
      settings.setProperty("com.ixsadex.apollo.app.bindAddress", "127.0.0.1");
      settings.setProperty("com.ixsadex.apollo.app.port", String.valueOf(appPort));
      // Solr lives under the /solr chroot of the shared ZooKeeper, so the service is given that
      // path.
      settings.setProperty("com.ixsadex.apollo.solr.zk.connect", zkHost + "/solr");
      // Nothing listens on these freshly found Pulsar ports.
      settings.setProperty("pulsar.service-url", "pulsar://127.0.0.1:" + freePort());
      settings.setProperty("pulsar.admin-url", "http://127.0.0.1:" + freePort());
      // A short Pulsar operation timeout keeps calls to those empty ports from waiting long.
      settings.setProperty("pulsar.operation-timeout", "1");
      Path file = Files.createDirectories(base.resolve("conf")).resolve("apollo.properties");
      try (Writer out = Files.newBufferedWriter(file)) {
        settings.store(out, "REST service under test");
      }
      // main runs on its own thread because it serves requests and would block start. An exception
      // it throws ends that thread.
      Thread service = new Thread(() -> {
        try {
          ApolloServer.main(new String[]{file.toString()});
        } catch (Exception e) {
          throw new IllegalStateException("The REST service failed", e);
        }
      }, "apollo-server");
      // As a daemon thread it does not keep the JVM alive once the run has finished.
      service.setDaemon(true);
      service.start();

      // up once the resources of BaseService are registered in service discovery and the licence is read
      url = "http://127.0.0.1:" + appPort + "/v1";
      // The loop polls every 500 ms. It gives up with an error once the thread running main has
      // ended or 180 seconds have passed.
      long deadline = System.currentTimeMillis() + 180_000;
      while (!ready()) {
        if (!service.isAlive() || System.currentTimeMillis() > deadline) {
          throw new IllegalStateException("The REST service did not start, or did not read the licence");
        }
        Thread.sleep(500);
      }
    }

    // Until LicenseComponent's watcher has read the licence node (its @WhenReady step waits for the licence server's
    // client), the server capability counts as licensed and guarded requests pass; an OPTIONS request changes nothing.
    private boolean ready() {
      // Any connection error or unexpected body counts as not ready, so polling simply goes on.
      try {
        HttpResponse<String> services = send("GET", "/introspect", null);
        return services.statusCode() == 200
            && Stream.of("configurations", "history", "introspect", "nodes", "registration", "searchCluster", "solrAdmin",
                         "solr", "system", "groups", "apps").allMatch(name -> services.body().contains("\"" + name + "\""))
            && send("OPTIONS", "/groups", null).statusCode() == 403;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public void close() throws Throwable {
      // what the service's shutdown hook does: stops Jetty, the components and their clients
      Method closeAll = CloseableRegistry.class.getDeclaredMethod("closeAll");
      closeAll.setAccessible(true);
      closeAll.invoke(null);
      // The remaining servers stop after the service and in the reverse order of their start,
      // ending with ZooKeeper, which the others use.
      license.close();
      solr.shutdown();
      zkConnections.shutdown();
      zkServer.shutdown();
      try (Stream<Path> paths = Files.walk(base)) {
        // Reverse path order puts every file before the directory that holds it, so each directory
        // is already empty when it is deleted. For example, base/zookeeper/x is deleted before
        // base/zookeeper.
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  private static int freePort() throws IOException {
    // Binding to port 0 on loopback lets the system pick a free port. The socket is closed at
    // once, and only the number is kept.
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }
}
