package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HistoryStore that uses Solr as the storage engine
 */
@Singleton
public class SolrHistoryStore extends HistoryStore {

  private static final Logger log = LoggerFactory.getLogger(SolrHistoryStore.class);

  public static final String DEFAULT_HISTORY_COLLECTION_NAME = "system_history";
  public static final String DEFAULT_HISTORY_CLUSTER_NAME = "default";
  public static final String SERVICE_FIELD = "service_s";
  public static final String ITEM_FIELD = "item_s";
  public static final String LEVEL_FIELD = "level_s";
  public static final String SERVICE_LEVEL = "service";
  public static final String ITEM_LEVEL = "item";
  public static final String TIMESTAMP_FIELD = "start_tdt";
  public static final String DEFAULT_TIME_RANGE = "[NOW-30DAYS/DAY TO NOW]";

  private static final String LOCK_ZNODE = "/core/locks/" + SolrHistoryStore.class.getSimpleName();

  private final ConfigurationComponent configurationComponent;
  private final CollectionManager collectionManager;
  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;
  private final CuratorComponent curatorComponent;
  private final ObjectMapper mapper;
  private final LinkManager linkManager;
  private final String collectionName;
  private final String clusterName;

  /**
   * Class constructor.
   * @param configurationComponent the {@link ConfigurationComponent} to be used
   * @param collectionManager the {@link CollectionManager} to be used
   * @param collectionComponent the {@link CollectionComponent} to be used
   * @param curatorComponent the {@link CuratorComponent} to be used
   * @param searchClusterComponent the {@link SearchClusterComponent} to be used
   * @param mapper the {@link ObjectMapper} to be used
   * @param linkManager the {@link LinkManager} to be used
   */
  @Inject
  public SolrHistoryStore(ConfigurationComponent configurationComponent,
                          CollectionManager collectionManager,
                          CollectionComponent collectionComponent,
                          CuratorComponent curatorComponent,
                          SearchClusterComponent searchClusterComponent,
                          ObjectMapper mapper,
                          LinkManager linkManager) {
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.collectionComponent = collectionComponent;
    this.curatorComponent = curatorComponent;
    this.searchClusterComponent = searchClusterComponent;
    this.mapper = mapper;
    this.linkManager = linkManager;
    this.collectionName = getHistoryCollectionName();
    this.clusterName = getHistoryClusterName();
  }

  /**
   * Get or create the {@link Collection} related to the history and wait until the collection is present.
   * @param curatorComponent the {@link CuratorComponent} to be used
   * @param searchClusterComponent the {@link SearchClusterComponent} to be used
   * @param collectionComponent the {@link CollectionComponent} to be used
   * @param linkManager the {@link LinkManager} to be used
   */
  @WhenReady
  public void init(CuratorComponent curatorComponent,
                   SearchClusterComponent searchClusterComponent,
                   CollectionComponent collectionComponent,
                   LinkManager linkManager) {
    final Optional<Collection> coll = getOrCreateCollection();
    if (coll.isPresent()) {
      /*
       Wait for the collection to show up in the components so that immediate calls
       to the history resource don't fail.
        */
      Long waitUntil = System.currentTimeMillis() + 10000;
      final String collectionId = coll.get().id;

      while (!collectionComponent.hasCollection(collectionId)) {
        log.info("Waiting for CollectionComponent's cache to see new " + collectionId + " collection");
        if (System.currentTimeMillis() > waitUntil) {
          log.error("Timed out waiting for collectionComponent's cache to register that " + collectionId +
              " is present. Immediate calls to the history resource may fail");
          return;
        }
        try {
          Thread.sleep(500L);
        } catch (InterruptedException e) {
          log.warn("Interrupted while waiting for " + collectionId + " to show up in CollectionComponent cache.");
          return;
        }
      }
    }
  }

  private String getHistoryCollectionName() {
    return configurationComponent.getString("com.ixsadex.apollo.history.collectionName", DEFAULT_HISTORY_COLLECTION_NAME);
  }

