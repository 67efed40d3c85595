/*
 * Routes documents to time-partitioned Solr collections named by a prefix plus a date, creates
 * missing partitions under a ZooKeeper lock, and picks partitions for queries from timestamp range
 * filters. The sorted list of known partition names lives in knownPartitions; it is filled from a
 * Curator NodeCache mirror in ZooKeeper or, when empty, by listing Solr collections and matching
 * them against a regex built from the feature's date pattern. Each refresh writes the list back to
 * ZooKeeper and points the Solr alias "<collection>_alias" at the active partitions, and
 * nodeChanged applies updates written by other instances. Methods that touch knownPartitions
 * synchronize on this instance.
 */
package com.ixsadex.cloud.api.solr;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.common.PartitionByTimeFeatureConstants;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.cloud.error.FusionException;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.util.DateMathParser;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
class PartitionByTimeAssignmentStrategy implements Closeable, Serializable, DocumentAssignmentStrategy, PartitionByTimeFeatureConstants, NodeCacheListener{
  private static final Logger log = LoggerFactory.getLogger(PartitionByTimeAssignmentStrategy.class);

  /**
   * Each partition collection gets its own lock znode, so creating different partitions does not
   * serialize across processes.
   */
  private static final String LOCK_ZNODE_BASE = "/locks/collection-per-time-";
  private static final String ALIAS_SUFFIX = "_alias";

  private final CloudSolrClient solrCloudClient;
  private final PartitionByTimeFeature feature;
  private final String collection;
  /**
   * Partition names sorted ascending; an empty list means "unknown" and forces the next lookup to
   * go to Solr.
   */
  private final List<String> knownPartitions = new LinkedList<>();

  private CuratorFramework curator;

  private NodeCache partitionNodeCache = null;
  /**
   * Stat from this instance's last ZooKeeper write or last processed event, compared in
   * nodeChanged to skip echoes of our own writes.
   */
  private Stat partitionNodeCacheStat = null;

  public PartitionByTimeAssignmentStrategy(final CloudSolrClient solrClient, final PartitionByTimeFeature feature,
                                           final CuratorFramework curator, final String collection) {
    this.solrCloudClient = solrClient;
    this.feature = feature;
    this.curator = curator;
    this.collection = collection;

    // the ZK-backed partition cache is only available when a curator client is given
    if (curator != null) {
      // One znode per time-partitioned collection, for example /partitions/logs.
      String nodeCachePath = "/partitions/"+collection;
      try {
        partitionNodeCache = new NodeCache(curator, nodeCachePath);
        // Passing true loads the current znode data before start returns, so the first lookup can
        // see it.
        partitionNodeCache.start(true); // build the initial cache
        partitionNodeCache.getListenable().addListener(this);
      } catch (Exception exc) {
        // Construction does not fail on ZooKeeper errors; they are logged and the strategy
        // continues.
        log.error("Failed to initialize NodeCache at "+nodeCachePath+" due to: "+exc.getMessage(), exc);
      }
    }
  }

  private static final String bref2str(BytesRef bytesRef) {
    return bytesRef != null ? bytesRef.utf8ToString() : null;
  }

  public PartitionByTimeFeature getFeature() {
    return feature;
  }

  @Override
  public List<String> getPartitions(boolean activeOnly) throws Exception {
    return Collections.unmodifiableList(getPartitions(activeOnly, true));
  }

  protected List<String> getPartitions(boolean activeOnly, boolean fromCache) throws Exception {
    // With fromCache false the list always comes from Solr, bypassing knownPartitions.
    List<String> partitions = findPartitions(fromCache);
    return activeOnly ? filterActive(partitions) : partitions;
  }

  protected List<String> filterActive(List<String> partitions) {
    // if maxActivePartitions is defined, then we only return the newest maxActivePartitions partitions
    Integer maxActivePartitions = feature.maxActivePartitions;
    if (maxActivePartitions != null) {
      // Example: 5 partitions and maxActivePartitions 3 give numToRemove 2, keeping indices 2 to
      // 4; the result is a view on the given list.
      int numToRemove = partitions.size() - maxActivePartitions;
      if (numToRemove > 0) {
        // partitions are sorted oldest first, so drop from the front
        partitions = partitions.subList(numToRemove, partitions.size());
      }
    }

    return partitions;
  }

