// Launcher of the real servers the search service needs, run from Maven artifacts on loopback: a ZooKeeper server
// (ZooKeeper 3.6.3's), a SolrCloud node of Solr 8.11.4 (solr-test-framework's MiniSolrCloudCluster, in the chroot
// /solr of that ZooKeeper), the licence server's stand-in (LicenseServer) and the proxy's stand-in (ProxyStandIn).
// Settings (system properties, or a properties file named as the argument): zk.port (2181), solr.port (8983),
// license.port (8765), curator.namespace (the search service's namespace in ZooKeeper, "apollo"), proxy.port (8764),
// proxy.user / proxy.password (some_user / some_pw), blobs.dir (the proxy's blobs, <blobs.dir>/<type>/<id>; "blobs"
// in servers.dir when unset) and servers.dir (where the data goes; a temporary directory, removed at exit, when
// unset). Stops everything on Ctrl-C.
package com.talrotix.stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class ServersLauncher {

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties(System.getProperties());
    if (args.length > 0) {
      try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
        settings.load(in);
      }
    }
    int zkPort = Integer.parseInt(settings.getProperty("zk.port", "2181"));
    int solrPort = Integer.parseInt(settings.getProperty("solr.port", "8983"));
    int licensePort = Integer.parseInt(settings.getProperty("license.port", "8765"));
    String namespace = settings.getProperty("curator.namespace", "apollo");
    String dir = settings.getProperty("servers.dir");
    Path base = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("servers");

    System.setProperty("solr.log.dir", base.resolve("solr-logs").toString());
    Path zkDir = Files.createDirectories(base.resolve("zookeeper"));
    ZooKeeperServer zkServer = new ZooKeeperServer(zkDir.toFile(), zkDir.toFile(), 2000);
    ServerCnxnFactory zkConnections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 100);
    zkConnections.startup(zkServer);
    // the cluster only takes the ZooKeeper address from it; the server above is the one that runs
    ZkTestServer zk = new ZkTestServer(zkDir, zkPort) {
      @Override
      public String getZkHost() {
        return "127.0.0.1:" + zkPort;
      }
    };
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, base.resolve("solr"), MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
        JettyConfig.builder().setHost("127.0.0.1").setPort(solrPort).setContext("/solr").build(), zk);
    LicenseServer license = new LicenseServer(zk.getZkHost(), namespace, licensePort);
    ProxyStandIn proxy = new ProxyStandIn(Integer.parseInt(settings.getProperty("proxy.port", "8764")),
        settings.getProperty("proxy.user", "some_user"), settings.getProperty("proxy.password", "some_pw"),
        Paths.get(settings.getProperty("blobs.dir", base.resolve("blobs").toString())));

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        license.close();
        proxy.close();
        solr.shutdown();
        zkConnections.shutdown();
        zkServer.shutdown();
        if (dir == null) {
          delete(base);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      System.out.println("Servers stopped");
    }, "servers-shutdown"));

    System.out.println("ZooKeeper connect string (curator.zk.connect): " + zk.getZkHost());
    System.out.println("Solr ZooKeeper connect string (com.ixsadex.apollo.solr.zk.connect): " + zk.getZkAddress());
    System.out.println("Solr: " + solr.getJettySolrRunner(0).getBaseUrl());
    System.out.println("Licence server stand-in: " + license.getUrl() + " (registered under namespace " + namespace + ")");
    System.out.println("Proxy stand-in (proxy.url): " + proxy.getUrl());
    System.out.println("Data: " + base + ". Ctrl-C stops the servers.");
    Thread.currentThread().join();
  }

  private static void delete(Path dir) throws IOException {
    try (Stream<Path> paths = Files.walk(dir)) {
      paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }
}
