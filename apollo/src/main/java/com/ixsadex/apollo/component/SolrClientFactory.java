/*
 * Hands out Solr clients by search cluster name or by collection; Guice binds it to
 * SearchClusterComponent unless another binding is given.
 */
package com.ixsadex.apollo.component;

import com.google.inject.ImplementedBy;
import com.ixsadex.apollo.solr.client.SolrClient;

@ImplementedBy(SearchClusterComponent.class)
public interface SolrClientFactory {
    SolrClient getSolrClientForSearchCluster(String name);

    SolrClient getSolrClientForCollection(String collection);

    org.apache.solr.client.solrj.SolrClient getSolrServer(String collection);

    BufferingSolrServer getBufferingSolrServer(String collection);

    /**
     * queueSize and flushInterval set the buffering limits per call.
     */
    BufferingSolrServer getBufferingSolrServer(String collection, int queueSize, long flushInterval);

    int getCommitWithin(String collection);
}
