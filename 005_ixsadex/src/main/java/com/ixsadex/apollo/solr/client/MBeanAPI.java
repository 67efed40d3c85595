package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Statistics of a core's components, read from its <code>/admin/mbeans</code> handler.
 */
public class MBeanAPI extends BaseSolrAPI {

    public MBeanAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public MBeanAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    /**
     * @return the query handlers of the core that are instances of <code>className</code>, by handler name
     */
    public Map<String, MBeanInfo> getQueryMBeansOfClass(String core, String className) throws SolrAPIException, IOException {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("cat", "QUERY");
        params.putSingle("stats", "true");
        MBeansResponse resp = doGetRequest("/" + core + "/admin/mbeans", params, MBeansResponse.class);
        Map<String, MBeanInfo> result = new LinkedHashMap<>();
        Map<String, MBeanInfo> query = resp.mbeans == null ? null : resp.mbeans.get("QUERY");
        if (query != null) {
            query.forEach((name, info) -> {
                if (className.equals(info.className)) {
                    result.put(name, info);
                }
            });
        }
        return result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MBeansResponse {
        @JsonProperty("solr-mbeans")
        public Map<String, Map<String, MBeanInfo>> mbeans;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MBeanInfo {
        @JsonProperty("class")
        public String className;
        public String description;
        public MBeanStats stats;
    }

    /**
     * Request count and mean time of a handler. Solr names these statistics after the handler's metrics
     * (<code>QUERY./select.requests</code>, <code>QUERY./select.requestTimes</code>), older versions plainly.
     */
    public static class MBeanStats {
        public long requests;
        public double avgTimePerRequest;

        @JsonAnySetter
        public void setStat(String name, Object value) {
            if ((name.equals("requests") || name.endsWith(".requests")) && value instanceof Number) {
                requests = ((Number) value).longValue();
            } else if (name.equals("avgTimePerRequest") && value instanceof Number) {
                avgTimePerRequest = ((Number) value).doubleValue();
            } else if (name.endsWith("requestTimes") && value instanceof Map && ((Map<?, ?>) value).get("mean_ms") instanceof Number) {
                avgTimePerRequest = ((Number) ((Map<?, ?>) value).get("mean_ms")).doubleValue();
            }
        }
    }
}