  /**
   * Examines the given query parameters to determine an optimal set of partitions to query for the request.
   * Currently, we look for date range filter queries on the timestamp field and select the partitions
   * covering those ranges. If no date range queries are found in the query params, then all active partitions are returned.
   */
  @Override
  public List<String> getPartitionsForQuery(MultivaluedMap<String, String> queryParams) throws Exception {
    // Only fq values on the timestamp field count, for example "ts:[NOW-7DAYS TO NOW]" when the
    // field is ts; an open "[* TO *]" range selects nothing and is skipped.
    List<String> filters = queryParams.get("fq");
    String prefixMatch = feature.timestampFieldName + ":";
    List<String> rangeQueries = new ArrayList<>();
    if (filters != null && !filters.isEmpty()) {
      for (String fq : filters) {
        if (fq.startsWith(prefixMatch)) {
          String rangeCrit = fq.substring(prefixMatch.length());
          if ("[* TO *]".equals(rangeCrit)) {
            continue;
          }
          rangeQueries.add(fq);
        }
      }
    }

    List<String> allPartitions = getPartitions(true, true);
    // With no partitions in Solr, the base collection is queried regardless of any range filters.
    if (allPartitions.isEmpty()) {
      log.warn("No filter query found to determine partitions and no time-based partitions exist in Solr," +
          " returning base collection: {}", feature.collectionId);
      return Collections.singletonList(feature.collectionId);
    }

    if (rangeQueries.isEmpty()) {
      if (log.isDebugEnabled())
        log.debug("No filter query available to select partitions, so using all partitions in Solr: "+allPartitions);
      return Collections.unmodifiableList(allPartitions);
    }

    return getCollectionsForDateRangeQueries(rangeQueries, allPartitions);
  }

  @SuppressWarnings("unchecked")
  protected synchronized List<String> findPartitions(boolean fromCache) throws Exception {
    List<String> partitions;
    if (fromCache) {
      partitions = getPartitionsFromCache();
    } else {
      partitions = null;
    }

    if (partitions == null) {
      try {
        log.debug("No partitions cached, going to Solr for a list of all collections");
        Pattern partitionMatchRegex = getPartitionMatchRegex();
        // The list is created before listing, so a SolrException leaves whatever was gathered so
        // far, normally an empty list.
        partitions = new LinkedList<>();
        Collection<String> solrCollections = CollectionAdminRequest.List.listCollections(solrCloudClient);
        for (String next : solrCollections) {
          Matcher matcher = partitionMatchRegex.matcher(next);
          if (matcher.matches())
            partitions.add(next);
        }
        log.debug("Matched {} of {} collections from Solr as partitions for {}", partitions.size(), solrCollections.size(), collection);
        Collections.sort(partitions);

        setNodeCacheValue(partitions);
      } catch (SolrException e) {
        // the cluster state may be stale; fall back to an empty list
        log.debug("No collection has been found", e);
      }
    }
    return partitions;
  }

