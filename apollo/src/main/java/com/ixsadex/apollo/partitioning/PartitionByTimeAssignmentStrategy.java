package com.ixsadex.apollo.partitioning;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.common.PartitionByTimeFeatureConstants;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.solr.client.CollectionsAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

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
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.util.DateMathParser;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionByTimeAssignmentStrategy implements Closeable, Serializable, DocumentAssignmentStrategy, PartitionByTimeFeatureConstants, NodeCacheListener {
  private static final Logger log = LoggerFactory.getLogger(PartitionByTimeAssignmentStrategy.class);

  private static final String LOCK_ZNODE_BASE = "/locks/collection-per-time-";
  private static final String ALIAS_SUFFIX = "_alias";

  private final SolrCloudClient solrCloudClient;
  private final PartitionByTimeFeature feature;
  private final String collection;
  private final List<String> knownPartitions = new LinkedList<>();
  private NodeCache partitionNodeCache = null;
  private Stat partitionNodeCacheStat = null;

  public PartitionByTimeAssignmentStrategy(SolrClient solrClient, PartitionByTimeFeature feature, CuratorFramework curator, String collection) {
    if (!(solrClient instanceof SolrCloudClient))
      throw new IllegalStateException(getClass().getSimpleName()+" only works when running in SolrCloud mode!");

    this.solrCloudClient = (SolrCloudClient)solrClient;
    this.feature = feature;
    this.collection = collection;

    if (curator != null) {
      String nodeCachePath = "/partitions/" + collection;
      try {
        partitionNodeCache = new NodeCache(curator, nodeCachePath);
        partitionNodeCache.start(true);
        partitionNodeCache.getListenable().addListener(this);
      } catch (Exception exc) {
        log.error("Failed to initialize NodeCache at "+nodeCachePath+" due to: "+exc.getMessage(), exc);
      }
    }
  }

  public PartitionByTimeFeature getFeature() {
    return feature;
  }

  @Override
  public List<String> getPartitions(boolean activeOnly) throws Exception {
    return Collections.unmodifiableList(getPartitions(activeOnly, true));
  }

  protected List<String> getPartitions(boolean activeOnly, boolean fromCache) throws Exception {
    List<String> partitions = findPartitions(fromCache);
    return activeOnly ? filterActive(partitions) : partitions;
  }

  protected List<String> filterActive(List<String> partitions) {
    Integer maxActivePartitions = feature.maxActivePartitions;
    if (maxActivePartitions != null) {
      int numToRemove = partitions.size() - maxActivePartitions;
      if (numToRemove > 0)
        partitions = partitions.subList(numToRemove, partitions.size());
    }
    return partitions;
  }

  @Override
  public List<String> getPartitionsForQuery(MultivaluedMap<String, String> queryParams) throws Exception {
    // build a list of range queries if any (just gets date range filters)
    List<String> filters = queryParams.get("fq");
    String prefixMatch = feature.timestampFieldName+":";
    List<String> rangeQueries = new ArrayList<String>();
    if (filters != null && !filters.isEmpty()) {
      for (String fq : filters) {
        if (fq.startsWith(prefixMatch)) {
          // this is the timestamp field filter, might be a range query we care about ...
          String rangeCrit = fq.substring(prefixMatch.length());

          if (!"[* TO *]".equals(rangeCrit))
            rangeQueries.add(fq); // remember all range queries

        }
      }
    }

    List<String> allPartitions = getPartitions(true, true);
    if (allPartitions.isEmpty()) {
      log.warn("No filter query found to determine partitions and no time-based partitions exist in Solr, returning base collection: {}", feature.collectionId);
      return Collections.singletonList(feature.collectionId);
    }

    if (rangeQueries.isEmpty()) {
      if (log.isDebugEnabled())
        log.debug("No filter query available to select partitions, so using all partitions in Solr: {}", allPartitions);
      return Collections.unmodifiableList(allPartitions);
    }

    return getCollectionsForDateRangeQueries(rangeQueries, allPartitions);
  }

  protected synchronized List<String> findPartitions(boolean fromCache) throws Exception {
    List<String> partitions = fromCache ? getPartitionsFromCache() : null;
    if (partitions == null) {
      Pattern partitionMatchRegex = getPartitionMatchRegex();

      // in-memory cache not set (empty on startup) so get data from Solr
      partitions = new LinkedList<>();
      Collection<String> solrCollections = getCollectionsFromSolr();
      for (String next : solrCollections) {
        Matcher matcher = partitionMatchRegex.matcher(next);
        if (matcher.matches()) {
          partitions.add(next);
        }
      }
      log.debug("Matched {} of {} collections from Solr as partitions for {}", partitions.size(), solrCollections.size(), collection);
      Collections.sort(partitions);
      
      // Both "partitions" and "knownPartitions" are managed here to be updated together.
      setNodeCacheValue(partitions);
    }
    return partitions;
  }

  protected synchronized void setNodeCacheValue(List<String> partitions) {
    knownPartitions.clear();
    if (!partitions.isEmpty())
      knownPartitions.addAll(partitions);

    if (partitionNodeCache == null)
      return;

    String listAsString = partitions.isEmpty() ? "" : StringUtils.toStringList(partitions);
    String path = partitionNodeCache.getPath();
    log.debug("Updating partition NodeCache at {} to {}", path, listAsString);
    try {
      // avoids a write if we haven't really changed anything to be efficient
      try {
        byte[] storedAtPath = partitionNodeCache.getClient().getData().forPath(path);
        if (storedAtPath != null && listAsString.equals(new String(storedAtPath)))
         return; // no change
      } catch (KeeperException.NoNodeException noNode) {
        // ignore this one - listAsString could be ""
      }
      
      // create the node if it does not exist yet
      try {
        partitionNodeCacheStat = partitionNodeCache.getClient().setData().forPath(path, listAsString.getBytes());
      } catch (KeeperException.NoNodeException noNode) {
        partitionNodeCache.getClient().create().creatingParentsIfNeeded().forPath(path, listAsString.getBytes());
        partitionNodeCacheStat = null;
      }
      
      createOrUpdateSolrAlias(filterActive(knownPartitions));
    } catch (Exception exc) {
      log.warn("Failed to set data at path {} to {} due to: {}", path, listAsString, exc.getMessage());
      // Clear the cache so that retries will fix the state.
      knownPartitions.clear();
    }
  }

  protected synchronized List<String> getPartitionsFromCache() {
    return (partitionNodeCache != null && !knownPartitions.isEmpty()) ? new ArrayList<>(knownPartitions) : null;
  }

  @Override
  synchronized public void nodeChanged() throws Exception {
    log.debug("Received ZK NodeCache changed event for {} ... updating cached partition list.", collection);

    knownPartitions.clear();
    ChildData cachedData = (partitionNodeCache != null) ? partitionNodeCache.getCurrentData() : null;
    if (cachedData == null || cachedData.getData() == null || cachedData.getData().length == 0)
      return;

    // avoids cycles when we set the value in the NodeCache
    if (cachedData.getStat().equals(partitionNodeCacheStat)) {
      log.debug("Our local stat is the same as the ZK NodeCache stat {}; skipping update local cache", cachedData.getStat());
      return;
    }

    String cached = new String(cachedData.getData());
    log.debug("Updating local partition cache after change to {}: {}", partitionNodeCache.getPath(), cached);
    if (!cached.isEmpty() && !"[]".equals(cached)) {
      knownPartitions.addAll(Arrays.asList(cached.split(",")));
      Collections.sort(knownPartitions);
      createOrUpdateSolrAlias(filterActive(knownPartitions));
    }
    partitionNodeCacheStat = cachedData.getStat();
  }

  protected Pattern getPartitionMatchRegex() {
    String dtRegex = feature.getDateTimePattern();

    // build a regular expression so we can filter out only the collections we need
    dtRegex = dtRegex.replace("yyyy", "(\\d{4})");
    dtRegex = dtRegex.replace("yy", "(\\d{2})");
    dtRegex = dtRegex.replace("MM", "(1[0-2]|0[1-9])");
    dtRegex = dtRegex.replace("dd", "(3[0-1]|[0-2][0-9])");
    String underscore = "";
    int hoursAt = dtRegex.indexOf("_HH");
    if (hoursAt != -1) {
      dtRegex = dtRegex.substring(0, hoursAt);
      underscore = "_";
    } else {
      hoursAt = dtRegex.indexOf("HH");
      if (hoursAt != -1) {
        dtRegex = dtRegex.substring(0, hoursAt);
      }
    }
    // 00:00 -> 23:59
    dtRegex +=
        "(" + underscore + "(2[0-3]|[0-1][0-9]))?(" + underscore + "([0-5][0-9]))?";

    return Pattern.compile(feature.getPartitionNamePrefix() + dtRegex);
  }

  @Override
  public String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception {
    String collectionPerTimeFrame = getCollectionNameForDoc(doc);

    // if it is already in the known list of partitions, we know we already have a physical collection created
    // this path avoids doing a stat in ZK
    synchronized (this) {
      if (knownPartitions.contains(collectionPerTimeFrame))
        return collectionPerTimeFrame;
    }

    // fetch the current list of partitions from Solr instead of the cache
    List<String> partitions = findPartitions(false);
    if (!partitions.contains(collectionPerTimeFrame))
      createCollectionPerTimeFrame(solrCloudClient, collectionPerTimeFrame);

    return collectionPerTimeFrame;
  }

  @Override
  synchronized public void deletePartition(String partitionId) throws Exception {
    // get a list of all available partitions (not using the cache intentionally here)
    List<String> partitions = getPartitions(false, false);
    if (!partitions.contains(partitionId))
      throw new IllegalArgumentException(partitionId + " is not a partition of " + feature.collectionId);

    // Ensure our alias is updated when a partition is deleted
    List<String> updateAlias = new ArrayList<>();
    updateAlias.addAll(knownPartitions);
    updateAlias.remove(partitionId);
    createOrUpdateSolrAlias(updateAlias);

    solrCloudClient.deleteCollection(partitionId, false);
  }

  @Override
  synchronized public void deleteAllPartitions() throws Exception {
    knownPartitions.clear();

    // Drop the alias pointing at the time based collections
    deleteAlias();

    List<String> partitions = getPartitions(false, false);
    for (String p : partitions)
      solrCloudClient.deleteCollection(p, false);
    log.info("Deleted {} partitions for {}", partitions.size(), feature.collectionId);
  }

  @Override
  public void doScheduledMaintenanceOnPartitions() throws Exception {
    // time to delete expired partitions? if not doing cleanup, then no-op here
    if (feature.deleteExpired && feature.maxActivePartitions != null) {
      // get a list of all available partitions (not using the cache intentionally here)
      List<String> partitions = getPartitions(false, false);
      Integer maxActivePartitions = feature.maxActivePartitions;

      int diff = partitions.size() - maxActivePartitions;
      if (diff > 0) {
        log.info("Found {} partitions for {} but only {} are allowed, deleting {} expired partitions.", partitions.size(), feature.collectionId, maxActivePartitions, diff);
        for (int p = 0; p < diff; p++) {
          String expiredPart = partitions.get(p);
          deletePartition(expiredPart);
          log.info("Deleted expired partition {} during scheduled maintenance.", expiredPart);
        }
      }
    }

    if (feature.preemptiveCreateEnabled) {
      // get the current time using the feature's timezone
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone(feature.getTimezoneId()));

      // find the next partition date (the earliest possible date for a new collection)
      Date partitionForNow = feature.findPartitionDate(now.getTime());
      Date nextPartitionStartDate = feature.findNextPartitionStartDate(partitionForNow);
      long schedulerMs = TimeUnit.MILLISECONDS.convert(feature.scheduleIntervalMinutes, TimeUnit.MINUTES);

      // if the next partition time is coming up within the next maintenance cycle, go ahead and create it
      if (now.getTimeInMillis() + schedulerMs > nextPartitionStartDate.getTime()) {
        String collectionPerTimeFrame = feature.getCollectionNameForDate(nextPartitionStartDate);

        // only create it if Solr does not already have it
        if (!getCollectionsFromSolr().contains(collectionPerTimeFrame)) {
          createCollectionPerTimeFrame(solrCloudClient, collectionPerTimeFrame);
          log.info("Pre-emptively created next partition {} during scheduled maintenance.", collectionPerTimeFrame);
        }
      }
    }
  }

  String getCollectionNameForDoc(PipelineDocument doc) throws Exception {
    String timestampFieldName = feature.timestampFieldName;
    Object obj = doc.getFirstFieldValue(timestampFieldName);
    if (obj == null) {
      String errMsg = "Timestamp field " + timestampFieldName + " not set on doc " + doc.getId();
      if (log.isTraceEnabled())
        log.error(errMsg + "; doc: " + doc);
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

  CollectionsAPI.CreateCollectionCmd getCreateCollectionCmd(ZookeeperAPI.CollectionInfo collectionFromContext, int numLiveNodes, String collectionName) {
    // replicate base collection settings before we create the time-based collection
    int shards = (feature.numShards != null) ? feature.numShards : collectionFromContext.shards.size();
    int rf = (feature.replicationFactor != null) ? feature.replicationFactor : collectionFromContext.replicationFactor;
    double numCores = (double)shards * rf;
    int maxShardsPerNode = (int)Math.ceil(numCores / numLiveNodes);

    // Task to create time-based collection
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd(collectionName, shards, rf);
    cmd.collectionConfigName = (feature.configName != null) ? feature.configName : collectionFromContext.configName;
    cmd.addAdditionalProperty("maxShardsPerNode", maxShardsPerNode);
    cmd.addAdditionalProperty("async", new Boolean(true));    
    
    if(collectionFromContext.policy != null){
      cmd.addAdditionalProperty("policy", collectionFromContext.policy);
    }
    
    return cmd;
  }

  protected void createCollectionPerTimeFrame(SolrCloudClient solrCloudClient, String collectionName) throws Exception {
    // log the creation event as this can take several seconds to finish.
    log.info("Collection {} not found; acquiring inter-process lock needed to create it.", collectionName);

    ZookeeperAPI.ClusterState clusterState = solrCloudClient.getClusterState();
    int numLiveNodes = clusterState.live_nodes.size();
    if (numLiveNodes < 1) {
      String error = "There are no live Solr nodes in the cluster! At least one Solr node must be live to create the " + collectionName + " collection; please retry again once Solr is online.";
      log.error(error);
      throw new IllegalStateException(error);
    }

    CollectionsAPI.CreateCollectionCmd cmd = getCreateCollectionCmd(clusterState.collections.get(feature.collectionId), numLiveNodes, collectionName);

    long startMs = System.currentTimeMillis();

    CuratorFramework curator = solrCloudClient.getCuratorFramework();

    // get a lock to ensure only 1 node in the cluster is trying to create time-based collection @ the same time
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curator, LOCK_ZNODE_BASE+collectionName);
    lock.acquire();
    try {
      // once we get the lock, go directly to check Solr for the collection to avoid a race condition
      if (!getCollectionsFromSolr().contains(collectionName)) {
        log.info("After lock acquired, creating new collection {}", collectionName);
        solrCloudClient.createCollection(cmd);
        
        // always refresh the listing of collections after creating a new one
        synchronized (this) {
          // force the cache to be rebuilt on the next call
          knownPartitions.clear();
        }
      } else {
        log.info("After lock acquired, collection {} already created by another process ... skipping", collectionName);
      }
    } finally {
      lock.release();
      log.info("Released the cluster-wide lock for creating collection {}, took {} ms", collectionName, (System.currentTimeMillis() - startMs));
    }
  }

  protected Date asTimestamp(Object obj) throws ParseException {
    Date ts;
    if (obj instanceof String) {
      ts = new Date(Instant.parse((String)obj).toEpochMilli());
    } else if (obj instanceof Date) {
      ts = (Date) obj;
    } else if (obj instanceof Calendar) {
      ts = ((Calendar) obj).getTime();
    } else if (obj instanceof Long) {
      ts = new Date(((Long) obj).longValue());
    } else {
      ts = new Date(Instant.parse(obj.toString()).toEpochMilli());
    }
    return ts;
  }

  /**
   * Populates an in-memory list of existing collections in Solr
   * following the time-based pattern for the collection.
   */
  public synchronized void populateKnownPartitions() {
    try {
      // Populate from Solr. This will also set the in-memory version in the node cache which schedules
      // the alias to actually be added to Solr.
      this.knownPartitions.clear();
      getPartitions(true, false);
    } catch (Exception e) {
      log.error("Exception getting partitions. Exception {}", e);
    }
  }
  
  public void createOrUpdateSolrAlias() {
    try {
      createOrUpdateSolrAlias(getPartitions(true, true));
    } catch (Exception exc) {
      log.error("Failed to create/update alias for time partitioned collection " + collection, exc);
    }
  }

  /**
   * Creates a Solr alias for the time based partitioned collection.
   */
  protected void createOrUpdateSolrAlias(List<String> partitions) {
    if(!partitions.isEmpty()){
      log.debug("Updating Solr alias {} to contain partitions: {}", collection, partitions);
      // Add the wt param so we get JSON, default is javabin
      MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
      params.add("wt", "json");
      params.add("name", collection + ALIAS_SUFFIX);
      params.add("action", "CREATEALIAS");

      try {
        // Format the collections or partitions list to feed params "collections" with the form
        // collectionName1,collectionName2,...,lastCollectionName
        params.add("collections", Joiner.on(",").join(partitions));
        solrCloudClient.getCollectionsAPI().doGetRequest("/admin/collections", params);      
      } catch (Exception e) {
        log.error("Failed to create/update alias for time partitioned collection " + collection, e);
      }      
    }
  }
  
  /**
   * Delete the Solr alias pointed at the time based partitioned collection.
   */
  public void deleteAlias() {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.add("wt", "json");
    params.add("name", collection + ALIAS_SUFFIX);
    params.add("action", "DELETEALIAS");
    
    try {
      solrCloudClient.getCollectionsAPI().doGetRequest("/admin/collections", params);
    } catch (Exception e) {
      log.error("Failed to delete alias for time partitioned collection {}. Exception {}", collection, e);
    }
  }

  protected List<String> getCollectionsForDateRangeQueries(List<String> rangeQueries, List<String> partitions) throws Exception {
    if (rangeQueries.size() > 2)
      throw new IllegalArgumentException("Please consolidate date range filter criteria to at most 2 clauses!");

    if (rangeQueries.size() == 2) {
      // find common collections ...
      List<String> query1Slice = getCollectionsForDateRangeQuery(rangeQueries.get(0), partitions);
      List<String> query2Slice = getCollectionsForDateRangeQuery(rangeQueries.get(1), partitions);
      List<String> commonSlices = (List<String>)CollectionUtils.intersection(query1Slice, query2Slice);
      return commonSlices;
    }

    // only one date range query ...
    return getCollectionsForDateRangeQuery(rangeQueries.get(0), partitions);
  }

  protected List<String> getCollectionsForDateRangeQuery(String rangeQuery, List<String> partitions) throws Exception {
    Query luceneQuery = new StandardQueryParser().parse(rangeQuery, rangeQuery.substring(0, rangeQuery.indexOf(":")));
    if (!(luceneQuery instanceof TermRangeQuery))
      throw new IllegalArgumentException("Failed to parse " + rangeQuery + " into a Lucene range query!");

    TermRangeQuery rq = (TermRangeQuery)luceneQuery;
    String lower = bref2str(rq.getLowerTerm());
    String upper = bref2str(rq.getUpperTerm());

    // no values were set for both ends of the range, so just return all collections
    if (lower == null && upper == null)
      return partitions;

    // try to get some index of the lower and upper collection boundaries
    int fromIndex = lower != null ? mapDateToExistingCollectionIndex(lower, partitions) : 0;
    int toIndex = upper != null ? mapDateToExistingCollectionIndex(upper, partitions) : partitions.size()-1;

    return partitions.subList(fromIndex, toIndex+1);
  }

  protected int mapDateToExistingCollectionIndex(String dateCrit, List<String> partitions) throws ParseException {
    // Translate date crit to a date
    Date collDate = DateMathParser.parseMath(null, dateCrit.toUpperCase());
    String coll = feature.getCollectionNameForDate(collDate);

    int size = partitions.size();
    int lastIndex = size - 1;

    // Beyond the end of the list of collection names
    if (coll.compareTo(partitions.get(lastIndex)) > 0) {
      return lastIndex;
    }

    // Find the highest collection which is <= the one generated for this date
    int index = 0;
    for (int a=0;a<size;a++) {
      String partition = partitions.get(a);
      if (coll.equals(partition)) {
        index = a;
        break;
      } else if (a < lastIndex) {
        if (coll.compareTo(partitions.get(a+1)) < 0) {
          index = a;
          break;
        }
      }
    }

    return index;
  }

  private static final String bref2str(BytesRef bytesRef) {
    return bytesRef != null ? bytesRef.utf8ToString() : null;
  }

  private Collection<String> getCollectionsFromSolr() throws Exception {
    Collection<String> solrCollections = null;
    log.debug("No partitions cached, going to Solr for a list of all collections");
    try {
      solrCollections = solrCloudClient.listCollections();
    } catch (Exception exc) {      
      log.error("Lookup all collections in Solr failed due to: " + exc
          + "; will retry after a brief wait ...");
      try {
        Thread.sleep(500L);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
      solrCollections = solrCloudClient.listCollections();
    }

    return solrCollections;
  }

  @Override
  public void close() throws IOException {
    if (partitionNodeCache != null)
      partitionNodeCache.close();
  }
}
