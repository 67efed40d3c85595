package com.ixsadex.cloud.api.solr;

import java.net.URI;

import org.apache.solr.client.solrj.SolrRequest;

/**
 * Creates the metrics of a Solr request, started now.
 */
public class SolrMetricsFactory {

    /**
     * @param path the request handler path the request goes to
     */
    public static SolrMetricsCollector createMetrics(SolrRequest<?> request, String path) {
        SolrQueryMetrics metrics = new SolrQueryMetrics(request.getCollection(), path, request.getMethod().name());
        // the load balancer sets the node the request is sent to
        if (request.getBasePath() != null) {
            URI node = URI.create(request.getBasePath());
            metrics.setTargetInstanceHost(node.getHost());
            metrics.setTargetInstancePort(String.valueOf(node.getPort()));
        }
        return metrics;
    }
}