  private String getHistoryClusterName() {
    return configurationComponent.getString("com.ixsadex.apollo.history.clusterName", DEFAULT_HISTORY_CLUSTER_NAME);
  }

  private int getCommitWithin() {
    return configurationComponent.getInt("com.ixsadex.apollo.history.commitWithin",
                                          configurationComponent.solrCommitWithin);
  }

  private Optional<Collection> getOrCreateCollection() {
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    try {
      lock.acquire();
      try {
        final Optional<Collection> res = collectionManager.getCollection(collectionName).toOptional();
        if (res.isPresent()) {
          return res;
        }
        Collection collection = new Collection(collectionName,
                                               new Date(),
                                               clusterName,
                                               configurationComponent.solrCommitWithin,
                                               null,
                                               null);
        collection.type = Collection.CollectionType.HISTORY;
        try {
          final Optional<Collection> collectionOptional = collectionManager.createCollection(collection, false).toOptional();
          linkManager.addLinkIfNotExists(FusionResource.collection(collectionName),
                          FusionResource.app("_system"),
                          LinkType.InContextOf);
          return collectionOptional;
        } catch (RESTError e) {
          log.warn("Could not create Solr collection " + collectionName + ", disabling storing system history messages in Solr", e);
          return Optional.empty();
        }
      } finally {
        lock.release();
      }
    } catch (Exception e) {
      log.warn("Could not create Solr collection " + collectionName + ", disabling storing system history messages in Solr", e);
    }

    return Optional.empty();
  }

  private int adjustedLength(int length) {
    if (length <= 0) {
      return 50;
    } else if (length > 500) {
      return 500;
    } else {
      return length;
    }
  }

  private String adjustedTimeRange(String timeRange) {
    if (timeRange == null || timeRange.trim().isEmpty()) {
      timeRange = DEFAULT_TIME_RANGE;
    }

    return timeRange;
  }

  private SolrInputDocument toSolrInputDocument(HistoryEvent event) {
    Date start = event.start;
    if (start == null) {
      if (event.end != null) {
        event.start =(Date) event.end.clone();
      } else {
        event.start = new Date();
      }
    }
    SolrInputDocument doc = new SolrInputDocument();

    doc.setField("id", UUIDUtils.timedRandomId());

    //noinspection unchecked
    Map<String, Object> map = mapper.convertValue(event, Map.class);
    // make special transforms ...
    Map<String, Object> val = (Map<String, Object>) map.remove("details");
    if (val != null && !val.isEmpty()) {
      try {
        String s = mapper.writeValueAsString(val);
        doc.addField("details_t", s);
      } catch (IOException ioe) {
        log.warn("Can't serialize " + event.details, ioe);
        // add the insufficient ...
        doc.addField("details_t", event.details.toString());
      }
    }
    val = (Map<String, Object>) map.remove("error");
    if (val != null && !val.isEmpty()) {
      try {
        String s = mapper.writeValueAsString(val);
        doc.addField("error_t", s);
      } catch (IOException ioe) {
        log.warn("Can't serialize " + event.error, ioe);
        // add the insufficient ...
        doc.addField("error_t", event.error.toString());
      }
    }
    Object o = map.remove("start");
    if (o != null) {
      doc.addField("start_tdt", o);
    }
    o = map.remove("end");
    if (o != null) {
      doc.addField("end_tdt", o);
    }
    o = map.remove("source");
    if (o != null) {
      doc.addField("source_s", o);
    }
    o = map.remove("type");
    if (o != null) {
      doc.addField("type_s", o);
    }
    o = map.remove("status");
    if (o != null) {
      doc.addField("status_s", o);
    }

    return doc;
  }

  /**
   * Flush the internal buffers so that subsequent read operations see them.
   */
  @Override
  public void flushBuffers() {
    if (!collectionComponent.hasCollection(collectionName)) {
      log.warn("Collection '{}' not present - ignoring request to flush buffers", collectionName);
      return;
    }
    try {
      searchClusterComponent.getSolrServer(collectionName).commit(true, true);
    } catch (Exception e) {
      log.warn("Could not flush / commit history buffers", e);
    }
  }

