/*
 * Builds a SolrJ cloud client whose per-node HTTP clients come from MetricHttpSolrClient.Builder,
 * then uses reflection to swap the base class's private request replica-list transformer generator
 * for a FusionReplicaListTransformerGenerator. The SearchCluster constructor delegates to the
 * ZooKeeper one, then applies any timeouts the cluster sets.
 */
package com.ixsadex.cloud.api.solr;

import com.ixsadex.apollo.common.models.SearchCluster;

import java.lang.reflect.Field;

import org.apache.solr.client.solrj.impl.BaseCloudSolrClient;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class PipelineCloudSolrClient extends CloudSolrClient {

    protected static final Logger log = LoggerFactory.getLogger(PipelineCloudSolrClient.class);

    public PipelineCloudSolrClient(ZkClientClusterStateProvider zkClientClusterStateProvider) {
        super(new CloudSolrClient.Builder(zkClientClusterStateProvider).withLBHttpSolrClientBuilder(new LBHttpSolrClient.Builder().withHttpSolrClientBuilder(new MetricHttpSolrClient.Builder())));
        updateReplicaListTransformer();
    }

    public PipelineCloudSolrClient(SearchCluster searchCluster) {
        this(new ZkClientClusterStateProvider(searchCluster.getConnectString()));
        // A null timeout leaves the client's current value unchanged.
        if(searchCluster.getZkClientTimeout() != null )
            this.setZkClientTimeout(searchCluster.getZkClientTimeout());

        if(searchCluster.getZkConnectTimeout() != null )
            this.setZkConnectTimeout(searchCluster.getZkConnectTimeout());
    }

    private void updateReplicaListTransformer() {
        try {
            // The name must match BaseCloudSolrClient's private field exactly, or getDeclaredField
            // throws and construction fails with IllegalStateException.
            Field field = BaseCloudSolrClient.class.getDeclaredField("requestRLTGenerator");
            field.setAccessible(true);
            field.set(this, new FusionReplicaListTransformerGenerator());
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