  protected synchronized void setNodeCacheValue(List<String> partitions) {
    // The local list is replaced first so it is usable even when no NodeCache exists.
    knownPartitions.clear();
    if (!partitions.isEmpty())
      knownPartitions.addAll(partitions);

    if (partitionNodeCache == null)
      return; // NodeCache not enabled?!

    // cache in ZooKeeper to avoid round trip to Solr and support synchronization
    String listAsString = partitions.isEmpty() ? "" : StringUtils.toStringList(partitions);
    String path = partitionNodeCache.getPath();
    log.debug("Updating partition NodeCache at {} to {}", path, listAsString);
    try {
      try {
        // If ZooKeeper already holds identical text, both the write and the alias update are
        // skipped.
        byte[] storedAtPath = partitionNodeCache.getClient().getData().forPath(path);
        if (storedAtPath != null && listAsString.equals(new String(storedAtPath)))
          return; // already set properly
      } catch (KeeperException.NoNodeException ignoreAndJustCreateIt) {
        // ignore - will create in code below
      }

      // update in ZooKeeper
      try {
        // Keeping the stat of our own write lets nodeChanged ignore the event it triggers; after a
        // create the stat is null, so that first event is processed.
        partitionNodeCacheStat = partitionNodeCache.getClient().setData().forPath(path, listAsString.getBytes());
      } catch (KeeperException.NoNodeException znode) {
        // initial set of data will fail b/c the znode needs to be created
        partitionNodeCache.getClient().create().creatingParentsIfNeeded().forPath(path, listAsString.getBytes());
        partitionNodeCacheStat = null;
      }

      // The alias is refreshed only after the ZooKeeper write succeeded.
      createOrUpdateSolrAlias(filterActive(knownPartitions));
    } catch (Exception exc) {
      log.warn("Failed to set data at path {} to {} due to: {}", path, listAsString, exc.getMessage());
      // On any failure the local list is cleared so the next lookup goes back to Solr.
      knownPartitions.clear();
    }
  }

  protected synchronized List<String> getPartitionsFromCache() {
    // Returns a copy so callers cannot alter the shared list; null tells findPartitions to go to
    // Solr.
    return partitionNodeCache != null && !knownPartitions.isEmpty() ? new ArrayList<>(knownPartitions) : null;
  }

  @Override
  public synchronized void nodeChanged() throws Exception {
    log.debug("Received ZK NodeCache changed event for {} ... updating cached partition list.", collection);
    // Clearing first means absent or empty znode data leaves the cache empty, which forces a Solr
    // lookup next time.
    knownPartitions.clear();

    ChildData cachedData = partitionNodeCache != null ? partitionNodeCache.getCurrentData() : null;
    if (cachedData == null || cachedData.getData() == null || cachedData.getData().length == 0)
      return;

    // avoid processing data that comes in as a result of this local instance performing the set of the
    // data in ZK.
    if (cachedData.getStat().equals(partitionNodeCacheStat)) {
      log.debug("Our local stat is the same as the ZK NodeCache stat {}; skipping update local cache", cachedData.getStat());
      return;
    }

    String cached = new String(cachedData.getData());
    log.debug("Updating local partition cache after change to {}: {}", partitionNodeCache.getPath(), cached);
    // Both an empty string and "[]" mean no partitions; otherwise comma-separated names are sorted
    // and the alias is repointed.
    if (!cached.isEmpty() && !"[]".equals(cached)) {
      knownPartitions.addAll(Arrays.asList(cached.split(",")));
      Collections.sort(knownPartitions);
      createOrUpdateSolrAlias(filterActive(knownPartitions));
    }
    partitionNodeCacheStat = cachedData.getStat();
  }

  protected Pattern getPartitionMatchRegex() {
    // Date tokens become capture groups; "yyyy" must be replaced before "yy", or it would turn
    // into two two-digit groups.
    String dtRegex = feature.getDateTimePattern();

    dtRegex = dtRegex.replace("yyyy", "(\\d{4})");
    dtRegex = dtRegex.replace("yy", "(\\d{2})");
    dtRegex = dtRegex.replace("MM", "(1[0-2]|0[1-9])");
    dtRegex = dtRegex.replace("dd", "(3[0-1]|[0-2][0-9])");

    String underscore = "";
    int hoursAt = dtRegex.indexOf("_HH");
    // Everything from the hour token on is dropped and replaced by optional hour and minute
    // groups, so a "yyyy_MM_dd_HH" pattern with prefix "logs_" matches logs_ plus year, month and
    // day, optionally followed by _HH and then _mm.
    if (hoursAt != -1) {
      dtRegex = dtRegex.substring(0, hoursAt);
      underscore = "_";
    } else {
      hoursAt = dtRegex.indexOf("HH");
      if (hoursAt != -1)
        dtRegex = dtRegex.substring(0, hoursAt);
    }

    dtRegex += "("+underscore+"(2[0-3]|[0-1][0-9]))?("+underscore+"([0-5][0-9]))?";

    return Pattern.compile(feature.getPartitionNamePrefix() + dtRegex);
  }

