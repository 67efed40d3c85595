/*
 * Starts a ZooKeeper server inside the test on a temporary directory and a free port. It then
 * drives ZKImportExportCli.main with command-line flags and checks the resulting znodes through a
 * Curator client. The single test exports a small tree, deletes it, imports it back, and finally
 * applies an overwriting update from a dump that holds names only. The server is shut down in a
 * finally block even when an assertion fails.
 */
package com.ixsadex.apollo.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The export writes a file of the znodes and the import loads it back, against a ZooKeeper server of its own. */
class ZKImportExportCliTest {

  @Test
  void exportsAndImportsZnodes(@TempDir Path dir) throws Exception {
    // The temporary directory serves as both the snapshot and the log directory; the tick time is
    // 2000 ms.
    ZooKeeperServer server = new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000);
    // Port 0 lets the OS choose a free port, which getLocalPort reads back; at most 10 client
    // connections are allowed.
    ServerCnxnFactory connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    connections.startup(server);
    String zkHost = "127.0.0.1:" + connections.getLocalPort();
    // RetryOneTime(100) retries a failed operation once, after 100 ms.
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zkHost, new RetryOneTime(100))) {
      curator.start();
      // /export-test and /export-test/a are created as empty parents; setData then gives a its
      // value.
      curator.create().creatingParentsIfNeeded().forPath("/export-test/a/b", bytes("value of b"));
      curator.setData().forPath("/export-test/a", bytes("value of a"));

      File dump = dir.resolve("dump.json").toFile();
      ZKImportExportCli.main(new String[] {"-z", zkHost, "-c", "export", "-p", "/export-test", "-f", dump.getPath()});
      String json = Files.readString(dump.toPath());
      // Checks only that the path appears in the dump, and prints the whole JSON if it does not.
      assertTrue(json.contains("\"/export-test/a/b\""), json);

      // Removes the whole tree so the import has to recreate every znode from the file.
      curator.delete().deletingChildrenIfNeeded().forPath("/export-test");
      assertNull(curator.checkExists().forPath("/export-test"));
      ZKImportExportCli.main(new String[] {"-z", zkHost, "-c", "import", "-f", dump.getPath()});
      assertEquals("value of a", new String(curator.getData().forPath("/export-test/a"), StandardCharsets.UTF_8));
      assertEquals("value of b", new String(curator.getData().forPath("/export-test/a/b"), StandardCharsets.UTF_8));

      // a dump without values (encoding 'none') keeps the data of the znodes that exist on an overwriting update
      File names = dir.resolve("names.json").toFile();
      ZKImportExportCli.main(new String[] {"-z", zkHost, "-c", "export", "-p", "/export-test", "-e", "none", "-f", names.getPath()});
      ZKImportExportCli.main(new String[] {"-z", zkHost, "-c", "update", "-o", "-f", names.getPath()});
      // /export-test was created empty, so zero length shows the names-only update did not put
      // data into it.
      assertEquals(0, curator.getData().forPath("/export-test").length);
      assertEquals("value of a", new String(curator.getData().forPath("/export-test/a"), StandardCharsets.UTF_8));
    } finally {
      // The connection factory stops first so no client is served while the server shuts down.
      connections.shutdown();
      server.shutdown();
    }
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
