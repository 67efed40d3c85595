package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import javax.ws.rs.client.Client;

/**
 * Access to a collection's Luke handler (<code>/admin/luke</code>) through the requests of {@link BaseSolrAPI}.
 */
public class LukeAPI extends BaseSolrAPI {

    public LukeAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }
}
