package com.ixsadex.apollo.solr.client;

import java.util.List;

/**
 * Narrows the live Solr nodes to those that match a node filter (the <code>lw.nodeFilter</code> request parameter).
 */
public interface NodeFilterSupport {
    List<String> filterLiveNodes(List<String> liveNodes, String nodeFilter);
}
