/*
 * Reads a core's query-handler statistics from /admin/mbeans and keeps the handlers whose class
 * name equals the one asked for. The solr-mbeans reply binds to nested maps of category, then
 * handler name, then MBeanInfo. MBeanStats takes the statistics through an any-setter and supports
 * two naming schemes: plain names such as requests and avgTimePerRequest, and metric names ending
 * in .requests or .totalTime. In the second scheme it derives the mean from the total time and the
 * request count.
 */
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
        // cat=QUERY limits the reply to query components, and stats=true asks for their
        // statistics, which bind to MBeanStats.
        params.putSingle("cat", "QUERY");
        params.putSingle("stats", "true");
        MBeansResponse resp = doGetRequest("/" + core + "/admin/mbeans", params, MBeansResponse.class);
        Map<String, MBeanInfo> result = new LinkedHashMap<>();
        // A missing solr-mbeans map or a missing QUERY category gives an empty map rather than
        // null.
        Map<String, MBeanInfo> query = resp.mbeans == null ? null : resp.mbeans.get("QUERY");
        if (query != null) {
            query.forEach((name, info) -> {
                // The class names must match exactly; className must be non-null, and handlers
                // without a class never match.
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
     * Request count and mean time (ms) of a handler. Solr names these statistics after the handler's metrics
     * (<code>QUERY./select.requests</code>, <code>QUERY./select.totalTime</code> in nanoseconds), older versions plainly.
     */
    public static class MBeanStats {
        public long requests;
        public double avgTimePerRequest;
        /**
         * -1 means no totalTime has arrived yet, so the mean is derived only after a totalTime
         * value has been seen.
         */
        private double totalTimeMs = -1;

        @JsonAnySetter
        public void setStat(String name, Object value) {
            // Non-numeric values and the .local. and .distrib. variants are skipped, so only the
            // overall counters are read.
            if (!(value instanceof Number) || name.contains(".local.") || name.contains(".distrib.")) {
                return;
            }
            double v = ((Number) value).doubleValue();
            if (name.equals("requests") || name.endsWith(".requests")) {
                requests = (long) v;
            } else if (name.equals("avgTimePerRequest")) {
                avgTimePerRequest = v;
            } else if (name.endsWith(".totalTime")) {
                // Converts nanoseconds to milliseconds, e.g. 2500000000 ns becomes 2500 ms.
                totalTimeMs = v / 1_000_000;
            } else {
                // Statistics outside the recognized names return here, so they never trigger the
                // recalculation below.
                return;
            }
            // The mean is recalculated after each recognized statistic, so the order of arrival
            // does not matter. With requests=50 and a total of 2500 ms, the mean is 2500 / 50 = 50
            // ms, and this overwrites any plain avgTimePerRequest. With zero requests, the given
            // value or 0 stays, and no division happens.
            if (totalTimeMs >= 0 && requests > 0) {
                avgTimePerRequest = totalTimeMs / requests;
            }
        }
    }
}