  @Override
  public String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception {
    // The partition name comes from the document's timestamp alone.
    String collectionPerTimeFrame = getCollectionNameForDoc(doc);

    // this method has a race condition in that a document could be assigned to a time partition and then
    // try to write to the collection before it actually exists in Solr.

    // we can avoid going to Solr if this collection was seen before
    synchronized (this) {
      // Under the instance lock, a name already known avoids any Solr call; otherwise
      // findPartitions(false) fetches a fresh list from Solr.
      if (knownPartitions.contains(collectionPerTimeFrame))
        return collectionPerTimeFrame;
    }

    List<String> partitions = findPartitions(false);
    if (!partitions.contains(collectionPerTimeFrame))
      createCollectionPerTimeFrame(solrCloudClient, collectionPerTimeFrame);

    return collectionPerTimeFrame;
  }

  @Override
  public synchronized void deletePartition(String partitionId) {
    throw new NotImplementedException("deletePartition");
  }

  @Override
  public synchronized void deleteAllPartitions() {
    throw new NotImplementedException("deleteAllPartitions");
  }

  @Override
  public void doScheduledMaintenanceOnPartitions() {
    throw new NotImplementedException("doScheduledMaintenanceOnPartitions");
  }

  /**
   * Throws an Exception when the timestamp field is missing and an IllegalArgumentException when
   * its value cannot be parsed.
   */
  String getCollectionNameForDoc(PipelineDocument doc) throws Exception {
    String timestampFieldName = feature.timestampFieldName;
    Object obj = doc.getFirstFieldValue(timestampFieldName);
    if (obj == null) {
      String errMsg = "Timestamp field "+timestampFieldName+" not set on doc "+doc.getId();
      // The full document is included only when trace logging is enabled, though it is logged at
      // error level.
      if (log.isTraceEnabled())
        log.error(errMsg+"; doc: "+doc);

      throw new Exception(errMsg);
    }

    Date timestamp;
    try {
      timestamp = asTimestamp(obj);
    } catch (ParseException | DateTimeParseException pe) {
      throw new IllegalArgumentException("Cannot parse " + obj + " for " + timestampFieldName + " into a Date due to: " + pe);
    }

    return feature.getCollectionNameForDate(feature.findPartitionDate(timestamp));
  }

  CollectionAdminRequest.Create getCreateCollectionCmd(DocCollection collectionFromContext, final int numLiveNodes, final String collectionName) {
    // Unset shard and replica counts come from the context collection; for example 2 slices,
    // replication factor 2 and 3 live nodes give 4 cores and ceil(4/3) = 2 for maxShardsPerNode.
    int shards = feature.numShards != null ? feature.numShards : collectionFromContext.getSlices().size();
    int rf = feature.replicationFactor != null ? feature.replicationFactor : collectionFromContext.getReplicationFactor();

    // create only what is needed across the cluster
    double numCores = (double) shards * rf;
    int maxShardsPerNode = (int) Math.ceil(numCores / numLiveNodes);

    // fall back to the config of the context collection
    CollectionAdminRequest.Create cmd = CollectionAdminRequest.createCollection(collectionName,
        feature.configName != null ? feature.configName : (String) collectionFromContext.get("config"), shards, rf);
    cmd.setMaxShardsPerNode(maxShardsPerNode);

    // copy the replica placement policy from the context collection
    cmd.setPolicy((String) collectionFromContext.get("policy"));

    return cmd;
  }

