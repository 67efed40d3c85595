package com.ixsadex.apollo.solr.client;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks the Solr node that a request goes to, among the live nodes.
 */
public class SolrLoadBalancer {
    private final SolrLiveNodesCache nodesCache;
    private final NodeFilterSupport nodeFilterSupport;
    private volatile String endpoint;

    public SolrLoadBalancer(SolrLiveNodesCache nodesCache, NodeFilterSupport nodeFilterSupport) {
        this.nodesCache = nodesCache;
        this.nodeFilterSupport = nodeFilterSupport;
    }

    /**
     * @return the same node for as long as it stays live, or null if no node is live
     */
    public String getEndpoint() {
        List<String> liveNodes = nodesCache.getLiveNodes();
        String current = endpoint;
        if (current == null || !liveNodes.contains(current)) {
            current = pick(liveNodes);
            endpoint = current;
        }
        return current;
    }

    public String getRandomEndpoint() {
        return pick(nodesCache.getLiveNodes());
    }

    public String getEndpoint(String nodeFilter) {
        return pick(nodeFilterSupport.filterLiveNodes(nodesCache.getLiveNodes(), nodeFilter));
    }

    private static String pick(List<String> nodes) {
        return nodes.isEmpty() ? null : nodes.get(ThreadLocalRandom.current().nextInt(nodes.size()));
    }
}