  /**
   * Add an event at the service level.
   *
   * @param service - the service name (must not be null)
   * @param event   - the {@link HistoryEvent} being added. Note that if {@link HistoryEvent#start} is missing
   *                on this event, the event's end, or else the current date and time, will be supplied for
   *                the start val.
   */
  @Override
  public void addServiceHistory(String service,
                                HistoryEvent event) throws IOException {
    SolrInputDocument doc = toSolrInputDocument(event);
    doc.setField(LEVEL_FIELD, SERVICE_LEVEL);
    doc.setField(SERVICE_FIELD, service);
    index(doc);
  }

  /**
   * Add an event at the item level.
   *
   * @param service - the service name (must not be null)
   * @param item    - the "item" name (must not be null)
   * @param event   - the {@link HistoryEvent} being added. Note that if {@link HistoryEvent#start} is missing
   *                on this event, the event's end, or else the current date and time, will be supplied for
   *                the start val.
   */
  @Override
  public void addItemHistory(String service,
                             String item,
                             HistoryEvent event) throws IOException {
    SolrInputDocument doc = toSolrInputDocument(event);
    doc.setField(LEVEL_FIELD, ITEM_LEVEL);
    doc.setField(SERVICE_FIELD, service);
    doc.setField(ITEM_FIELD, item);
    index(doc);
  }

  private void index(SolrInputDocument doc)
      throws IOException {

    if (!collectionComponent.hasCollection(collectionName)) {
      log.warn("Collection '{}' not present - ignoring history event: {}", collectionName, doc);
      return;
    }

    try {
      searchClusterComponent.getSolrServer(collectionName).add(doc, getCommitWithin());
    } catch (Exception e) {
      log.warn("Error while indexing history, ignoring history event: ", e);
      throw new IOException("Could not store history event in Solr", e);
    }
  }

  private void deleteByQuery(String query)
      throws IOException {

    if (!collectionComponent.hasCollection(collectionName)) {
      log.warn("Collection '{}' not present - ignoring request to delete history items that match query {}",
          collectionName, query);
      return;
    }

    try {
      searchClusterComponent.getSolrServer(collectionName).deleteByQuery(query);

      // todo, maybe some of these clearing operations can safely be left to auto-commit?
      searchClusterComponent.getSolrServer(collectionName).commit(true, true);
    } catch (Exception e) {
      log.warn("Error while clearing history items", e);
      throw new IOException("Could not delete history events from Solr", e);
    }
  }

  /**
   * Get the history (stream of events) for the given service.
   *
   * @param service - the service name (must not be null)
   * @param maxSize - the maximum number of {@link HistoryEvent} to get
   * @return a {@link History} object that represents the events
   */
  @Override
  public History getServiceHistory(String service,
                                   String timeRange,
                                   int maxSize) throws IOException {
    return retrieveHistory(SERVICE_LEVEL, service, null, timeRange, maxSize);
  }

  /**
   * Get the history (stream of events) for the given item.
   *
   * @param item - the item name (must not be null)
   * @param maxSize - the maximum number of {@link HistoryEvent} to get
   * @return a {@link History} object that represents the events
   */
  @Override
  public History getItemHistory(String service,
                                String item,
                                String timeRange,
                                int maxSize) throws IOException {
    return retrieveHistory(ITEM_LEVEL, service, item, timeRange, maxSize);
  }

