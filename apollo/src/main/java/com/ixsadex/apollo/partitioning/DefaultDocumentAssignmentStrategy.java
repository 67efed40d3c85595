/*
 * Assigns every document to a single Solr collection fixed at construction, and returns that same
 * one-element list for both writes and queries. Deleting a partition is refused, while bulk
 * teardown and scheduled maintenance do nothing.
 */
package com.ixsadex.apollo.partitioning;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class DefaultDocumentAssignmentStrategy implements DocumentAssignmentStrategy {
    private final List<String> partitions;

    public DefaultDocumentAssignmentStrategy(final String solrCollectionName) {
        // The one-element list is immutable, so every getter hands out the same list.
        this.partitions = Collections.singletonList(solrCollectionName);
    }

    @Override
    public List<String> getPartitions(boolean activeOnly) throws Exception {
        // activeOnly is ignored because the single partition is always the one written to.
        return partitions;
    }

    @Override
    public List<String> getPartitionsForQuery(MultivaluedMap<String, String> queryParams) throws Exception {
        return this.partitions;
    }

    @Override
    public String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception {
        return partitions.get(0);
    }

    @Override
    public void deletePartition(String partitionId) throws Exception {
        // Always throws, so the only partition cannot be removed through this strategy.
        throw new IllegalAccessException("Deleting the default partition of " + partitions.get(0) + " is not supported!");
    }

    @Override
    public void deleteAllPartitions() throws Exception {
        // nothing to do
    }

    @Override
    public void doScheduledMaintenanceOnPartitions() throws Exception {
        // nothing to do
    }
}
