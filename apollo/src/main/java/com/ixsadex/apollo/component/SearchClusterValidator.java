/*
 * Checks that a SearchCluster can be reached and runs a new enough Solr, returning null on success
 * or a readable error message otherwise. Exceptions from the checks are caught, logged and turned
 * into that message. SolrCloud clusters are checked through ZooKeeper: the root node, then a
 * non-empty /live_nodes, then the server version and cluster state. Standalone clusters are
 * checked by version, then by a Core Admin status call. Before each check the cached HTTP client
 * and auth context for the cluster's id are reset, so the check uses the cluster's current
 * settings.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SearchClusterValidator {
  private static final Logger LOG = LoggerFactory.getLogger(SearchClusterValidator.class);

  private final ClientComponent clientComponent;
  private final MetricRegistry metricRegistry;
  private final AuthContextComponent authContextComponent;

  /**
   * These three parts form the minimum accepted version, 8.2.0, which is also the string shown in
   * the error message.
   */
  private static final int MIN_SOLR_VERSION_MAJOR = 8;
  private static final int MIN_SOLR_VERSION_MINOR = 2;
  private static final int MIN_SOLR_VERSION_TRIVIAL = 0;
  private static final String MIN_SOLR_VERSION_STR = MIN_SOLR_VERSION_MAJOR + "." + MIN_SOLR_VERSION_MINOR + "." + MIN_SOLR_VERSION_TRIVIAL;

  @Inject
  public SearchClusterValidator(ClientComponent clientComponent,
                                 MetricRegistry metricRegistry,
                                 AuthContextComponent authContextComponent) {
    this.clientComponent = clientComponent;
    this.metricRegistry = metricRegistry;
    this.authContextComponent = authContextComponent;
  }

  /**
   * Checks if the provided <code>sc</code> is valid.
   *
   * @param sc SearchCluster to verify
   * @return null on success, an error message otherwise explaining the problem
   */
  public String validate(SearchCluster sc) {
    // The basic field checks run before any client is built, so an empty connectString costs no
    // network call.
    if (sc == null) {
      return "cannot create a null SearchCluster";
    }
    if (sc.getConnectString() == null || sc.getConnectString().isEmpty()) {
      return "connectString cannot be null or blank";
    }

    if (sc.isCloud()) {
      SolrCloudClient solrClient = null;
      try {
        // The outer catch handles failures while building this client. The inner catches give more
        // specific messages for the ZooKeeper and version steps.
        solrClient = new SolrCloudClient(getZkConnectConfig(sc), getClientFromCache(sc), metricRegistry);
        try {
          CuratorFramework curator = solrClient.getCuratorFramework();
          // The ZooKeeper checks go from coarse to specific: any ZooKeeper at all, then a Solr
          // layout (/live_nodes), then at least one live node registered.
          Stat root = curator.checkExists().forPath("/");
          if (root == null) {
            return "connectString does not point to a valid ZooKeeper instance";
          }
          Stat liveNodes = curator.checkExists().forPath("/live_nodes");
          if (liveNodes == null) {
            return "connectString does not point to a valid Solr ZooKeeper instance - there's no /live_nodes znode";
          }
          List<String> nodes = curator.getChildren().forPath("/live_nodes");
          if (nodes == null || nodes.isEmpty()) {
            return "connectString does not point to a valid Solr ZooKeeper instance - there's no registered nodes under /live_nodes znode";
          }
        } catch (Exception e) {
          String res = "got exception checking Solr Zk address: " + e.getMessage();
          LOG.warn(res, e);
          return res;
        }
        try {
          String err = checkSolrVersion(solrClient);
          if (err != null) {
            return err;
          }
          // The cluster state is fetched only to prove it can be read. Its value is ignored, and
          // any exception becomes the returned message.
          solrClient.getClusterState();
        } catch (Exception e) {
          String res = "got exception checking Solr cluster state through Solr Zookeeper API: " + e.getMessage();
          LOG.warn(res, e);
          return res;
        }
      } catch (Exception e) {
        String errorStr = "Exception while creating SolrCloudClient: " + e.getMessage();
        LOG.warn(errorStr, e);
        return errorStr;
      } finally {
        if (solrClient != null) {
          // The client is closed on every return path, including the early error returns inside
          // the try blocks.
          IOUtils.closeQuietly(solrClient);
        }
      }
    } else { // Standalone
      StandaloneSolrClient solrClient = null;
      try {
        // calling through stand-alone legacy Solr API
        // args are base Solr URL, Jersey client, metricRegistry
        solrClient = new StandaloneSolrClient(sc.getConnectString(), getClientFromCache(sc), clientComponent.getMetricRegistry());
        // Check Solr version
        String err = checkSolrVersion(solrClient);
        if (err != null) {
          return err;
        }

        // The core status is only logged. Reaching this line without an exception is what counts
        // as success.
        LOG.info("Core Admin API response while validating SearchCluster: " + solrClient.getCoreAdminAPI().getAllCoreStatus().toString());
      } catch (Exception e) {
        String res = "could not call Core Admin API and parse response: " + e.getMessage();
        LOG.warn(res, e);
        return res;
      } finally {
        // Failures while closing are swallowed so they cannot replace the result already chosen.
        if (solrClient != null) try {solrClient.close();} catch (IOException e) {}
      }
    }
    // everything seems to be perfect ;)
    return null;
  }

  /**
   * Returns null when the server is at least 8.2.0. For example, a server reporting 7.7.3 fails
   * the check, and the message quotes its spec version next to 8.2.0. Any exception while asking
   * for the version becomes a "could not check" message instead.
   */
  private String checkSolrVersion(SolrClient solrClient) {
    try {
      if (solrClient.isServerVersionAtLeast(MIN_SOLR_VERSION_MAJOR, MIN_SOLR_VERSION_MINOR, MIN_SOLR_VERSION_TRIVIAL)) {
        return null;
      } else {
        return "provided Solr server has version '" + solrClient.getServerVersion().solrSpecVersion + "', whereas minimal supported version is '" + MIN_SOLR_VERSION_STR + "'";
      }
    } catch (Exception e) {
      String res = "could not check Solr version: " + e.getMessage();
      LOG.warn(res, e);
      return res;
    }
  }

  /**
   * Timeouts are set only when the cluster defines them, so null values leave the builder's own
   * defaults. The retry settings of 1000 ms and 3 retries are the same for every cluster.
   */
  public static SolrCloudClient.ZkConnectConfig getZkConnectConfig(SearchCluster sc) {
    SolrCloudClient.ZkConnectConfig.Builder zkb = new SolrCloudClient.ZkConnectConfig.Builder(sc.getConnectString());
    if (sc.getZkClientTimeout() != null) {
      zkb.clientTimeout(sc.getZkClientTimeout());
    }
    if (sc.getZkConnectTimeout() != null) {
      zkb.connectTimeout(sc.getZkConnectTimeout());
    }
    zkb.baseSleepMs(1000);
    zkb.maxRetries(3);
    return zkb.build();
  }

  /**
   * The cached client for this id is dropped before a new one is fetched, so edited connection
   * settings take effect. Auth is then reset and re-registered against that new client, so this
   * order must stay as it is.
   */
  private Client getClientFromCache(SearchCluster sc) {
    String searchClusterId = sc.getId();
    clientComponent.invalidateClient(searchClusterId);
    Client client = clientComponent.getOrCreateJerseyClient(searchClusterId);
    authContextComponent.invalidate(searchClusterId);
    authContextComponent.registerClient(sc, client);
    return client;
  }
}
