/*
 * Checks that the config-set uploader finds exactly one bundled config set and uploads it to
 * ZooKeeper for the version reported by a live single-node SolrCloud. Solr must then be able to
 * create a working collection from the uploaded set. The cluster and the JAX-RS client are shut
 * down in the finally block. The curator client is closed earlier by the try-with-resources block.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.codahale.metrics.MetricRegistry;

import java.nio.file.Path;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The uploader lists the bundled config sets and uploads the one for the Solr it talks to; Solr makes a collection of it. */
class ConfigSetUploaderTest {

  @Test
  void listsAndUploadsConfigSets(@TempDir Path dir) throws Exception {
    // main is called with no arguments.
    ConfigSetUploader.main(new String[0]);
    // listAllConfigs is expected to return exactly one entry, shown here in its list string form.
    assertEquals("[4.4.0]", ConfigSetUploader.listAllConfigs().toString());

    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, dir,
        JettyConfig.builder().setHost("127.0.0.1").setContext("/solr").build());
    Client client = ClientBuilder.newClient();
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(solr.getZkServer().getZkAddress(), new RetryOneTime(100))) {
      curator.start();
      // InfoAPI talks to the Jetty node directly by its base URL, which is how the uploader learns
      // which Solr it is facing.
      InfoAPI info = new InfoAPI(client, new MetricRegistry(), solr.getJettySolrRunner(0).getBaseUrl().toString());
      // The returned value is the config set name, here the same as the requested collection.
      assertEquals("uploaded", new ConfigSetUploader(curator, info).uploadConfigsForCollection("uploaded"));

      // The collection takes its config from the set just uploaded under the same name. Creating
      // it would fail if the upload had not reached ZooKeeper.
      CollectionAdminRequest.createCollection("uploaded", "uploaded", 1, 1).process(solr.getSolrClient());
      // The cluster waits for one shard with one active replica before querying.
      solr.waitForActiveCollection("uploaded", 1, 1);
      // A new collection holds no documents, so a match-all query finds 0.
      assertEquals(0, solr.getSolrClient().query("uploaded", new SolrQuery("*:*")).getResults().getNumFound());
    } finally {
      client.close();
      solr.shutdown();
    }
  }
}
