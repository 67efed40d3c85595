/*
 * Records Prometheus call timings and outcome counts for requests to one Solr instance, using the
 * histograms and counter held by SearchAPI. The constructor stamps a start time, and host and port
 * must be set through the setters before collecting, or nothing is recorded. collect measures the
 * milliseconds since the current start, passes them to collectWithTime, then moves the start to
 * now. Each later collect therefore measures the interval since the previous one.
 */
package com.ixsadex.cloud.api.solr;

import com.ixsadex.apollo.solr.client.SearchAPI;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrQueryMetrics implements SolrMetricsCollector {

    public static final Histogram CALL_TIME_SECS = SearchAPI.CALL_TIME_SECS;
    public static final Counter CALL_OUTCOME_TOTAL = SearchAPI.CALL_OUTCOME_TOTAL;
    public static final Histogram COLLECTION_CALL_TIME_SECS = SearchAPI.COLLECTION_CALL_TIME_SECS;

    protected static final Logger log = LoggerFactory.getLogger(SolrMetricsCollector.class);

    private final String collectionId;
    private final String requestHandler;
    private final String httpMethod;
    protected Instant startTime;
    private String targetInstanceHost;
    private String targetInstancePort;

    public SolrQueryMetrics(String collectionId, String requestHandler, String httpMethod) {
        this.collectionId = collectionId;
        this.requestHandler = requestHandler;
        // Lowercased once so the method label is uniform, e.g. "GET" becomes "get"; a null method
        // throws NullPointerException here.
        this.httpMethod = httpMethod.toLowerCase();
        this.startTime = Instant.now();
    }

    @Override
    public void collectWithTime(String metricError, long responseTimeMillis) {
        // Both host and port fill the first two labels of every metric, so without either the call
        // records nothing and gives no warning.
        if (targetInstanceHost != null && targetInstancePort != null) {
            if (metricError == null) {
                // metricError is also the outcome label, so a null value records neither a timing
                // nor a count.
                return;
            }
            // Converts to the seconds the histograms expect, e.g. 1250 ms becomes 1.25.
            double durationSeconds = responseTimeMillis / 1000.0;

            CALL_TIME_SECS.labels(targetInstanceHost, targetInstancePort, httpMethod).observe(durationSeconds);
            // The per-collection histogram is only fed when both collection and handler are known;
            // the general timing and outcome count are recorded regardless.
            if (collectionId != null && requestHandler != null) {
                COLLECTION_CALL_TIME_SECS.labels(targetInstanceHost, targetInstancePort, collectionId, requestHandler).observe(durationSeconds);
            }
            CALL_OUTCOME_TOTAL.labels(targetInstanceHost, targetInstancePort, httpMethod, metricError).inc();
        }
    }

    public void setTargetInstancePort(String targetInstancePort) {
        this.targetInstancePort = targetInstancePort;
    }

    public void setTargetInstanceHost(String targetInstanceHost) {
        this.targetInstanceHost = targetInstanceHost;
    }

    @Override
    public void collect(String metricError) {
        if (startTime != null) {
            Instant responseTime = Instant.now();
            collectWithTime(metricError, startTime.until(responseTime, ChronoUnit.MILLIS));
            // Moving the start forward makes consecutive collect calls measure successive
            // intervals rather than the total time since construction.
            this.startTime = responseTime;
        } else {
            log.warn("complete has been called without start");
        }
    }
}
