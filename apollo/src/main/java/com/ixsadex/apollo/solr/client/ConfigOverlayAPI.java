package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;

/**
 * Sets properties of a collection's config overlay through Solr's Config API (<code>/collection/config</code>).
 */
public class ConfigOverlayAPI extends BaseSolrAPI {

    public ConfigOverlayAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    /**
     * Turns Solr's field guessing (the <code>update.autoCreateFields</code> user property) on or off.
     */
    public void setAutoCreateFields(String collection, boolean autoCreateFields) throws SolrAPIException {
        doPostRequest("/" + collection + "/config", new MultivaluedHashMap<>(),
                Entity.json("{\"set-user-property\": {\"update.autoCreateFields\": \"" + autoCreateFields + "\"}}"));
    }
}
