/*
 * Wraps SolrCloud's Collections API. Every method builds its parameters through params, which sets
 * the action and asks for a JSON reply, then calls the inherited doGetRequest on
 * /admin/collections and binds the reply to one of the small private response classes.
 * createCollection can start CREATE as an async request and then poll REQUESTSTATUS through
 * waitForAsyncRequest until the request completes, fails or times out; the stored status is
 * deleted on success. reloadCollection can block on the PingAPI given at construction until the
 * collection answers. Null parts of LIST and CLUSTERSTATUS replies are replaced by empty
 * collections, so callers need no null checks.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixsadex.apollo.solr.client.models.SolrError;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * SolrCloud's Collections API (<code>/admin/collections</code>).
 */
public class CollectionsAPI extends BaseSolrAPI {
    private static final String PATH = "/admin/collections";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); the long literal keeps the product in
     * long arithmetic.
     */
    private static final long ASYNC_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Used only by reloadCollection, to wait for the reloaded collection to answer a ping.
     */
    private final PingAPI pingAPI;

    public CollectionsAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer, PingAPI pingAPI) {
        super(client, metricRegistry, loadBalancer);
        this.pingAPI = pingAPI;
    }

    public Collection<String> listCollections() throws SolrAPIException, IOException {
        // A reply without a collections array leaves the field null, which is why the empty-list
        // fallback below exists; a non-null list is returned as bound, with no copy.
        List<String> collections = doGetRequest(PATH, params("LIST"), ListResponse.class).collections;
        return collections == null ? Collections.emptyList() : collections;
    }

    public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
        return getClusterState(null);
    }

    /**
     * @param collection the collection to report on; null for all collections
     */
    public ZookeeperAPI.ClusterState getClusterState(String collection) throws SolrAPIException, IOException {
        // Without a collection parameter, CLUSTERSTATUS reports on every collection.
        MultivaluedMap<String, String> params = params("CLUSTERSTATUS");
        if (collection != null) {
            params.putSingle("collection", collection);
        }
        ZookeeperAPI.ClusterState state = doGetRequest(PATH, params, ClusterStatusResponse.class).cluster;
        // The missing cluster object and the missing collections map are both filled in, so
        // callers can iterate state.collections directly.
        if (state == null) {
            state = new ZookeeperAPI.ClusterState();
        }
        if (state.collections == null) {
            state.collections = Collections.emptyMap();
        }
        return state;
    }

    /**
     * Creates the collection. An additional property <code>async=true</code> runs the creation as an asynchronous
     * Solr request and waits for it to finish.
     */
    public void createCollection(CreateCollectionCmd cmd) throws SolrAPIException, IOException, InterruptedException {
        // The name is always set, while numShards, replicationFactor and collectionConfigName
        // become parameters only when they are non-null.
        MultivaluedMap<String, String> params = params("CREATE");
        params.putSingle("name", cmd.name);
        if (cmd.numShards != null) {
            params.putSingle("numShards", cmd.numShards.toString());
        }
        if (cmd.replicationFactor != null) {
            params.putSingle("replicationFactor", cmd.replicationFactor.toString());
        }
        if (cmd.collectionConfigName != null) {
            params.putSingle("collection.configName", cmd.collectionConfigName);
        }
        String asyncId = null;
        // Additional properties are applied in their insertion order, and entries with null values
        // or the configTemplate key are never sent. putSingle replaces any earlier value, so an
        // additional property such as numShards=4 overwrites the numShards field set above.
        for (Map.Entry<String, Object> e : cmd.getAdditionalProperties().entrySet()) {
            if (e.getValue() == null || "configTemplate".equals(e.getKey())) {
                continue;
            }
            // Only the Boolean true turns on async; the string "true" or false is forwarded as a
            // plain parameter. For a collection "logs" the request id becomes "logs-" followed by
            // a random UUID, so each call gets its own id.
            if ("async".equals(e.getKey()) && Boolean.TRUE.equals(e.getValue())) {
                asyncId = cmd.name + "-" + UUID.randomUUID();
                params.putSingle("async", asyncId);
            } else {
                params.putSingle(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        doGetRequest(PATH, params);
        // With async, this method returns or throws only after REQUESTSTATUS reports an outcome.
        if (asyncId != null) {
            waitForAsyncRequest(asyncId);
        }
    }

    /**
     * Polls REQUESTSTATUS once a second. On "completed" it sends DELETESTATUS for the id and
     * returns. On "failed" or "notfound", or once the deadline has passed, it throws a
     * SolrAPIException with code 500. Any other state keeps the loop polling.
     */
    private void waitForAsyncRequest(String requestId) throws SolrAPIException, IOException, InterruptedException {
        MultivaluedMap<String, String> params = params("REQUESTSTATUS");
        params.putSingle("requestid", requestId);
        long deadline = System.currentTimeMillis() + ASYNC_TIMEOUT_MS;
        while (true) {
            // Each poll sends its own copy of params, so the map built above stays as it was,
            // whatever the request does with the map it is given.
            RequestStatusResponse.Status status = doGetRequest(PATH, new MultivaluedHashMap<>(params), RequestStatusResponse.class).status;
            String state = status == null ? null : status.state;
            if ("completed".equals(state)) {
                MultivaluedMap<String, String> delete = params("DELETESTATUS");
                delete.putSingle("requestid", requestId);
                doGetRequest(PATH, delete);
                return;
            }
            // The deadline is checked after the completed check, so a request that completes on
            // the last poll still succeeds. The wait can run past ASYNC_TIMEOUT_MS by up to one
            // sleep plus one request.
            if ("failed".equals(state) || "notfound".equals(state) || System.currentTimeMillis() > deadline) {
                SolrError error = new SolrError();
                error.code = 500;
                // A missing status prints as "null". Otherwise the message shows the state and
                // Solr's msg, and either of them can print as null.
                error.msg = "Async Solr request " + requestId + " did not complete: " + (status == null ? null : state + " " + status.msg);
                throw new SolrAPIException(error);
            }
            Thread.sleep(1000);
        }
    }

    /**
     * @param waitForPing whether to wait until the reloaded collection answers a ping
     */
    public void reloadCollection(String collection, boolean waitForPing) throws SolrAPIException, IOException, InterruptedException {
        MultivaluedMap<String, String> params = params("RELOAD");
        params.putSingle("name", collection);
        doGetRequest(PATH, params);
        if (waitForPing) {
            // Pings every 500 ms for up to 60 s; if no ping succeeds in that time, waitForOkPing
            // throws an IOException.
            pingAPI.waitForOkPing(collection, 60, 500);
        }
    }

    public void deleteCollection(String collection) throws SolrAPIException {
        MultivaluedMap<String, String> params = params("DELETE");
        params.putSingle("name", collection);
        doGetRequest(PATH, params);
    }

    /**
     * Every request of this class starts here. The action selects the Collections API command, and
     * wt=json asks for the JSON that the response classes below bind to.
     */
    private static MultivaluedMap<String, String> params(String action) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("action", action);
        params.putSingle("wt", "json");
        return params;
    }

    /**
     * Unknown properties are ignored, so only the collections array is bound.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ListResponse {
        public List<String> collections;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ClusterStatusResponse {
        public ZookeeperAPI.ClusterState cluster;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class RequestStatusResponse {
        /**
         * Holds the state and msg of a REQUESTSTATUS reply; waitForAsyncRequest compares state
         * against completed, failed and notfound.
         */
        public Status status;

        @JsonIgnoreProperties(ignoreUnknown = true)
        private static class Status {
            public String state;
            public String msg;
        }
    }

    /**
     * Parameters of a new collection (a Collection's <code>solrParams</code>); additional properties are passed to
     * Solr's CREATE action as they are.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CreateCollectionCmd {
        public String name;
        public Integer numShards;
        public Integer replicationFactor;
        public String collectionConfigName;
        /**
         * Collects every JSON property that matches no named field, through the any-setter.
         * createCollection forwards these as CREATE parameters, and LinkedHashMap keeps their
         * insertion order.
         */
        private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

        public CreateCollectionCmd() {
        }

        /**
         * The int arguments are boxed, so this constructor always sets numShards and
         * replicationFactor; the no-argument constructor leaves them null, and then they are not
         * sent.
         */
        public CreateCollectionCmd(String name, int numShards, int replicationFactor) {
            this.name = name;
            this.numShards = numShards;
            this.replicationFactor = replicationFactor;
        }

        /**
         * Copies every field; the additional properties map gets the same entries, and its values
         * are shared with the source rather than copied.
         */
        public CreateCollectionCmd(CreateCollectionCmd other) {
            this.name = other.name;
            this.numShards = other.numShards;
            this.replicationFactor = other.replicationFactor;
            this.collectionConfigName = other.collectionConfigName;
            this.additionalProperties.putAll(other.additionalProperties);
        }

        /**
         * Writes the additional properties back as top-level JSON fields next to the named ones;
         * the class-level NON_NULL leaves out named fields that are null.
         */
        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }

        /**
         * Receives each property that matches no named field during deserialization; a repeated
         * name keeps the last value.
         */
        @JsonAnySetter
        public void addAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @Override
        public String toString() {
            return "CreateCollectionCmd [name=" + name + ", numShards=" + numShards + ", replicationFactor=" + replicationFactor +
                    ", collectionConfigName=" + collectionConfigName + ", additionalProperties=" + additionalProperties + "]";
        }
    }
}
