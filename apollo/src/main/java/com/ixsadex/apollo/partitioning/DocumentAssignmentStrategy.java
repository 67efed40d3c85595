package com.ixsadex.apollo.partitioning;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.Serializable;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Mechanism for dividing a collection up into multiple parts that should be indexed in one-or-more Solr collections.
 */
public interface DocumentAssignmentStrategy extends Serializable {

    /**
     * Returns a unique list of collection names for this partitioned collection.
     *
     * @param activeOnly Whether implementations should return just the {@code active} collections, as in receiving
     *                   writes to the index
     * @return List of Solr collection names worth writing to.
     * @throws Exception If there's a problem getting partitions
     */
    List<String> getPartitions(boolean activeOnly) throws Exception;

    /**
     * Return a list of collections to query for the given query parameters. When {@code null} is returned by the
     * partition mechanism, it's up to the query method to default to using base Collection name.
     *
     * @param queryParams Query params to use to partition the query
     * @return Collections for the given query to use.
     * @throws Exception If there's a problem getting partitions
     */
    List<String> getPartitionsForQuery(MultivaluedMap<String, String> queryParams) throws Exception;

    /**
     * Use the provided implementation to evaluate where to index a given document.
     *
     * @param doc Document to be partitioned
     * @return Collection name for the document to partition
     * @throws Exception If there's an issue creating a partition.
     */
    String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception;

    /**
     * Allow the deleting the specified partition. This operation should be used with caution as it will cause issues
     * with consistency of the collection unless the documents associated with the partition have been deleted first.
     *
     * @param partitionId Partition to delete
     * @throws Exception If there's a problem with the mechanism for deleting the partition.
     */
    void deletePartition(String partitionId) throws Exception;

    /**
     * Tear down all of the partitions (at least the collections) associated with this partitioning strategy.
     *
     * @throws Exception If there's a problem with the mechanism for deleting the partition.
     */
    void deleteAllPartitions() throws Exception;

    /**
     * Run any scheduled maintenance for a given partitioning strategy. For instance, this method could
     * be used to remove older time range based collections, or empty partitions much more aggressively.
     *
     * @throws Exception If this maintenance procedure had an issue
     */
    void doScheduledMaintenanceOnPartitions() throws Exception;
}
