/*
 * Reads a node's /admin/info/system reply into SystemInfo. The "lucene" object binds to Version,
 * and every other top-level property is kept in a map by the any-setter and written back by the
 * any-getter, so the rest of the reply is kept. Each constructor passes its target, a load
 * balancer or a fixed base URI, on to BaseSolrAPI.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;

/**
 * Solr's system information (<code>/admin/info/system</code>) of a node.
 */
public class InfoAPI extends BaseSolrAPI {

    public InfoAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public InfoAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    /**
     * Sends no parameters; the whole system reply is bound to SystemInfo.
     */
    public SystemInfo getSystemInfo() throws SolrAPIException, IOException {
        return doGetRequest("/admin/info/system", new MultivaluedHashMap<>(), SystemInfo.class);
    }

    /**
     * The versions, plus everything else Solr tells (mode, jvm, system, ...).
     */
    public static class SystemInfo {
        /**
         * The version strings come from the reply's "lucene" section, which holds both the Solr
         * and the Lucene spec and impl versions.
         */
        @JsonProperty("lucene")
        public Version version;
        /**
         * Keyed by top-level property name in reply order; "lucene" never lands here because the
         * version field claims it.
         */
        private final Map<String, Object> details = new LinkedHashMap<>();

        @JsonAnySetter
        public void setDetail(String name, Object value) {
            details.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getDetails() {
            return details;
        }
    }

    /**
     * Unknown version properties are ignored, so only the four strings below bind.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Version {
        @JsonProperty("solr-spec-version")
        public String solrSpecVersion;
        @JsonProperty("solr-impl-version")
        public String solrImplVersion;
        @JsonProperty("lucene-spec-version")
        public String luceneSpecVersion;
        @JsonProperty("lucene-impl-version")
        public String luceneImplVersion;
    }
}