  protected void createCollectionPerTimeFrame(CloudSolrClient solrCloudClient, final String collectionName) throws Exception {
    // The live-node count feeds maxShardsPerNode, and zero nodes fail fast with a FusionException
    // before any lock is taken.
    final int numLiveNodes = solrCloudClient.getZkStateReader().getClusterState().getLiveNodes().size();
    if (numLiveNodes == 0) {
      String error = "There are no live Solr nodes in the cluster!" +
          " At least one Solr node must be live to create the "+collectionName+" collection;" +
          " please retry again once Solr is online.";
      log.error(error);
      throw new FusionException(error);
    }

    // we need to create the collection for this time partition
    log.info("Collection {} not found; acquiring inter-process lock needed to create it.", collectionName);

    DocCollection collectionFromContext = solrCloudClient.getZkStateReader().getClusterState().getCollection(feature.collectionId);

    final CollectionAdminRequest.Create cmd = getCreateCollectionCmd(collectionFromContext, numLiveNodes, collectionName);

    final long startMs = System.currentTimeMillis();
    CuratorFramework curatorClient = curator;
    // Without a shared Curator client, a temporary one is built from Solr's ZooKeeper host and
    // closed in the finally block.
    if (curatorClient == null) {
      // create a new client for use with the inter-process semaphore (lock)
      curatorClient = CuratorFrameworkFactory.newClient(solrCloudClient.getZkHost(), new ExponentialBackoffRetry(1000, 3));
      curatorClient.start();
    }

    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorClient, LOCK_ZNODE_BASE+collectionName);
    try {
      lock.acquire(); // wait to acquire the lock.

      // after getting the lock ... refresh state to ensure this collection wasn't already created
      solrCloudClient.getZkStateReader().forceUpdateCollection(collectionName);
      if (solrCloudClient.getZkStateReader().getClusterState().hasCollection(collectionName)) {
        log.info("After lock acquired, collection {} already created by another process ... skipping", collectionName);
        return;
      }

      log.info("After lock acquired, creating new collection {}", collectionName);
      cmd.process(solrCloudClient);
      synchronized (this) {
        // Clearing forces the next lookup to list collections from Solr, which now include the new
        // one.
        knownPartitions.clear();
      }
    } finally {
      // release the lock so that another process can acquire it immediately
      if (lock.isAcquiredInThisProcess())
        lock.release();

      // if we created a new client then close it
      if (curatorClient != curator)
        curatorClient.close();

      log.info("Released the cluster-wide lock for creating collection {}, took {} ms", collectionName, (System.currentTimeMillis() - startMs));
    }
  }

  protected Date asTimestamp(Object obj) throws ParseException {
    // Strings are parsed as ISO-8601 instants, Date and Calendar are used directly, Long is epoch
    // milliseconds, and any other type, including Integer, goes through toString() and
    // Instant.parse.
    Date ts;
    if (obj instanceof String) {
      ts = new Date(Instant.parse((String) obj).toEpochMilli());
    } else if (obj instanceof Date) {
      ts = (Date) obj;
    } else if (obj instanceof Calendar) {
      ts = ((Calendar) obj).getTime();
    } else if (obj instanceof Long) {
      ts = new Date((Long) obj);
    } else {
      ts = new Date(Instant.parse(obj.toString()).toEpochMilli());
    }
    return ts;
  }

  public synchronized void populateKnownPartitions() {
    // Clears the cache and re-lists from Solr, which also rewrites the znode and alias; the
    // filtered result is discarded and errors are only logged.
    try {
      knownPartitions.clear();
      getPartitions(true, false);
    }catch(Exception e){
      log.error("Exception getting partitions. Exception {}", e);
    }
  }

  public void createOrUpdateSolrAlias(){
    try {
      createOrUpdateSolrAlias(getPartitions(true, true));
    } catch (Exception exc) {
      log.error("Failed to create/update alias for time partitioned collection " + collection, exc);
    }
  }

  protected void createOrUpdateSolrAlias(List<String> partitions) {
    // An empty list leaves the existing alias untouched; otherwise the alias is pointed at the
    // comma-joined partition names.
    if (!partitions.isEmpty()) {
      log.debug("Updating Solr alias {} to contain partitions: {}", collection, partitions);
      try {
        CollectionAdminRequest.CreateAlias createAliasCmd =
            CollectionAdminRequest.createAlias(collection + ALIAS_SUFFIX, Joiner.on(",").join(partitions));
        solrCloudClient.request(createAliasCmd);
      } catch (Exception e) {
        log.error("Failed to create/update alias for time partitioned collection " + collection, e);
      }
    }
  }

  public void deleteAlias(){
    try {
      CollectionAdminRequest.DeleteAlias deleteAliasCmd =
          CollectionAdminRequest.deleteAlias(collection + ALIAS_SUFFIX);
      solrCloudClient.request(deleteAliasCmd);
    } catch (Exception e) {
      log.error("Failed to delete alias for time partitioned collection {}. Exception {}", collection, e);
    }
  }

  protected List<String> getCollectionsForDateRangeQueries(List<String> rangeQueries, List<String> partitions) throws Exception {
    // with two range queries we don't know which one should drive collection selection, so
    // the intersection of the collections selected for each query is used

    if (rangeQueries.size() > 2)
      throw new IllegalArgumentException("Please consolidate date range filter criteria to at most 2 clauses!");

    // With two range clauses, only partitions selected by both are returned.
    if (rangeQueries.size() == 2) {
      List<String> query1Slice = getCollectionsForDateRangeQuery(rangeQueries.get(0), partitions);
      List<String> query2Slice = getCollectionsForDateRangeQuery(rangeQueries.get(1), partitions);
      List<String> commonSlices = (List<String>) CollectionUtils.intersection(query1Slice, query2Slice);
      return commonSlices;
    } else {
      return getCollectionsForDateRangeQuery(rangeQueries.get(0), partitions);
    }
  }

  protected List<String> getCollectionsForDateRangeQuery(final String rangeQuery, final List<String> partitions) throws Exception {
    // The text before the first ':' is used as the default field; only a range such as
    // "ts:[NOW-1DAY TO NOW]" is accepted.
    Query luceneQuery = new StandardQueryParser().parse(rangeQuery, rangeQuery.substring(0, rangeQuery.indexOf(":")));

    if (!(luceneQuery instanceof TermRangeQuery))
      throw new IllegalArgumentException("Failed to parse " + rangeQuery + " into a Lucene range query!");

    TermRangeQuery rq = (TermRangeQuery) luceneQuery;
    String lower = bref2str(rq.getLowerTerm());
    String upper = bref2str(rq.getUpperTerm());

    if (lower == null && upper == null)
      return partitions;

    // An open bound extends to the first or last partition, and toIndex + 1 makes the upper
    // partition inclusive.
    int fromIndex = lower != null ? mapDateToExistingCollectionIndex(lower, partitions) : 0;
    int toIndex = upper != null ? mapDateToExistingCollectionIndex(upper, partitions) : partitions.size() - 1;

    return partitions.subList(fromIndex, toIndex + 1);
  }

  protected int mapDateToExistingCollectionIndex(String dateCrit, List<String> partitions) throws ParseException {
    // Date math is resolved relative to now, and upper-casing lets lower-case input such as
    // "now-1day" parse; the date is turned into a partition name and located by string comparison.
    Date collDate = DateMathParser.parseMath(null, dateCrit.toUpperCase());
    String coll = feature.getCollectionNameForDate(collDate);

    int size = partitions.size();
    int lastIndex = size - 1;
    // partitions must be non-empty here; getPartitionsForQuery returns early when there are none.
    if (coll.compareTo(partitions.get(lastIndex)) > 0)
      return lastIndex; // outside the range

    // The scan returns an exact match, or else the last partition whose name sorts before the
    // target; for [p1, p3, p5] and target p4, index 1 (p3) is returned, and a target before p1
    // gives 0.
    int index = 0;
    for (int i=0; i < size; i++) {
      if (coll.equals(partitions.get(i))) {
        index = i;
        break;
      }

      if (i < lastIndex && coll.compareTo(partitions.get(i+1)) < 0) {
        index = i;
        break;
      }
    }

    return index;
  }

  @Override
  public void close() throws IOException {
    // Only the NodeCache is closed; the Curator client passed to the constructor is left open.
    if (partitionNodeCache != null)
      partitionNodeCache.close();
  }
}