  private History retrieveHistory(String level, String service, String item, String timeRange, int maxSize) throws IOException {
    if (!collectionComponent.hasCollection(collectionName)) {
      log.warn("Collection '{}' not present, cannot retrieve history", collectionName);
      return convertToHistory(Collections.EMPTY_LIST);
    }
    SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(collectionName, "*:*", "select");
    String fq;
    timeRange = adjustedTimeRange(timeRange);
    fq = TIMESTAMP_FIELD + ":" + timeRange;
    req.additionalParams.add("fq", fq);
    fq = SERVICE_FIELD + ":" + escape(service);
    req.additionalParams.add("fq", fq);
    fq = LEVEL_FIELD + ":" + level;
    req.additionalParams.add("fq", fq);
    if (item != null) {
      fq = ITEM_FIELD + ":" + escape(item);
      req.additionalParams.add("fq", fq);
    }
    req.additionalParams.add("fl", "*");
    req.additionalParams.add("rows", String.valueOf(adjustedLength(maxSize)));
    req.additionalParams.add("sort", TIMESTAMP_FIELD + " desc"); // TODO - just use default Solr sort ?

    try {
      SearchAPI.SearchResponse rsp = searchClusterComponent.getSolrClientForCollection(collectionName).
          getSearchAPI().doSearch(req);
      return convertToHistory(rsp.response.docs);
    } catch (SolrAPIException | IOException e) {
      throw new IOException("Could not retrieve history events from Solr",e);
    }
  }

  private List<String> retrieveList(boolean serviceLevel,
                                    String service,
                                    String timeRange,
                                    int maxSize) throws IOException {
    if (!collectionComponent.hasCollection(collectionName)) {
      return Collections.emptyList();
    }
    SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(collectionName, "*:*", "select");
    String fq;
    timeRange = adjustedTimeRange(timeRange);
    String facetField;
    if (serviceLevel) {
      facetField = SERVICE_FIELD;
    } else {
      facetField = ITEM_FIELD;
    }
    fq = TIMESTAMP_FIELD + ":" + timeRange;
    req.additionalParams.add("fq", fq);
    fq = LEVEL_FIELD + ":" + (serviceLevel ? SERVICE_LEVEL : ITEM_LEVEL);
    req.additionalParams.add("fq", fq);
    if (service != null) {
      fq = SERVICE_FIELD + ":" + escape(service);
      req.additionalParams.add("fq", fq);
    }
    req.additionalParams.add("rows", "0");
    req.additionalParams.add("facet", "true");
    req.additionalParams.add("facet.field", facetField);
    req.additionalParams.add("facet.mincount", "1");

    try {
      SearchAPI.SearchResponse rsp = searchClusterComponent.getSolrClientForCollection(collectionName).
          getSearchAPI().doSearch(req);;
      List<SearchAPI.SearchResponse.FacetCountsCollection.FacetValue> facets = rsp.facetCounts.getFacetField(facetField);
      if (facets.isEmpty()) {
        return Collections.emptyList();
      }
      List<String> res = new ArrayList<>(facets.size());
      for (SearchAPI.SearchResponse.FacetCountsCollection.FacetValue fv : facets) {
        res.add(fv.value);
      }

      return res;
    } catch (SolrAPIException | IOException e) {
      throw new IOException("Could not retrieve history events from Solr", e);
    }
  }

