/*
 * Adds up Solr search-handler request counts and total time for collections. The top level walks
 * every collection from CollectionComponent. For each one it resolves the search cluster, the Solr
 * client and the partition names, and for each partition it reads MBean stats from every active
 * replica core (SolrCloud) or from the single standalone core. Totals travel back up in
 * RequestsAndTime. totalTime is rebuilt from each handler's request count times its average time,
 * so callers can divide it by requests to get a weighted average. A separate method counts
 * documents with a zero-row match-all query.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.solr.client.MBeanAPI;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Collection utility.
 */
@Singleton
public class CollectionMetricHelper {

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;
    private final ClientComponent clientComponent;
    private static final String SEARCH_HANDLER = "org.apache.solr.handler.component.SearchHandler";

    @Inject
    public CollectionMetricHelper(SearchClusterComponent searchClusterComponent,
                                  CollectionComponent collectionComponent,
                                  ClientComponent clientComponent) {
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.clientComponent = clientComponent;
    }

    public RequestsAndTime getTrackedCollectionSearchStats() throws Exception {
        long requests = 0;
        double totalTime = 0;
        // An exception from any one collection stops the whole total instead of skipping that
        // collection.
        Collection<com.ixsadex.apollo.common.models.Collection> collections = collectionComponent.listCollections();
        for (final com.ixsadex.apollo.common.models.Collection collection : collections) {
            RequestsAndTime item = getAggregatedSearchStats(collection);
            requests += item.requests;
            totalTime += item.totalTime;
        }
        return new RequestsAndTime(requests, totalTime);
    }

    public RequestsAndTime getAggregatedSearchStats(com.ixsadex.apollo.common.models.Collection collection) throws Exception {
        SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(sc.getId());
        DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collection.id);
        long requests = 0;
        double totalTime = 0;
        for (String partition : das.getPartitions(true)) {
            // Each partition name is used as the Solr collection name in the overload below.
            RequestsAndTime rat = getAggregatedSearchStats(solrClient, partition);
            requests += rat.requests;
            totalTime += rat.totalTime;
        }
        return new RequestsAndTime(requests, totalTime);
    }

    public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String collection) throws Exception {
        long requests = 0;
        double totalTime = 0;

        // A collection that doesn't exist in Solr adds zero requests and zero time instead of
        // failing.
        if (solrClient.collectionExists(collection)) {
            // we need a bit more info for Solr Cloud
            List<MBeanEndpointAndCore> instances = new ArrayList<MBeanEndpointAndCore>();
            if (solrClient instanceof SolrCloudClient) {
                SolrCloudClient cloudClient = (SolrCloudClient) solrClient;
                Map<String, ZookeeperAPI.ShardInfo> shards = cloudClient.getCollectionInfo(collection).shards;
                for (Map.Entry<String, ZookeeperAPI.ShardInfo> shardEntry : shards.entrySet()) {
                    for (Map.Entry<String, ZookeeperAPI.ReplicaInfo> replicaEntry : shardEntry.getValue().replicas.entrySet()) {
                        // Replicas in any state other than "active" are skipped, so their requests
                        // are left out of the total.
                        if ("active".equals(replicaEntry.getValue().state)) {
                            ZookeeperAPI.ReplicaInfo replica = replicaEntry.getValue();
                            String baseUrl = replicaEntry.getValue().baseUrl;
                            String core = replica.core;
                            // A new MBeanAPI is made for each replica's base URL, sharing the Solr
                            // client's Jersey client and the metric registry.
                            MBeanAPI mbeanApi = new MBeanAPI(solrClient.getJerseyClient(), clientComponent.getMetricRegistry(), baseUrl);
                            instances.add(new MBeanEndpointAndCore(mbeanApi, core));
                        }
                    }
                }
            } else { // standalone mode
                // Any client that is not a SolrCloudClient is cast to StandaloneSolrClient, and
                // the core name is taken to be the collection name.
                StandaloneSolrClient standaloneClient = (StandaloneSolrClient) solrClient;
                MBeanAPI mbeanApi = standaloneClient.getMBeanAPI();
                instances.add(new MBeanEndpointAndCore(mbeanApi, collection));
            }
            // add up stats
            for (MBeanEndpointAndCore instance : instances) {
                // Every SearchHandler bean in the core is summed, so a core with several search
                // handlers adds all of them.
                Map<String, MBeanAPI.MBeanInfo> mbeans = instance.endpoint.getQueryMBeansOfClass(instance.core, SEARCH_HANDLER);
                for(Map.Entry<String, MBeanAPI.MBeanInfo> entry : mbeans.entrySet()) {
                    MBeanAPI.MBeanStats stats = entry.getValue().stats;
                    if(stats != null) {
                        requests += stats.requests;
                        // Example: a handler with 200 requests at an average of 15.5 adds 200
                        // requests and 3100 to totalTime. Beans without stats are skipped.
                        totalTime += stats.requests * stats.avgTimePerRequest;
                    }
                }
            }
        }
        return new RequestsAndTime(requests, totalTime);
    }

    private static class MBeanEndpointAndCore {
        public MBeanAPI endpoint;
        public String core;
        public MBeanEndpointAndCore(MBeanAPI endpoint, String core) {
            this.endpoint = endpoint;
            this.core = core;
        }
    }

    public long getNumberOfDocuments(SolrClient solrClient, String solrCollectionName) throws SolrAPIException, IOException {
        SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(solrCollectionName, "*:*", "select");
        // Zero rows returns no documents, only the match count; turning grouping off makes
        // numFound count documents, not groups.
        req.additionalParams.add("rows", "0");
        req.additionalParams.add("group", "false");
        return solrClient.getSearchAPI().doSearch(req).response.numFound;
    }

    /**
     * totalTime holds summed time, not an average. Divide it by requests to get the mean time per
     * request.
     */
    public static class RequestsAndTime {
        public final long requests;
        public final double totalTime;
        public RequestsAndTime(long requests, double time) {
            this.requests = requests;
            this.totalTime = time;
        }
    }
}
