package com.ixsadex.cloud.api.solr;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.common.util.NamedList;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The SolrCloud cluster that the service talks to, found through its ZooKeeper.
 */
@Component
public class SolrClusterComponent {

    private final PipelineCloudSolrClient solrClient;

    public SolrClusterComponent(@Value("${solr.zkHost:localhost:9983}") String zkHost) {
        this.solrClient = new PipelineCloudSolrClient(new ZkClientClusterStateProvider(zkHost));
    }

    /**
     * @return a client whose requests go to the collection unless they name another one
     */
    public SolrClient getSolrClient(String collection) {
        return new SolrClient() {
            @Override
            public NamedList<Object> request(SolrRequest request, String requestCollection) throws SolrServerException, IOException {
                return solrClient.request(request, requestCollection != null ? requestCollection : collection);
            }

            @Override
            public void close() {
                // the cluster's client is shared and closed with this component
            }
        };
    }

    @PreDestroy
    public void shutdown() throws IOException {
        solrClient.close();
    }
}
