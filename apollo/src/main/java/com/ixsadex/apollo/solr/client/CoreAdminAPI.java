package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Solr's Core Admin API (<code>/admin/cores</code>) of a node.
 */
public class CoreAdminAPI extends BaseSolrAPI {

    public CoreAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public CoreAdminAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    public CoreStatus getAllCoreStatus() throws SolrAPIException, IOException {
        return getAllCoreStatus(null);
    }

    /**
     * @param core the core to report on; null for all cores of the node
     */
    public CoreStatus getAllCoreStatus(String core) throws SolrAPIException, IOException {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("action", "STATUS");
        if (core != null) {
            params.putSingle("core", core);
        }
        return doGetRequest("/admin/cores", params, CoreStatus.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CoreStatus {
        /** core name to the error that kept it from loading */
        public Map<String, String> initFailures;
        /** core name to its status */
        public Map<String, Map<String, Object>> status;

        @Override
        public String toString() {
            return "CoreStatus [initFailures=" + initFailures + ", status=" + status + "]";
        }
    }
}
