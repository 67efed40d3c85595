/*
 * Client of a single Solr server at a fixed base URI. The constructor builds every per-API object
 * once, and they all share the Jersey client, the metric registry and that base URI; the getters
 * return these same instances. Collections are the server's cores, read through the Core Admin
 * STATUS call. close releases nothing.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.client.Client;

/**
 * Client of a standalone (non-SolrCloud) Solr server, whose cores stand for the collections.
 */
public class StandaloneSolrClient extends SolrClient {
    private final String baseUri;
    private final CoreAdminAPI coreAdminAPI;
    private final InfoAPI infoAPI;
    private final SearchAPI searchAPI;
    private final PingAPI pingAPI;
    private final SchemaAPI schemaAPI;
    private final MBeanAPI mbeanAPI;

    public StandaloneSolrClient(String baseUri, Client client, MetricRegistry metricRegistry) {
        super(client, metricRegistry);
        this.baseUri = baseUri;
        // Every API below targets the same baseUri, with no load balancer.
        this.coreAdminAPI = new CoreAdminAPI(client, metricRegistry, baseUri);
        this.infoAPI = new InfoAPI(client, metricRegistry, baseUri);
        this.searchAPI = new SearchAPI(client, metricRegistry, baseUri);
        // Pings go through searchAPI, so they reach the same server.
        this.pingAPI = new PingAPI(searchAPI);
        this.schemaAPI = new BulkRestSchemaAPI(client, metricRegistry, baseUri);
        this.mbeanAPI = new MBeanAPI(client, metricRegistry, baseUri);
    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public Collection<String> listCollections() throws Exception {
        // A STATUS call over all cores; the core names stand in as collection names. A missing
        // status map gives an empty set, and otherwise the reply map's own key set is returned.
        Map<String, Map<String, Object>> cores = coreAdminAPI.getAllCoreStatus().status;
        return cores == null ? Collections.emptySet() : cores.keySet();
    }

    @Override
    public String getBaseUri(boolean lb) {
        // There is only one server, so lb has no effect and the same URI is returned.
        return baseUri;
    }

    @Override
    public CoreAdminAPI getCoreAdminAPI() {
        return coreAdminAPI;
    }

    @Override
    public InfoAPI getInfoAPI() {
        return infoAPI;
    }

    @Override
    public PingAPI getPingAPI() {
        return pingAPI;
    }

    @Override
    public SchemaAPI getSchemaAPI() {
        return schemaAPI;
    }

    @Override
    public SearchAPI getSearchAPI() {
        return searchAPI;
    }

    @Override
    public MBeanAPI getMBeanAPI() {
        return mbeanAPI;
    }

    @Override
    public void close() throws IOException {
        // the Jersey client belongs to the caller's cache, nothing else is held
    }
}