  private History convertToHistory(List<?> docs) {
    if (docs == null || docs.isEmpty()) {
      return null;
    }
    List<HistoryEvent> events = new ArrayList<>();
    // the return value is by descending order of timestamp, while we will return time ascending
    for (int i = docs.size() - 1; i >= 0; i--) {
      //noinspection unchecked
      Map<String, Object> doc = (Map<String, Object>) docs.get(i);
      Map<String, Object> map = new HashMap<>();
      Object o = doc.remove("details_t");
      if (o != null) {
        String s = null;
        if (o instanceof List) {
          if (!((List) o).isEmpty()) {
            s = String.valueOf(((List) o).get(0));
          }
        } else {
          s = String.valueOf(o);
        }
        if (s != null) {
          try {
            //noinspection unchecked
            Map<String,Object> val = mapper.readValue(s, Map.class);
            map.put("details", val);
          } catch (IOException ioe) {
            log.warn("Can't deserialize details_t: " + s, ioe);
            map.put("details", Collections.singletonMap("invalid_details", s));
          }
        }
      }
      o = doc.remove("error_t");
      if (o != null) {
        String s = null;
        if (o instanceof List) {
          if (!((List) o).isEmpty()) {
            s = String.valueOf(((List) o).get(0));
          }
        } else {
          s = String.valueOf(o);
        }
        if (s != null) {
          try {
            //noinspection unchecked
            Map<String,Object> val = mapper.readValue(s, Map.class);
            map.put("error", val);
          } catch (IOException ioe) {
            log.warn("Can't deserialize error_t: " + s, ioe);
            map.put("error", Collections.singletonMap("invalid_error", s));
          }
        }
      }
      Object tdt = doc.remove(TIMESTAMP_FIELD);
      Date d = null;
      try {
        DateTime dt = DateUtils.getDefault().parse(tdt);
        d = dt.toDate();
      } catch (Exception e) {
        log.error("Error parsing " + TIMESTAMP_FIELD + " " + tdt, e);
      }
      if (d != null) {
        map.put("start", d);
      }
      tdt = doc.remove("end_tdt");
      d = null;
      if (tdt != null) {
        try {
          DateTime dt = DateUtils.getDefault().parse(tdt);
          d = dt.toDate();
        } catch (Exception e) {

          log.error("Error parsing end_tdt " + tdt, e);
        }
      }
      if (d != null) {
        map.put("end", d);
      }
      o = doc.remove("source_s");
      if (o != null) {
        map.put("source", o);
      }
      o = doc.remove("type_s");
      if (o != null) {
        map.put("type", o);
      }
      o = doc.remove("status_s");
      if (o != null) {
        map.put("status", o);
      }

      HistoryEvent he = mapper.convertValue(map, HistoryEvent.class);
      events.add(he);
    }
    return new History(events);
  }

  private String escape(String s) {
    if (s == null || s.isEmpty()) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        /* query parser reserved characters */
        case '\\':
        case '+':
        case '-':
        case '!':
        case '(':
        case ')':
        case ':':
        case '^':
        case '[':
        case ']':
        case '"':
        case '{':
        case '}':
        case '~':
        case '*':
        case '?':
        case '|':
        case '&':
        case ';':
        case '/':
          sb.append("\\");
          break;
        default:
          if (Character.isWhitespace(c)) {
            sb.append("\\");
          }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  @Override
  public List<String> listAllServices(String timeRange) throws IOException {
    return retrieveList(true, null, timeRange, 0);
  }

  @Override
  public List<String> listAllItems(String service) throws IOException {
    return listAllItems(service, null);
  }

  @Override
  public List<String> listAllItems(String service, String timeRange) throws IOException {
    return retrieveList(false, service, timeRange, 0);
  }

  /**
   * Delete all history for the given service.
   *
   * @param service - the service name
   * @throws IOException
   */
  @Override
  public synchronized void clearServiceHistory(String service) throws IOException {
    deleteByQuery("{!lucene}" + SERVICE_FIELD + ":" + escape(service));
  }

  /**
   * Delete all history for all time.
   *
   * @throws IOException
   */
  @Override
  public synchronized void clearAllServiceHistory() throws IOException {
    deleteByQuery("{!lucene}*:*");
  }

  /**
   * Delete all history for the given service and item.
   *
   * @param service - the service name
   * @param item    - the item name
   * @throws IOException
   */
  @Override
  public synchronized void clearItemHistory(String service, String item) throws IOException {
    deleteByQuery("{!lucene}" + LEVEL_FIELD + ":" + ITEM_LEVEL + " AND " + SERVICE_FIELD + ":"
        + escape(service) + " AND " + ITEM_FIELD + ":" + escape(item));
  }

  /**
   * Delete all history for all time for the given service.
   *
   * @param service - the service name
   * @throws IOException
   */
  @Override
  public synchronized void clearAllItemHistory(String service) throws IOException {
    deleteByQuery(LEVEL_FIELD + ":" + ITEM_LEVEL + " AND " + SERVICE_FIELD + ":" + escape(service));
  }

  @Override
  public void addItemHistory(String service, String item, HistoryEvent event, Boolean commit) throws IOException {
    addItemHistory(service, item, event);
    if (commit) {
      try {
        searchClusterComponent.getSolrServer(collectionName).commit(true, true, commit);
      } catch (Exception e) {
        log.warn("Could not flush / commit the added item", e);
      }
    }
  }

}
