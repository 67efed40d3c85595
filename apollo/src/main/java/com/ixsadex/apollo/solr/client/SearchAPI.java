/*
 * Runs a query against one of a collection's request handlers and binds the JSON reply to
 * SearchResponse. A SearchRequest carries the collection, the q string, the handler path and any
 * extra parameters; doSearch merges these into the request parameters. Only the parts read here
 * are bound: the ping status, the result documents and the facet counts. FacetCountsCollection
 * turns a field's count map into an ordered list of FacetValue.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Queries a collection through one of its request handlers, e.g. <code>/collection/select</code>.
 */
public class SearchAPI extends BaseSolrAPI {

    public SearchAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public SearchAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    public SearchResponse doSearch(SearchRequest req) throws SolrAPIException, IOException {
        // Works on a copy, so the request's additionalParams map is left unchanged; q then
        // replaces any q placed in that map.
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>(req.additionalParams);
        params.putSingle("q", req.q);
        // For collection "products" and handler "select" the path is /products/select; PingAPI
        // uses the handler "admin/ping", which gives /products/admin/ping. The handler and
        // collection are also passed to doGetRequest as extra arguments.
        return doGetRequest("/" + req.collection + "/" + req.handler, params, SearchResponse.class, req.handler, req.collection);
    }

    public static class SearchRequest {
        public final String collection;
        public final String q;
        public final String handler;
        /**
         * The reference is final, but the map can be changed: callers add parameters to it before
         * calling doSearch.
         */
        public final MultivaluedMap<String, String> additionalParams = new MultivaluedHashMap<>();

        public SearchRequest(String collection, String q, String handler) {
            this.collection = collection;
            this.q = q;
            this.handler = handler;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchResponse {
        /** set by the ping handler */
        public String status;
        public Result response;
        /**
         * Null when the reply has no facet_counts.
         */
        @JsonProperty("facet_counts")
        public FacetCountsCollection facetCounts;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Result {
            public long numFound;
            public long start;
            public List<Map<String, Object>> docs;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class FacetCountsCollection {
            /** field name to its values and counts, in Solr's order (requests ask for json.nl=map) */
            @JsonProperty("facet_fields")
            public Map<String, Map<String, Long>> facetFields;

            /**
             * Returns an empty list, never null, when there are no facet fields or the field is
             * unknown; otherwise the values keep the map's iteration order.
             */
            public List<FacetValue> getFacetField(String field) {
                Map<String, Long> counts = facetFields == null ? null : facetFields.get(field);
                if (counts == null) {
                    return Collections.emptyList();
                }
                List<FacetValue> values = new ArrayList<>(counts.size());
                // For example, {"red":3,"blue":1} becomes [red 3, blue 1].
                counts.forEach((value, count) -> values.add(new FacetValue(value, count)));
                return values;
            }

            public static class FacetValue {
                public final String value;
                public final long count;

                public FacetValue(String value, long count) {
                    this.value = value;
                    this.count = count;
                }
            }
        }
    }
}
