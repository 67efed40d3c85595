/*
 * Connects to a SolrCloud cluster through a ZooKeeper client (Curator) and builds a set of Solr
 * API helpers that share one HTTP client, one metric registry and a load balancer fed by a cache
 * of live nodes. The constructor starts Curator first, then builds the node cache, the load
 * balancer and the APIs in dependency order. Collection create and delete combine config set
 * upload or removal in ZooKeeper with Collections API calls and a ping wait. The load balancer
 * calls back into filterLiveNodes, which narrows live nodes to those hosting a collection, using a
 * per-collection cluster state cache in which empty results expire after 30 seconds. close stops
 * the node cache, pauses, then closes Curator.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCloudClient extends SolrClient implements NodeFilterSupport {
    private static final Logger LOG = LoggerFactory.getLogger(SolrCloudClient.class);

    /**
     * ZooKeeper path of Solr's cluster properties; getUrlScheme reads the urlScheme value from it.
     */
    private static final String CLUSTER_PROPS = "/clusterprops.json";

    private final CollectionsAPI collectionsAPI;
    private final CoreAdminAPI coreAdminAPI;
    private final ConfigOverlayAPI configOverlayAPI;
    private final InfoAPI infoAPI;
    private final PingAPI pingAPI;
    private final SchemaAPI restSchemaAPI;
    private final SchemaAPI xmlSchemaAPI;
    private final SearchAPI searchAPI;
    private final MBeanAPI mbeanAPI;
    private final LukeAPI lukeAPI;
    private final ConfigSetUploader configSetUploader;
    private final ConfigSetManager configSetManager;
    private final SolrConfigAPI solrConfigAPI;
    private final CuratorFramework curator;
    private final SolrLoadBalancer loadBalancer;
    private final SolrLiveNodesCache nodesCache;
    /**
     * Keyed by collection name; filled by the loader built in initClusterStateCache and read only
     * through getClusterStateForCollection.
     */
    private final LoadingCache<String, CachedClusterState> clusterStateCache;

    public SolrCloudClient(ZkConnectConfig zkConfig, Client client, MetricRegistry metricRegistry) throws Exception {
        super(client, metricRegistry);

        // Session and connection timeouts are set only when configured; otherwise Curator's
        // builder defaults stand.
        CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder().connectString(zkConfig.getConnectStr());
        if(zkConfig.getClientTimeout() != null) {
            cfb.sessionTimeoutMs(zkConfig.getClientTimeout());
        }
        if(zkConfig.getConnectTimeout() != null) {
            cfb.connectionTimeoutMs(zkConfig.getConnectTimeout());
        }
        // Both values must be present to be used: if only one of base sleep or max retries is set,
        // the policy falls back to 1000 ms base sleep with 3 retries.
        if(zkConfig.getBaseSleepMs() != null && zkConfig.getMaxRetries() != null) {
            cfb.retryPolicy(new ExponentialBackoffRetry(zkConfig.getBaseSleepMs(), zkConfig.getMaxRetries()));
        } else {
            cfb.retryPolicy(new ExponentialBackoffRetry(1000, 3));
        }
        this.curator = cfb.build();
        // Curator must be started here because getUrlScheme, called while building the node cache
        // below, reads ZooKeeper through it.
        this.curator.start();

        // Entries refresh 300 seconds after being written; the cache is built before the load
        // balancer, which receives this object as its node filter.
        this.clusterStateCache = initClusterStateCache(300);

        // The node cache is given the URL scheme read from the cluster properties, falling back to
        // http when that read fails.
        this.nodesCache = new SolrLiveNodesCache(this.curator, getUrlScheme());
        this.loadBalancer = new SolrLoadBalancer(nodesCache, this);

        this.searchAPI = new SearchAPI(this.client, this.metricRegistry, this.loadBalancer);
        // PingAPI wraps searchAPI, so searchAPI must exist first, and CollectionsAPI in turn takes
        // pingAPI.
        this.pingAPI = new PingAPI(this.searchAPI);
        this.collectionsAPI = new CollectionsAPI(this.client, this.metricRegistry, this.loadBalancer, this.pingAPI);
        this.coreAdminAPI = new CoreAdminAPI(this.client, this.metricRegistry, this.loadBalancer);
        this.infoAPI = new InfoAPI(this.client, this.metricRegistry, this.loadBalancer);
        // order is important below because of dependencies
        this.restSchemaAPI = new BulkRestSchemaAPI(this.client, this.metricRegistry, this.loadBalancer);
        this.configOverlayAPI = new ConfigOverlayAPI(this.client, this.metricRegistry, this.loadBalancer);
        this.lukeAPI = new LukeAPI(this.client, this.metricRegistry, this.loadBalancer);
        // ConfigSetUploader needs infoAPI; XmlSolrConfigAPI needs configSetManager, collectionsAPI
        // and configOverlayAPI; XmlSchemaAPI needs solrConfigAPI, which fixes the order of these
        // lines.
        this.configSetUploader = new ConfigSetUploader(this.curator, this.infoAPI);
        this.configSetManager = new ConfigSetManager(this.curator);
        this.solrConfigAPI = new XmlSolrConfigAPI(this.configSetManager, this.collectionsAPI, this.configOverlayAPI);
        this.xmlSchemaAPI = new XmlSchemaAPI(this.solrConfigAPI, this.configSetManager);
        this.mbeanAPI = new MBeanAPI(this.client, this.metricRegistry, this.loadBalancer);
    }

    /**
     * Closes the node cache before Curator, logging instead of throwing if that close fails, then
     * waits one second before closing Curator; an interrupt during the wait is ignored and closing
     * still proceeds.
     */
    private void shutdown() {
        if(this.nodesCache != null) {
            try {
                this.nodesCache.close();
            } catch (IOException e) {
                LOG.error("SolrCloudClient.shutdown(): exception while closing nodesCache: "+e.getLocalizedMessage());
            }
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Ignore
        }
        this.curator.close();
    }

    @Override
    public void close() throws IOException {
        // Any unchecked failure from shutdown is rethrown as an IOException to fit the Closeable
        // contract.
        try {
            shutdown();
        } catch (Exception e) {
            throw new IOException("Error while closing SolrCloudClient: ", e);
        }
    }

    @Override
    public Collection<String> listCollections() throws Exception {
        return getCollectionsAPI().listCollections();
    }

    public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
        return getCollectionsAPI().getClusterState();
    }

    public ZookeeperAPI.CollectionInfo getCollectionInfo(String collection) throws SolrAPIException, IOException {
        // Yields null when the state returned for the collection has no entry under that name.
        return getCollectionsAPI().getClusterState(collection).collections.get(collection);
    }


    @Override
    public boolean isCloud() {
        return true;
    }

    @Override
    public String getBaseUri(boolean lb) {
        // With lb set, each call may give a different live node chosen at random by the load
        // balancer; otherwise the balancer's getEndpoint choice is returned.
        if(lb) return loadBalancer.getRandomEndpoint();
        return loadBalancer.getEndpoint();
    }

    public void createCollection(CollectionsAPI.CreateCollectionCmd cmd) throws Exception {
        // The template comes from the command's "configTemplate" extra property; when the key is
        // absent it is null and the default config upload is used.
        String template = (String) cmd.getAdditionalProperties().getOrDefault("configTemplate", null);
        createCollection(cmd, template);
    }

    public void createCollection(CollectionsAPI.CreateCollectionCmd command, String template) throws Exception {
        long startMs = System.currentTimeMillis();

        // The config set name is filled in on this new command built from the caller's, not on the
        // caller's object itself.
        final CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd(command);
        // When no config set is named, one is uploaded for the collection, from the template if
        // given, and the name returned by the upload is used.
        if (cmd.collectionConfigName == null) {
            if(template == null) {
                cmd.collectionConfigName = getConfigSetUploader().uploadConfigsForCollection(cmd.name);
            } else {
                cmd.collectionConfigName = getConfigSetUploader().uploadConfigsForCollection(cmd.name, template);
            }
        }
        // Creation is followed by a ping wait so that the overlay call below reaches a collection
        // that answers.
        getCollectionsAPI().createCollection(cmd);
        // wait for the collection to actually be available
        getPingAPI().waitForOkPing(cmd.name, 60, 500);

        // Turning off autoCreateFields is best effort: a failure only logs a warning and the
        // created collection is kept.
        try {
            configOverlayAPI.setAutoCreateFields(command.name, false);
        } catch (Exception e) {
            // nothing to do here, just log a warn message if this errored out for some reason
            LOG.warn("Couldn't set autCreateFields=false config overlay property for collection " + command.name, e);
        }

        long tookMs = System.currentTimeMillis() - startMs;
        LOG.info("Solr collection {} created, took {} ms", cmd.name, tookMs);
    }

    public void reloadCollection(String collectionName) throws Exception {
        long startMs = System.currentTimeMillis();
        getCollectionsAPI().reloadCollection(collectionName, true);
        long tookMs = System.currentTimeMillis() - startMs;
        LOG.info("Solr collection {} reloaded, took {} ms", collectionName, tookMs);
    }

    /**
     * The config set name is read before the collection is deleted, while the collection still
     * exists to be looked up. When deleteConfigs is false the config set is left in place.
     */
    public void deleteCollection(String collection, boolean deleteConfigs) throws Exception {
        String configSet = getConfigSetManager().getConfigSetForCollection(collection);
        getCollectionsAPI().deleteCollection(collection);
        if (!deleteConfigs)
            return;

        // The config set is removed only if no other collection uses it; a failed lookup for any
        // collection also counts as shared. Example: collections a and b both use config set X;
        // deleting a scans b, finds X, and X is kept.
        boolean shared = false;
        Collection<String> collections = listCollections();
        for (String collectionName : collections) {
            try {
                if (!collectionName.equals(collection) && configSet.equals(getConfigSetManager().getConfigSetForCollection(collectionName)))
                    shared = true;
            } catch (Exception exc) {
                LOG.warn("Could not read configSet for collection {}, treating configSet {} as shared", collectionName, configSet, exc);
                shared = true;
            }
        }

        if (shared) {
            LOG.warn("Not removing configSet {} for collection {} because it is shared with other collections", configSet, collection);
        } else {
            getConfigSetUploader().deleteConfigSet(configSet);
        }
    }

    public CollectionsAPI getCollectionsAPI() {
        return collectionsAPI;
    }

    @Override
    public CoreAdminAPI getCoreAdminAPI() {
        return coreAdminAPI;
    }

    @Override
    public InfoAPI getInfoAPI() {
        return this.infoAPI;
    }

    /**
     * With a node cache, each live node endpoint gets its own new InfoAPI bound to that endpoint,
     * keyed by the endpoint; otherwise the default base URI maps to the shared infoAPI.
     */
    public Map<String, InfoAPI> getInfoAPIs() {
        Map<String, InfoAPI> apis = new HashMap<>();
        if(this.nodesCache != null) {
            Collection<String> endpoints = this.nodesCache.getLiveNodes();
            for(String endpoint : endpoints) {
                apis.put(endpoint, new InfoAPI(this.client, this.metricRegistry, endpoint));
            }
        } else {
            apis.put(getBaseUri(), this.infoAPI);
        }
        return apis;
    }

    /**
     * Pairs a CoreAdminAPI bound to one replica's node with the name of the core that replica
     * hosts there.
     */
    public static class CoreAdminAPIEndpointAndCoreName {
        public final CoreAdminAPI coreAdminApi;
        public final String coreName;
        public CoreAdminAPIEndpointAndCoreName(CoreAdminAPI coreAdminApi, String coreName) {
            this.coreAdminApi = coreAdminApi;
            this.coreName = coreName;
        }
    }

    /**
     * Walks every shard and replica of the collection, skipping null shard or replica maps; only
     * replicas in state "active" yield an entry. Example: 2 shards with 2 active replicas each
     * give 4 entries, each with an API bound to that replica's base URL.
     */
    public List<CoreAdminAPIEndpointAndCoreName> getCoreAdminApis(String collection) throws SolrAPIException, IOException {
        List<CoreAdminAPIEndpointAndCoreName> res = new ArrayList<>();
        ZookeeperAPI.CollectionInfo collectionInfo = getCollectionInfo(collection);
        if (collectionInfo.shards != null) {
            for (ZookeeperAPI.ShardInfo shardInfo : collectionInfo.shards.values()) {
                if (shardInfo.replicas != null) {
                    for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {

                        if ("active".equals(replicaInfo.state)) {
                            CoreAdminAPI api = new CoreAdminAPI(this.client, this.metricRegistry, replicaInfo.baseUrl);
                            CoreAdminAPIEndpointAndCoreName item = new CoreAdminAPIEndpointAndCoreName(api, replicaInfo.core);
                            res.add(item);
                        }

                    }
                }
            }
        }
        return res;
    }

    /**
     * @return null if no errors or the error message from Solr
     */
    public String getCoresInitFailures(String collection) {
        // Asks each active replica's node for core status and returns the first init failure whose
        // key starts with the collection name; this is a prefix test, so for collection "logs" a
        // key beginning "logs_shard1" matches. API or IO errors are logged and give null, as does
        // finding no failure.
        try {
            List<CoreAdminAPIEndpointAndCoreName> items = getCoreAdminApis(collection);
            for (CoreAdminAPIEndpointAndCoreName item : items) {
                Map<String, String> initFailures = item.coreAdminApi.getAllCoreStatus(item.coreName).initFailures;
                if (initFailures != null) {
                    for (String key : initFailures.keySet()) {
                        if (key.startsWith(collection)) {
                            return initFailures.get(key);
                        }
                    }
                }
            }
        } catch (SolrAPIException | IOException e) {
            LOG.warn("Could not check Solr cores init failures using Solr API-s", e);
        }
        return null;
    }

    @Override
    public PingAPI getPingAPI() {
        return this.pingAPI;
    }

    @Override
    public SchemaAPI getSchemaAPI() {
        return this.xmlSchemaAPI;
    }

    public SchemaAPI getRestSchemaAPI() {
        return this.restSchemaAPI;
    }

    public SchemaAPI getXmlSchemaAPI() {
        return this.xmlSchemaAPI;
    }

    @Override
    public SearchAPI getSearchAPI() {
        return this.searchAPI;
    }

    @Override
    public MBeanAPI getMBeanAPI() {
        return this.mbeanAPI;
    }

    public LukeAPI getLukeAPI() {
        return lukeAPI;
    }

    public ConfigSetUploader getConfigSetUploader() {
        return configSetUploader;
    }

    public SolrConfigAPI getSolrConfigAPI() {
        return solrConfigAPI;
    }

    public ConfigSetManager getConfigSetManager() {
        return configSetManager;
    }

    public SolrLiveNodesCache getSolrLiveNodesCache() {
        return nodesCache;
    }

    public CuratorFramework getCuratorFramework() {
        return curator;
    }

    public ConfigOverlayAPI getConfigOverlayAPI() {
        return configOverlayAPI;
    }

    /**
     * The part of Solr's cluster properties read from ZooKeeper.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ClusterProps {
        /**
         * Only urlScheme is mapped; the annotation on the class lets all other cluster properties
         * be ignored.
         */
        public String urlScheme;
    }

    public String getUrlScheme() {
        // Stays http when the node does not exist, holds no urlScheme, or cannot be read or
        // parsed; read errors are logged, not thrown.
        String urlScheme = "http"; // assume http by default
        try {
            Stat stat = curator.checkExists().forPath(CLUSTER_PROPS);
            if (stat != null) {
                byte[] clusterPropsJson = curator.getData().forPath(CLUSTER_PROPS);
                if (clusterPropsJson != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    ClusterProps props = mapper.readValue(clusterPropsJson, ClusterProps.class);
                    if (props != null && props.urlScheme != null) {
                        urlScheme = props.urlScheme;
                    }
                }
            }
        }  catch (Exception exc) {
            LOG.warn("Could not read Solr "+CLUSTER_PROPS+" file", exc);
        }
        return urlScheme;
    }

    /**
     * Only connectStr is required; every other value stays null unless set through Builder, and
     * the SolrCloudClient constructor treats null as keeping the default.
     */
    public static class ZkConnectConfig {
        private final String connectStr;
        private Integer clientTimeout;
        private Integer connectTimeout;
        private Integer baseSleepMs;
        private Integer maxRetries;

        private ZkConnectConfig(String connectStr, Integer clientTimeout, Integer connectTimeout, Integer baseSleepMs, Integer maxRetries) {
            this.connectStr = connectStr;
            this.clientTimeout = clientTimeout;
            this.connectTimeout = connectTimeout;
            this.baseSleepMs = baseSleepMs;
            this.maxRetries = maxRetries;
        }

        public String getConnectStr() { return connectStr; }
        public Integer getClientTimeout() { return clientTimeout; }
        public Integer getConnectTimeout() { return connectTimeout; }
        public Integer getBaseSleepMs() { return baseSleepMs; }
        public Integer getMaxRetries() { return maxRetries; }

        /**
         * Collects optional settings one call at a time and returns this for chaining; build
         * passes them all to the private constructor.
         */
        public static class Builder {
            private final String connectStr;
            private Integer clientTimeout;
            private Integer connectTimeout;
            private Integer baseSleepMs;
            private Integer maxRetries;

            public Builder(String connectStr) {
                this.connectStr = connectStr;
            }

            public Builder clientTimeout(Integer clientTimeout) {
                this.clientTimeout = clientTimeout;
                return this;
            }

            public Builder connectTimeout(Integer connectTimeout) {
                this.connectTimeout = connectTimeout;
                return this;
            }

            public Builder baseSleepMs(Integer baseSleepMs) {
                this.baseSleepMs = baseSleepMs;
                return this;
            }

            public Builder maxRetries(Integer maxRetries) {
                this.maxRetries = maxRetries;
                return this;
            }

            public ZkConnectConfig build() {
                return new ZkConnectConfig(connectStr, clientTimeout, connectTimeout, baseSleepMs, maxRetries);
            }
        }
    }

    /**
     * expiryTimeIfEmpty stays -1 for a usable state, which refreshes only through the cache's
     * write TTL; for an empty state it holds the epoch millis after which a read triggers a
     * refresh.
     */
    private static class CachedClusterState {
        ZookeeperAPI.ClusterState clusterState;
        // only cache empty cluster state data for 30 seconds
        long expiryTimeIfEmpty = -1L;
    }

    /**
     * Null or empty ids give an empty result without touching the cache. Because the loader
     * catches its own errors, an ExecutionException is unlikely; if one occurs it is logged and an
     * empty result is returned. Lookups slower than 80 ms log a warning.
     */
    protected Optional<ZookeeperAPI.ClusterState> getClusterStateForCollection(String collectionId) {
        if (collectionId==null || collectionId.isEmpty()) return Optional.empty();

        CachedClusterState ccs = null;
        long startMs = System.currentTimeMillis();
        try {
            ccs = clusterStateCache.get(collectionId);
        } catch (ExecutionException e) {
            LOG.warn("Failed to get ClusterState from cache for " + collectionId + " due to: " + e);
        }
        long diffMs = System.currentTimeMillis() - startMs;
        if (diffMs > 80L) {
            LOG.warn("Took {}ms to lookup ClusterState for {}", diffMs, collectionId);
        }
        if (ccs == null)
            return Optional.empty();

        // The refresh does not change what this call returns: the state already held is returned.
        // Example: an empty state loaded at t=0 gets expiry t+30000; a read at t=31000 triggers a
        // refresh but still returns the empty state, and later reads see the reloaded entry.
        if (ccs.expiryTimeIfEmpty > 0 && startMs > ccs.expiryTimeIfEmpty) {
            LOG.warn("Refreshing cached ClusterState for " + collectionId + ": "+ccs.clusterState);
            clusterStateCache.refresh(collectionId);
        }

        return Optional.of(ccs.clusterState);
    }


    /**
     * Holds at most 100 collections and reloads an entry on access once it is older than the given
     * number of seconds (300 from the constructor).
     */
    protected LoadingCache initClusterStateCache(int clusterStateCacheTTL) {
        return CacheBuilder.newBuilder()
                .maximumSize(100)
                .refreshAfterWrite(clusterStateCacheTTL, TimeUnit.SECONDS)
                .build(
                        new CacheLoader<String, CachedClusterState>() {
                            @Override
                            public CachedClusterState load(final String solrCollectionId) throws Exception {
                                // Never lets a cluster state read fail the load: errors and
                                // invalid states are logged, and a null state or null collections
                                // map is replaced with an empty one, so every entry has a non-null
                                // state and map.
                                final CachedClusterState ccs = new CachedClusterState();

                                try {
                                    ccs.clusterState = SolrCloudClient.this.collectionsAPI.getClusterState(solrCollectionId);
                                    if (ccs.clusterState == null || ccs.clusterState.collections == null ||
                                            !ccs.clusterState.collections.containsKey(solrCollectionId) ||
                                            ccs.clusterState.collections.get(solrCollectionId).assignedNodes().isEmpty()) {
                                        LOG.warn("ClusterState for {} read from Solr is invalid: {}", solrCollectionId, ccs.clusterState);
                                    }
                                } catch (Exception exc) {
                                    LOG.warn("Failed to load ClusterState for collection {} due to: {}", solrCollectionId, exc);
                                }

                                // initialize empty state if we got an error instead
                                if (ccs.clusterState == null) {
                                    ccs.clusterState = new ZookeeperAPI.ClusterState();
                                }
                                if (ccs.clusterState.collections == null) {
                                    ccs.clusterState.collections = Collections.emptyMap();
                                }

                                // only cache empty cluster state data for 30 seconds
                                if (!ccs.clusterState.collections.containsKey(solrCollectionId) ||
                                        ccs.clusterState.collections.get(solrCollectionId).assignedNodes().isEmpty()) {
                                    ccs.expiryTimeIfEmpty = System.currentTimeMillis() + (30 * 1000);
                                }

                                return ccs;
                            }
                        });
    }

    @Override
    public List<String> filterLiveNodes(List<String> liveNodes, String nodeFilter) {
        // Only filters of the form "coll:<name>" narrow the list; for example "coll:products"
        // keeps the live nodes that host products.
        if (nodeFilter != null && nodeFilter.startsWith("coll:")) {
            String solrCollectionId = nodeFilter.substring("coll:".length());
            return filterLiveNodesByCollection(solrCollectionId, liveNodes);
        } else {
            // default to current live nodes if filter is null or of an unknown format
            return liveNodes;
        }
    }

    /**
     * Keeps the collection's assigned nodes that are also live, in assignedNodes order. Example:
     * live [n1, n2, n3] and assigned [n2, n4] give [n2]. If the state is missing, the collection
     * is unknown, or none of its nodes are live, the full live list is returned, so the result is
     * empty only when liveNodes is empty.
     */
    protected List<String> filterLiveNodesByCollection(String solrCollectionId, List<String> liveNodes) {
        Optional<ZookeeperAPI.ClusterState> maybeClusterState = getClusterStateForCollection(solrCollectionId);
        if (maybeClusterState.isPresent()) {
            ZookeeperAPI.CollectionInfo collectionInfo = maybeClusterState.get().collections.get(solrCollectionId);
            if (collectionInfo != null) {
                List<String> liveNodesForCollection = collectionInfo.assignedNodes()
                        .stream()
                        .filter(liveNodes::contains)
                        .collect(Collectors.toList());
                if (!liveNodesForCollection.isEmpty()) {
                    return liveNodesForCollection;
                }
            }
        }
        return liveNodes;
    }
}
