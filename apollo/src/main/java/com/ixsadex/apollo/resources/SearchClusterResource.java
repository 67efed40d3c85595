/*
 * Serves REST endpoints that create, read, update and delete search cluster definitions held in a
 * versioned store, and that report live node state and system info gathered through Solr clients.
 * Create and update both run schema validation and then, unless switched off, a connectivity check
 * through validateSearchCluster. Every successful write and every single-cluster read puts the
 * store version on the response as a weak ETag. Deleting a cluster, or changing its connect string
 * or auth config, is refused while any collection still names it, and both paths call
 * flushSearchClusterId before the store is changed. Cloud node status is built from ZooKeeper
 * cluster state, keeping the best-ranked replica state per node.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.SearchClusterValidator;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringPatterns;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;
import com.ixsadex.apollo.store.ItemReadStore;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("searchCluster")
@Path("/searchCluster")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SearchClusterResource extends AbstractResource implements SearchClusterClientResource {

    private static final Logger LOG = LoggerFactory.getLogger(SearchClusterResource.class);

    /**
     * Injected per request by JAX-RS and used only to add the ETag header, so any method that
     * writes a header, including getSearchCluster when other endpoints call it, needs a live
     * request context.
     */
    @Context
    private HttpServletResponse response;

    private final SearchClusterStore store;
    private final CollectionManager collectionManager;
    private final SearchClusterComponent searchClusterComponent;
    private final SearchClusterValidator searchClusterValidator;
    private final SchemaValidator schemaValidator;

    @Inject
    public SearchClusterResource(SearchClusterStore store, CollectionManager collectionManager, SearchClusterComponent searchClusterComponent,
                                 ObjectMapper mapper, ServiceInstanceFactory serviceInstanceFactory, SearchClusterValidator searchClusterValidator) {
        super(serviceInstanceFactory);
        this.store = store;
        this.collectionManager = collectionManager;
        this.searchClusterComponent = searchClusterComponent;
        this.searchClusterValidator = searchClusterValidator;
        // Built once from the injected mapper and reused for every schema check in create and
        // update.
        this.schemaValidator = new SchemaValidator(mapper);
    }

    @Override
    @GET
    @Path("_schema")
    public ObjectType getSchema() throws RESTError {
        // The schema is generated from the SearchCluster class on every call; the validation
        // helpers call this too, so the served schema and the checks applied on write stay the
        // same.
        ObjectType schema = SchemaGenerator.processObject(SearchCluster.class);
        return schema;
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<SearchCluster> listSearchClusters() throws RESTError {
        return store.getItems();
    }

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public SearchCluster getSearchCluster(@PathParam("id") String id) throws RESTError {
        if (id == null) throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "id must be provided");

        // The lookup returns both the item and its version, so the ETag matches the exact version
        // that is returned.
        ItemReadStore.ItemAndVersion<SearchCluster> sc = store.getItem(id);
        if (sc.isPresent()) {
            // A weak tag made from the store version, for example version 3 is sent as W/"3",
            // which clients can echo back in If-Match on PUT or DELETE.
            EntityTag t = new EntityTag(Integer.toString(sc.version()), true);
            response.addHeader(HttpHeaders.ETAG, t.toString());
            return sc.get();
        }

        // Unknown ids give 404, and the node and systemInfo endpoints inherit this because they
        // load the cluster through this method.
        throw new RESTError(Response.Status.NOT_FOUND, Errors.General);
    }

    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SearchCluster createSearchCluster(SearchCluster cluster, @QueryParam("validate") Boolean validate) throws RESTError {
        SearchCluster sc;
        // A missing id is filled with a random UUID through newId, so a POST without an id always
        // gets a fresh id.
        if (cluster.getId() == null) {
            sc = cluster.newId(UUID.randomUUID().toString());
        } else {
            sc = cluster;
        }

        // Both supplied and generated ids must match the object id pattern and be at most 128
        // characters long.
        if (!StringPatterns.VALID_OBJECT_ID_PATTERN.matcher(sc.getId()).matches() || sc.getId().length() > 128) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.InvalidID,
                    "Search Cluster ID " + cluster.getId() + " is not compliant.");
        }

        // POST never overwrites an existing cluster; PUT is the path for replacing one.
        if (store.hasItem(sc.getId())) {
            throw new RESTError(Response.Status.CONFLICT, Errors.General, "SearchCluster '" + sc.getId() + "' already exist");
        }

        // The validate query parameter overrides the cluster's own validateCluster flag; if both
        // are null, validation still runs.
        Boolean validateCluster = (validate != null) ? validate : sc.getValidateCluster();
        // validate cluster if true or null
        validateSearchCluster(sc, validateCluster);

        // The version the store returns becomes the ETag of the new cluster.
        int newVersion = store.putItem(sc.getId(), sc, -99, true);
        EntityTag t = new EntityTag(Integer.toString(newVersion), true);
        response.addHeader(HttpHeaders.ETAG, t.toString());

        return sc;
    }

    /**
     * Schema errors are checked first and raised as a RESTValidationError listing every error; the
     * cluster validator runs only after the schema passes.
     */
    private void validateSearchCluster(SearchCluster sc, Boolean validate) throws RESTError {
        ValidationResult result = schemaValidator.validate(sc, getSchema());
        if (!result.isValid()) {
            throw new RESTValidationError(result.getErrors());
        }

        // The condition is true for true and for null, so only an explicit false skips the
        // connectivity check.
        if ((validate != null && validate) || validate == null) {
            // The validator returns null on success and a message on failure, and the message is
            // put into the 400 response.
            String res = searchClusterValidator.validate(sc);
            if (res != null) {
                throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                        "Cannot validate " + sc + ": " + res);
            }
        }
    }

    @Override
    @DELETE
    @Path("{id}")
    public void deleteSearchCluster(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
        // The existence check comes first, so an unknown id gives 404 rather than the in-use 400.
        if (!store.hasItem(id)) {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "SearchCluster '" + id + "' does not exist");
        }

        if (searchClusterIsUsed(id)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                    "SearchCluster '" + id + "' is still being used by collections and cannot be deleted");
        }

        // The flush happens before the store delete, so it has already run even if the delete
        // below then fails.
        searchClusterComponent.flushSearchClusterId(id);

        // If-Match defaults to "-1" when the header is absent, and the parsed value goes to the
        // store; a false result from the store is reported as 404.
        if (!store.deleteItem(id, ifMatch.toInt())) {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "SearchCluster '" + id + "' does not exist");
        }
    }

    /**
     * Scans every collection on each call, and collections with no search cluster id never match.
     */
    private boolean searchClusterIsUsed(String id) throws RESTError {
        for (Collection collection : collectionManager.getCollections()) {
            if (collection.searchClusterId != null && collection.searchClusterId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SearchCluster createOrUpdateSearchCluster(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                                     SearchCluster cluster, @QueryParam("validate") Boolean validate) throws RESTError {
        // The payload id may be left out, but if it is given it must equal the path id.
        if (cluster.getId() != null && !cluster.getId().equals(id)) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                    "ID in JSON payload must match ID in URI path");
        }

        // From here on the path id is the only id used, even when the payload had none.
        cluster = cluster.newId(id);

        // An unknown id is handled as a create, which ignores If-Match and applies the id pattern
        // and length rules.
        if (!store.hasItem(id)) {
            return createSearchCluster(cluster, validate);
        }

        SearchCluster oldCluster = store.getItem(id).get();

        // Schema validation runs on every update, even when no connection setting changed.
        ValidationResult schemaResult = schemaValidator.validate(cluster, getSchema());
        if (!schemaResult.isValid()) {
            throw new RESTValidationError(schemaResult.getErrors());
        }

        // Only a changed connect string, or a non-null auth config that differs from the stored
        // one, counts as a connection change; a null auth config in the payload is treated as
        // unchanged. Other field edits skip the in-use check, the connectivity check and the
        // flush.
        if (!oldCluster.getConnectString().equals(cluster.getConnectString())
                || (cluster.getAuthConfig() != null && !cluster.getAuthConfig().equals(oldCluster.getAuthConfig()))) {
            if (searchClusterIsUsed(id)) {
                throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                        "SearchCluster '" + id + "' is still being used by collections and cannot be updated");
            }

            // Same override rule as in create: the query parameter wins, and a null from both
            // sides means the check runs.
            Boolean validateCluster = (validate != null) ? validate : cluster.getValidateCluster();
            // validate cluster if true or null
            validateSearchCluster(cluster, validateCluster);

            searchClusterComponent.flushSearchClusterId(id);
        }

        // The write carries the client's If-Match version, so the store can compare it with the
        // current version before updating.
        int newVersion = store.putItem(id, cluster, ifMatch.toInt());
        EntityTag t = new EntityTag(Integer.toString(newVersion), true);
        response.addHeader(HttpHeaders.ETAG, t.toString());

        return cluster;
    }

    @GET
    @Path("{id}/nodes")
    @ApiOperation(value = "Get the status of each node of the cluster")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Set<Node> getClusterState(@ApiParam(value = "The cluster ID") @PathParam("id") String id) throws RESTError {
        // Loading through getSearchCluster returns 404 for unknown ids and also sets the ETag
        // header on this response.
        SearchCluster searchCluster = getSearchCluster(id);
        Set<Node> nodes = new HashSet<>();
        if (searchCluster.isCloud()) {
            Map<String, SortedSet<Node>> allNodes = new HashMap<>();
            // Throws 404 if the cluster is not SolrCloud, which cannot happen here because isCloud
            // was just checked.
            SolrCloudClient solrClient = getSolrCloudClient(id);
            try {
                // Walks collections, then shards, then replicas, skipping null entries at each
                // level, so one node that hosts many replicas shows up many times.
                ZookeeperAPI.ClusterState clusterState = solrClient.getClusterState();
                if (clusterState.collections != null) {
                    for (ZookeeperAPI.CollectionInfo collection : clusterState.collections.values()) {
                        if (collection != null) {
                            for (ZookeeperAPI.ShardInfo shardInfo : collection.shards.values()) {
                                if (shardInfo != null) {
                                    for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
                                        if (replicaInfo != null) {
                                            Node n = new Node(replicaInfo.nodeName, replicaInfo.baseUrl, replicaInfo.state);
                                            String key = getKey(n);
                                            // Replicas are grouped by name and base URL into a set
                                            // ordered by state rank. For example, states active,
                                            // down and recovering on one node sort as active,
                                            // recovering, down.
                                            if (!allNodes.containsKey(key)) allNodes.put(key, new TreeSet<Node>(stateComparator));
                                            allNodes.get(key).add(n);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each group is reduced to its best state, so a node is reported active if any of
                // its replicas is active.
                nodes.addAll(collapseAllNodes(allNodes));
            } catch (SolrAPIException e) {
                // Solr API failures and IO failures both become 500, with different error codes so
                // ZooKeeper problems can be told apart.
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr: ", e);
            } catch (IOException e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, "Error communicating with ZK: ", e);
            }
        } else {
            // A standalone cluster has no ZooKeeper state, so a single node is reported and its
            // state comes from a live probe.
            StandaloneSolrClient client = (StandaloneSolrClient) searchClusterComponent.getSolrClientForSearchCluster(searchCluster.getId());
            String status = "active";
            try {
                // The core status result is ignored; any SolrAPIException or IOException marks the
                // node down.
                client.getCoreAdminAPI().getAllCoreStatus();
            } catch (SolrAPIException e) {
                status = "down";
            } catch (IOException e) {
                status = "down";
            }
            // The standalone node is named after the cluster id and uses the client's base URI.
            nodes.add(new Node(searchCluster.getId(), client.getBaseUri(), status));
        }
        return nodes;
    }

    /**
     * Because each set is ordered by StateComparator, first() is the replica with the lowest rank,
     * which is the best state.
     */
    private List<Node> collapseAllNodes(Map<String, SortedSet<Node>> allNodes) {
        List<Node> n = new ArrayList<>(allNodes.size());
        for (SortedSet<Node> nodes : allNodes.values()) {
            n.add(nodes.first());
        }
        return n;
    }

    private String getKey(Node n) {
        // Name and base URL are joined with "||" so that replicas of the same node fall into the
        // same group.
        return n.getName() + "||" + n.getBaseUrl();
    }

    @Override
    @GET
    @Path("{id}/systemInfo")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, InfoAPI.SystemInfo> getSystemInfo(
            @PathParam("id") String id,
            @QueryParam("nodeName") String nodeName,
            @QueryParam("all") Boolean allNodes)
            throws RESTError {
        SearchCluster searchCluster = getSearchCluster(id);
        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(searchCluster.getId());
        try {
            // A standalone cluster always answers with one entry keyed by the cluster id, and
            // nodeName and all are ignored.
            if (solrClient instanceof StandaloneSolrClient) {
                return Collections.singletonMap(id, solrClient.getInfoAPI().getSystemInfo());
            } else if (allNodes == null || !allNodes) {
                // The node name is resolved to a base URL from cluster state, and that URL is used
                // to pick the InfoAPI; an unknown name ends as a 400.
                if (nodeName != null) {
                    Map<String, String> nodeNameToURIMap = getNodeNameToBaseUriMap((SolrCloudClient) solrClient);
                    InfoAPI api = ((SolrCloudClient) solrClient).getInfoAPIs().get(nodeNameToURIMap.get(nodeName));

                    if (api == null) {
                        throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "No node named '" + nodeName + "' found");
                    }
                    return Collections.singletonMap(nodeName, api.getSystemInfo());
                } else {
                    // With no node name, the client's default InfoAPI is used and its base URI is
                    // mapped back to a node name; the key is null if no replica lists that URI.
                    Map<String, String> uriToNodeNameMap = getBaseUriToNodeNameMap((SolrCloudClient) solrClient);
                    InfoAPI api = solrClient.getInfoAPI();
                    String name = uriToNodeNameMap.get(api.getBaseUri());
                    return Collections.singletonMap(name, api.getSystemInfo());
                }
            } else {
                // With all=true, every InfoAPI the cloud client holds is queried in turn, so one
                // node failing fails the whole request.
                Map<String, InfoAPI.SystemInfo> systemInfoByNode = new HashMap<>();
                Map<String, String> uriToNodeNameMap = getBaseUriToNodeNameMap((SolrCloudClient) solrClient);
                for (Map.Entry<String, InfoAPI> infoAPI : ((SolrCloudClient) solrClient).getInfoAPIs().entrySet()) {
                    systemInfoByNode.put(uriToNodeNameMap.get(infoAPI.getKey()), infoAPI.getValue().getSystemInfo());
                }
                return systemInfoByNode;
            }
        } catch (SolrAPIException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr: ", e);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, "Error communicating with ZK: ", e);
        }
    }

    private Map<String, String> getBaseUriToNodeNameMap(SolrCloudClient solrClient) throws SolrAPIException, IOException {
        // The cast works because getNodeNameToBaseUriMap builds a HashBiMap; inverse() gives a
        // base URL to node name view of the same data.
        return ((BiMap<String, String>) getNodeNameToBaseUriMap(solrClient)).inverse();
    }

    private Map<String, String> getNodeNameToBaseUriMap(SolrCloudClient solrClient) throws SolrAPIException, IOException {
        // A bidirectional map needs unique values, so Guava throws IllegalArgumentException if one
        // base URL appears under two different node names; repeating the same pair is harmless.
        Map<String, String> map = HashBiMap.create();
        ZookeeperAPI.ClusterState clusterState = solrClient.getClusterState();
        if (clusterState.collections != null) {
            for (ZookeeperAPI.CollectionInfo collection : clusterState.collections.values()) {
                if (collection != null) {
                    for (ZookeeperAPI.ShardInfo shardInfo : collection.shards.values()) {
                        if (shardInfo != null) {
                            for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
                                if (replicaInfo != null) {
                                    map.put(replicaInfo.nodeName, replicaInfo.baseUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Used only by the cloud branch of getClusterState; it turns a non-cloud cluster into a 404
     * before the cast.
     */
    private SolrCloudClient getSolrCloudClient(String id) throws RESTError {
        SearchCluster searchCluster = getSearchCluster(id);
        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(id);
        if (!searchCluster.isCloud()) {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "SearchCluster '" + id + "' is not a SolrCloud cluster; it has no Zookeeper information");
        }
        return (SolrCloudClient) solrClient;
    }

    /**
     * One node's reported status, serialized as JSON with name, baseUrl and state.
     */
    public static class Node {
        final String name;
        final String baseUrl;
        final String state;

        @JsonCreator
        public Node(@JsonProperty("name") final String name,
                    @JsonProperty("baseUrl") final String baseUrl,
                    @JsonProperty("state") final String state) {
            this.name = name;
            this.baseUrl = baseUrl;
            this.state = state;
        }

        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonProperty("baseUrl")
        public String getBaseUrl() {
            return baseUrl;
        }

        @JsonProperty("state")
        public String getState() {
            return state;
        }

        /**
         * Equality and the hash use name and base URL but not state, so the HashSet in
         * getClusterState holds at most one entry per node.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof Node)) return false;

            final Node node = (Node) o;

            if (baseUrl != null ? !baseUrl.equals(node.baseUrl) : node.baseUrl != null) return false;
            if (name != null ? !name.equals(node.name) : node.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Node{"
                    + "name='" + name + '\''
                    + ", baseUrl='" + baseUrl + '\''
                    + ", state='" + state + '\''
                    + '}';
        }
    }

    /**
     * One shared, stateless instance is used to order every per-node replica set.
     */
    private static StateComparator stateComparator = new StateComparator();

    /**
     * Orders nodes by state rank, best first; states not in the table rank Integer.MAX_VALUE and
     * sort after every known state.
     */
    public static class StateComparator implements Comparator<Node> {
        /**
         * Ranks from active (1) through gone (5); a lower rank wins when replica states are
         * collapsed.
         */
        private static Map<String, Integer> states = ImmutableMap.of("active", 1, "recovering", 2, "down", 3, "failed", 4, "gone", 5);
        @Override
        public int compare(final Node o1, final Node o2) {
            Integer o1Ord = Integer.MAX_VALUE;
            Integer o2Ord = Integer.MAX_VALUE;
            if (states.containsKey(o1.getState())) o1Ord = states.get(o1.getState());
            if (states.containsKey(o2.getState())) o2Ord = states.get(o2.getState());

            // Equal ranks compare as 0, so a TreeSet keeps only one node per state, which is fine
            // because only first() is read.
            return o1Ord.compareTo(o2Ord);
        }
    }
}
