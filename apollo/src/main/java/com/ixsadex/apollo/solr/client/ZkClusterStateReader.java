/*
 * Keeps an in-memory, deserialized copy of Solr's /clusterstate.json, updated by a listener on a
 * Curator NodeCache that watches that ZooKeeper node. The constructor registers the listener,
 * starts the cache with an initial build, then calls the listener once so that clusterState is set
 * before it returns. getClusterState reads the volatile field without locking, and close stops the
 * cache.
 */
package com.ixsadex.apollo.solr.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helper class to get realtime updates to clusterstate.json.
 *
 * Keeps in memory a locally cached representation of clusterstate.json
 * and registers a zookeeper watch for updates.
 *
 */
public class ZkClusterStateReader implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(ZkClusterStateReader.class);

    private static final String CLUSTER_STATE_FILE = "/clusterstate.json";

    /**
     * Our local cache of the CLUSTER_STATE_FILE data (clusterstate.json).
     */
    private final NodeCache cache;

    /**
     * holds the deserialized CLUSTER_STATE_FILE map
     */
    private volatile ZookeeperAPI.ClusterState clusterState;

    public ZkClusterStateReader(CuratorFramework curator) throws Exception {
        this.cache =  new NodeCache(curator, CLUSTER_STATE_FILE);
        NodeCacheListener listener = new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                LOG.debug("/clusterstate.json Zk node has changed, reloading cache");
                ChildData data = cache.getCurrentData();
                // A missing node or one with no data gives an empty collections map instead of
                // null.
                byte [] bytes = data != null ? data.getData() : null;

                ZookeeperAPI.ClusterState res = new ZookeeperAPI.ClusterState();
                if (bytes != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    res.collections = mapper.readValue(bytes, new TypeReference<Map<String, ZookeeperAPI.CollectionInfo>>(){});
                } else {
                    res.collections = new HashMap<>();
                }
                // The new state is built in full and then published by a single volatile write, so
                // readers see either the old state or the complete new one.
                clusterState = res;
            }
        };
        cache.getListenable().addListener(listener);
        // Passing true builds the initial data before start returns, so the direct nodeChanged
        // call below reads loaded data.
        cache.start(true);
        listener.nodeChanged(); // force load data first time
    }

    @Override
    public void close() throws IOException {
        cache.close();
    }

    public ZookeeperAPI.ClusterState getClusterState() {
        return clusterState;
    }
}
