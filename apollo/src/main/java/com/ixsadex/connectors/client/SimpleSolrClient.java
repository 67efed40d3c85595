/*
 * Declares the map-based Solr operations that DefaultSimpleSolrClient implements: paged and
 * graph-filtered queries that hand documents to a consumer, lookups by id, counts, and writes,
 * deletes and commits against a named collection.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.helpers.FusionSolrUpdateRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A simple API around SolrJ that uses Map&lt;String,Object&gt; for documents rather than Solr's SolrDocument and
 * SolrInputDocument types.
 */
public interface SimpleSolrClient {

    void postRequest(String collection, List<Map<String, Object>> documents);

    /**
     * Passes to the consumer each document reached by a graph traversal from the document with the
     * given id, following the from and to fields up to maxDepthLimit.
     */
    void getAccessControlByQuery(String collectionName,
          String from,
          String to,
          boolean returnRoot,
          int maxDepthLimit,
          String id,
          Consumer<Map<String, Object>> consumer);

    void doPageableQuery(String collection, String query, String fq, Consumer<Map<String, Object>> consumer);

    /**
     * Delivers results one page at a time, where doPageableQuery hands over single documents.
     */
    void doPageableQueryList(String collectionName, String query, String fq, Consumer<List<Map<String, Object>>> consumer);

    List<Map<String, Object>> getDocumentsByIds(String collection, List<String> ids);

    Map<String, Object> getDocumentById(String collection, String id);

    long getCount(String collection, String query);

    long getCount(String collection, String query, String fq);

    boolean update(String collection, FusionSolrUpdateRequest update);

    boolean delete(String collection, Collection<String> ids);

    boolean deleteAll(String collection);

    boolean deleteByQuery(String collection, String query);

    boolean commit(String collection);

    void update(String collection, List<Map<String, Object>> documents);
}
