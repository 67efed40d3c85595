package com.ixsadex.cloud.api.solr;

/**
 * Records the outcome of one Solr request; the outcome is "none" for success, else an error code or name.
 */
public interface SolrMetricsCollector {

    void collect(String metricError);

    void collectWithTime(String metricError, long responseTimeMillis);

    default void collectOK() {
        collect("none");
    }

    default void collectError(Throwable error) {
        collect(error.getClass().getSimpleName());
    }
}
