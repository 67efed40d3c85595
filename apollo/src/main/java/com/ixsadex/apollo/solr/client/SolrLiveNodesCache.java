/*
 * Keeps a Curator PathChildrenCache of the /live_nodes children. The cache starts in the
 * constructor and is updated by ZooKeeper watches until close stops it. getLiveNodes turns each
 * current child name into a node base URL, using Solr's Utils and the configured URL scheme.
 */
package com.ixsadex.apollo.solr.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.ZKPaths;
import org.apache.solr.common.util.Utils;

/**
 * Keeps the base URLs of the live Solr nodes, watching the <code>/live_nodes</code> znode of SolrCloud.
 */
public class SolrLiveNodesCache implements Closeable {
    private static final String LIVE_NODES_ZKNODE = "/live_nodes";

    private final PathChildrenCache cache;
    private final String urlScheme;

    public SolrLiveNodesCache(CuratorFramework curator, String urlScheme) throws Exception {
        this.urlScheme = urlScheme;
        // false: only child paths are cached, not their data, because the node names alone give
        // the URLs.
        this.cache = new PathChildrenCache(curator, LIVE_NODES_ZKNODE, false);
        // BUILD_INITIAL_CACHE loads the children before the constructor returns, so the first
        // getLiveNodes call already sees the nodes.
        this.cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    }

    /**
     * @return base URLs of the live nodes, e.g. <code>http://host:8983/solr</code>
     */
    public List<String> getLiveNodes() {
        return cache.getCurrentData().stream()
                .map(data -> Utils.getBaseUrlForNodeName(ZKPaths.getNodeFromPath(data.getPath()), urlScheme))
                .collect(Collectors.toList());
    }

    @Override
    public void close() throws IOException {
        cache.close();
    }
}
