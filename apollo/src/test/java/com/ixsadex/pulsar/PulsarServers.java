package com.ixsadex.pulsar;

import com.talrotix.stubs.servers.ProxyStandIn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The servers of the Pulsar examples and the connector app, on free loopback ports: Pulsar 2.7.4 standalone, in a JVM
 * of its own as the servers module's pulsar profile runs it (that profile's classpath, JVM options and
 * standalone.conf), and the proxy stand-in. Started by the first test class that uses them, stopped (and their data
 * removed) at the end of the run.
 */
public class PulsarServers implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
  /**
   * Resolved against the working directory, so the pom and conf are found only when tests run from
   * the module's own directory.
   */
  private static final Path SERVERS = Paths.get("..", "stubs", "servers").toAbsolutePath().normalize();
  private static Path dir;
  private static Process pulsar;
  private static ProxyStandIn proxy;
  /**
   * Set in startPulsar and 0 until then, so serviceUrl and adminUrl give usable addresses only
   * after beforeAll.
   */
  private static int brokerPort;
  private static int webPort;

  public static String serviceUrl() {
    return "pulsar://127.0.0.1:" + brokerPort;
  }

  public static String adminUrl() {
    return "http://127.0.0.1:" + webPort;
  }

  /**
   * Throws NullPointerException if called before beforeAll has created the proxy.
   */
  public static String proxyUrl() {
    return proxy.getUrl();
  }

  @Override
  public void beforeAll(ExtensionContext context) throws Exception {
    synchronized (PulsarServers.class) {
      // pulsar doubles as the started-once marker; later test classes using the extension skip the
      // whole block.
      if (pulsar == null) {
        dir = Files.createTempDirectory("pulsar-servers");
        proxy = new ProxyStandIn(freePort(), "some_user", "some_pw", dir.resolve("blobs"));
        // Stored in the root GLOBAL store, this is closed when the root context closes at the end
        // of the run, not after this class; it is stored before startPulsar, so a failed start is
        // still cleaned up.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(PulsarServers.class, this);
        startPulsar();
      }
    }
  }

  private static void startPulsar() throws Exception {
    Path classpath = dir.resolve("classpath.txt");
    // Writes the pulsar profile's resolved classpath to classpath.txt with output in mvn.log;
    // waitFor blocks until Maven exits, and a nonzero exit stops the start.
    Process mvn = new ProcessBuilder("mvn", "-B", "-q", "-f", SERVERS.resolve("pom.xml").toString(), "-Ppulsar",
        "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath", "-Dmdep.outputFile=" + classpath)
        .redirectErrorStream(true).redirectOutput(dir.resolve("mvn.log").toFile()).start();
    if (mvn.waitFor() != 0) {
      throw new IllegalStateException("No classpath for Pulsar, see " + dir.resolve("mvn.log"));
    }
    // One ZooKeeper address serves as both the metadata and the configuration store.
    String zk = "127.0.0.1:" + freePort();
    brokerPort = freePort();
    webPort = freePort();
    Map<String, String> ports = Map.of("zookeeperServers", zk, "configurationStoreServers", zk,
        "brokerServicePort", String.valueOf(brokerPort), "webServicePort", String.valueOf(webPort));
    Path conf = dir.resolve("standalone.conf");
    // Replaces the value of each key in ports and keeps other lines as they are: a line
    // brokerServicePort=6650 becomes brokerServicePort= followed by the chosen broker port. The
    // key is the text before the first '=', so "brokerServicePort = 6650" with spaces would not
    // match.
    Files.writeString(conf, Files.readAllLines(SERVERS.resolve("conf/standalone.conf")).stream()
        .map(line -> ports.containsKey(line.split("=")[0]) ? line.split("=")[0] + "=" + ports.get(line.split("=")[0]) : line)
        .collect(Collectors.joining("\n")));
    Path log = dir.resolve("pulsar.log");
    // Uses this JVM's java binary; ZooKeeper and BookKeeper data go under dir so close removes
    // them, and the BookKeeper port is chosen fresh too.
    pulsar = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-exports", "java.management/sun.management=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
        "-classpath", Files.readString(classpath).trim(), "org.apache.pulsar.PulsarStandaloneStarter",
        "--config", conf.toString(), "--zookeeper-dir", dir.resolve("zookeeper").toString(),
        "--bookkeeper-dir", dir.resolve("bookkeeper").toString(), "--bookkeeper-port", String.valueOf(freePort()),
        "--no-functions-worker", "--no-stream-storage")
        .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    // Kills the child JVM if the test JVM exits without close running.
    Runtime.getRuntime().addShutdownHook(new Thread(pulsar::destroyForcibly));
    // Gives up when the process has died or 2 minutes have passed, checking every 500 ms;
    // pulsar.log holds the standalone's output.
    long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
    while (!ready()) {
      if (!pulsar.isAlive() || System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("Pulsar standalone did not start, see " + log);
      }
      Thread.sleep(500);
    }
  }

  /** Ready once the standalone has made its default namespace */
  private static boolean ready() {
    try {
      // Any IOException, such as a refused connection before the web port opens, counts as not
      // ready, as does a 200 whose body lacks public/default.
      HttpURLConnection connection = (HttpURLConnection) new URL(adminUrl() + "/admin/v2/namespaces/public").openConnection();
      try {
        return connection.getResponseCode() == 200
            && new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("public/default");
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      return false;
    }
  }

  private static int freePort() throws IOException {
    // Port 0 lets the OS pick; the socket is closed before returning, so the port is free at that
    // moment but not reserved.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  @Override
  public void close() throws Exception {
    // The proxy stops first; Pulsar then gets 30 s after a normal destroy before it is killed
    // forcibly.
    proxy.close();
    if (pulsar != null) {
      pulsar.destroy();
      if (!pulsar.waitFor(30, TimeUnit.SECONDS)) {
        pulsar.destroyForcibly().waitFor();
      }
    }
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse order puts children before their parents, so each directory is already empty when
      // its turn comes; a failed delete is ignored.
      files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }
}
