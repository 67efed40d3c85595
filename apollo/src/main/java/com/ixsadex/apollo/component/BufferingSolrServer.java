/*
 * Buffers Solr add, delete-by-id and delete-by-query requests in a concurrent queue with a
 * separate atomic count, and sends them to a delegate client later instead of at call time. A
 * flush runs when the count reaches the buffer limit, when a shared scheduled task sees the flush
 * interval has passed, on close, and before a commit or optimize request. Each flush drains up to
 * the counted number of requests and groups them by collection. It sends one or more
 * UpdateRequests per collection using the smallest requested commit-within, under the union of the
 * requests' captured MDC maps. A semaphore with `concurrency` permits caps simultaneous flushes,
 * and syncFlush takes every permit to wait for flushes already running.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <pre>
 * A wrapper around a SolrClient that buffers documents locally using the
 * flush interval or a local buffer limit to determine when to push documents to Solr.
 * This could also use a more specific Solr server, such as {@link org.apache.solr.client.solrj.impl.LBHttpSolrClient}
 *
 * MDC Union Behavior
 *
 * In order to provide support for tracing information, the MDC is buffered as well.
 * For each buffered document, a copy of the MDC is captured and used during the flush.
 * All MDC instances are attempted to be added to the MDC, with the thread retaining the current MDC.
 * In the case of same key and different values, the last added MDC key-value is used.
 *
 * Commit and optimize requests are passed through to the delegate after the buffer
 * has been flushed synchronously.
 * </pre>
 */
public class BufferingSolrServer extends SolrClient {

  private static final long serialVersionUID = -5916193552596868782L;
  private static final Logger log = LoggerFactory.getLogger(BufferingSolrServer.class);

  /**
   * Receives every flushed UpdateRequest and every call to request(), which is passed through
   * unchanged after any pre-commit flush.
   */
  protected final SolrClient delegate;

  /**
   * Count threshold: updateBuffer flushes on the calling thread once the buffered count is at or
   * above this value.
   */
  protected final int maxBufferSize;
  /**
   * Milliseconds; Flusher flushes only when strictly more than this has passed since lastFlush.
   */
  protected final long maxFlushInterval;

  /**
   * Holds requests in arrival order; bufferSize is updated only after addAll, so for a moment the
   * queue can hold requests the count does not yet include.
   */
  private final Queue<BufferedRequest> buffer;
  private final transient AtomicInteger bufferSize;

  /**
   * Tags each BufferedRequest so it is routed to the matching UpdateRequest call; only ADD counts
   * toward the documents-added metrics.
   */
  public static enum Action {
    ADD, DELETE_BY_ID, DELETE_BY_QUERY
  }

  /**
   * Filled in the constructor with at most two meters, one per cluster name and one global, each
   * marked with the ADD count of every flush.
   */
  private Collection<Meter> meters = new ArrayList<>(2);
  private Histogram docsPerRequestHisto;

  /**
   * Set at the start of every flush, even an empty one, and read by the executor thread, hence
   * volatile.
   */
  private volatile long lastFlush = System.currentTimeMillis();
  /**
   * Starts with `concurrency` permits; flush takes one, syncFlush takes all of them.
   */
  private final Semaphore semaphore; // use this instead of synchronized(this)
  private final int concurrency;
  private final ScheduledFuture<?> scheduledFuture;
  private final String defaultSolrCollection;

  /**
   * One pool of three daemon threads shared by every instance, so buffered clients never keep the
   * JVM alive and do not each create threads.
   */
  protected transient static final ScheduledExecutorService flushExecutor =
          Executors.newScheduledThreadPool(3,
                  new ThreadFactoryBuilder()
                          .setNameFormat("solr-flush-%d")
                          .setDaemon(true)
                          .build());

  /**
   * Collection key meaning that no collection was given; process() then calls the delegate without
   * a collection name.
   */
  private static final String EMPTY_COLLECTION = "";

  public BufferingSolrServer(SolrClient delegate, int maxBufferSize, long maxFlushIntervalMillis) {
    this(delegate, maxBufferSize, maxFlushIntervalMillis, 1, null, null, null, null);
  }

  public BufferingSolrServer(SolrClient delegate, int maxBufferSize, long maxFlushIntervalMillis,
                             int concurrency, String searchClusterName, String collectionId, MetricRegistry metricRegistry,
                             String defaultSolrCollection) {
    this.delegate = delegate;
    this.maxBufferSize = maxBufferSize;
    this.maxFlushInterval = maxFlushIntervalMillis;
    this.buffer = new ConcurrentLinkedQueue<BufferedRequest>();
    this.bufferSize = new AtomicInteger(0);
    this.concurrency = concurrency;

    semaphore = new Semaphore(concurrency);

    this.defaultSolrCollection = defaultSolrCollection;
    // periodically checks whether a timed flush is due
    long flushCheckInterval = Math.min(100, maxFlushIntervalMillis);
    // scheduleAtFixedRate rejects a non-positive period, so maxFlushIntervalMillis must be above
    // zero. With 5000 ms the check runs every 100 ms; with 50 ms it runs every 50 ms.
    scheduledFuture =
            flushExecutor.scheduleAtFixedRate(new Flusher(), flushCheckInterval, flushCheckInterval,
                    TimeUnit.MILLISECONDS);
    // Metrics are optional. The gauge needs a collectionId, the per-cluster meter and histogram
    // need a cluster name, and the global meter only needs the registry.
    if (metricRegistry != null) {
      if (collectionId != null) {
        addGauge(collectionId, metricRegistry);
      }
      if (searchClusterName != null) {
        meters.add(metricRegistry.meter(MetricRegistry.name("solr", searchClusterName, "add")));
        docsPerRequestHisto = metricRegistry.histogram(MetricRegistry.name("solr", searchClusterName, "docsPerRequest"));
      }
      meters.add(metricRegistry.meter(MetricRegistry.name("solr", "add")));
    }
  }

  /**
   * register throws IllegalArgumentException when the name is already taken, for example when two
   * instances share a collectionId; catching it lets construction continue without the gauge.
   */
  private void addGauge(String collectionId, MetricRegistry metricRegistry) {
    try {
      // We know the Gauge is of type Integer
      metricRegistry.register(MetricRegistry.name(BufferingSolrServer.class, collectionId, "bufferSize"),
              (Gauge<Integer>) bufferSize::intValue);
    } catch (IllegalArgumentException e) {
      log.warn(
              "Failed to add a gauge to report buffer size. This is non-terminal, but may indicate a program error: {}",
              e.getMessage());
    }
  }

  /**
   * Send all requests currently in the buffer to Solr and ensures all flush operations have been
   * completed before this returns.
   */
  public void syncFlush() {
    // First drains the buffer on this thread; the permit dance below then blocks until flushes
    // started by the timer or by other callers have also finished.
    flush();
    try {
      // Acquiring every permit succeeds only when no flush holds one; they are released right away
      // because only the wait matters.
      semaphore.acquire(concurrency); // ensures all asyncFlush have completed
      semaphore.release(concurrency);
    } catch (InterruptedException e) {
      log.warn("Thread " + Thread.currentThread().getName()
              + " is interrupted while acquiring semaphore in BufferingSolrServer.flushSync", e);
      // Restores the interrupt flag before turning the interruption into an unchecked failure,
      // since callers such as request() expect the flush to have finished.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for buffered requests to be flushed", e);
    }
  }

  /**
   * Send all requests currently in the buffer to Solr.
   *
   * @return the number of flushed requests
   */
  public int flush() {
    try {
      // At most `concurrency` flushes run at once; with the default of 1 they are fully
      // serialized.
      semaphore.acquire(); // controls concurrent flush
      try {
        return flushNoLock();
      } finally {
        semaphore.release();
      }
    } catch (InterruptedException e) {
      log.warn("Thread " + Thread.currentThread().getName()
              + " is interrupted while acquiring semaphore in BufferingSolrServer.flush", e);
      // Nothing was drained, so the requests stay buffered for a later flush; the interrupt flag
      // is restored for the caller.
      Thread.currentThread().interrupt();
      return 0;
    }
  }

  // NOTE: this assumes caller has acquired semaphore
  private int flushNoLock() {
    // Updated before the empty check so the timer counts an empty pass as a flush and waits a full
    // interval again.
    lastFlush = System.currentTimeMillis();
    if (buffer.isEmpty()) {
      return 0;
    }
    // size limits this flush to the requests buffered at its start.
    int size = bufferSize.get();
    BufferedRequestsPerCollection bufferedRequestsHelper = new BufferedRequestsPerCollection();
    // -1 means no commit-within was requested by any drained request.
    int commitWithin = -1;
    // The caller's MDC is saved here and put back in the finally block, because the merged map
    // replaces it during sending.
    Map oldMDC = MDC.getCopyOfContextMap();
    // Union of every drained request's MDC; with a key present in several, the later request's
    // value overwrites the earlier one.
    Map mdc = new HashMap();
    // Example: count 5 and 5 queued requests remove all five, the count drops to 0 and the loop
    // breaks. With concurrent flushes, the count reaching zero or an empty queue ends the drain
    // early instead of overrunning it.
    for (int i = 0; i < size; i++) {
      try {
        BufferedRequest request = buffer.remove();
        bufferedRequestsHelper.addRequest(request);
        commitWithin = findMinimumCommitWithin(commitWithin, request);
        if (request.getMdc() != null) {
          mdc.putAll(request.getMdc());
        }
      } catch (NoSuchElementException e) {
        // Another flush emptied the queue first; what has been collected so far is still sent.
        break;
      }

      // Stop once the buffered request count has been used up
      int newSize = bufferSize.decrementAndGet();
      // Stopping at zero keeps the count from going negative when a queued request has not yet
      // been counted by updateBuffer.
      if (newSize <= 0) {
        break;
      }
    }
    int counter = bufferedRequestsHelper.getRequestsCounter();

    // Lets delegate logging during the send carry the tracing keys captured when the requests were
    // buffered.
    MDC.setContextMap(mdc);

    try {
      // Metrics are marked before sending, so documents count even if the send then fails.
      trackNumberOfDocumentsAdded(bufferedRequestsHelper);
      //There's a chance no requests are processed and entry set size is 0, skip if that's the case
      if (counter > 0) {
        bufferedRequestsHelper.sendRequests(delegate, commitWithin);
      }
    } catch (Exception e) {
      // The failure propagates to the flush caller; Flusher catches and logs it, while add or
      // delete callers that hit the buffer limit receive it.
      log.error("Could not index documents!", e);
      throw new IllegalStateException("Could not index documents", e);
    } finally {
      // setContextMap cannot restore "no MDC", so an absent original map is restored by clearing.
      if (oldMDC == null) {
        MDC.clear();
      } else {
        MDC.setContextMap(oldMDC);
      }
    }

    log.trace("Flushed {} buffered requests", counter);

    return counter;
  }

  /**
   * Keeps the smallest non-negative value. Example: -1 with 5000 gives 5000, then 1000 gives 1000,
   * then -1 leaves 1000; the result applies to every request of the flush.
   */
  private int findMinimumCommitWithin(int commitWithin, BufferedRequest request) {
    if (request.getCommitWithin() > -1) {
      commitWithin = commitWithin > -1 ?
              Math.min(commitWithin, request.getCommitWithin()) :
              request.getCommitWithin();
    }

    return commitWithin;
  }

  /**
   * Deletes are not counted; each meter and the histogram receive the number of ADD requests in
   * this flush.
   */
  private void trackNumberOfDocumentsAdded(BufferedRequestsPerCollection helper) {
    int documentsAddedCounter = helper.getDocumentsAddedCounter();
    if (meters != null) {
      for (Meter meter : meters) {
        meter.mark(documentsAddedCounter);
      }
    }
    if (docsPerRequestHisto != null) {
      docsPerRequestHisto.update(documentsAddedCounter);
    }
  }

  /**
   * One BufferedRequest per document, all sharing the one MDC snapshot taken on the caller's
   * thread; a null snapshot is skipped during the flush.
   */
  private Collection<BufferedRequest> wrapAdd(String solrCollection, Collection<SolrInputDocument> docs,
                                              int commitWithin) {
    List<BufferedRequest> requests = new ArrayList<>(docs.size());
    Map mdcContext = MDC.getCopyOfContextMap();
    docs.forEach(doc ->
            requests.add(new BufferedRequest(doc, solrCollection, mdcContext, commitWithin)));
    return requests;
  }

  /**
   * One BufferedRequest per id, sharing one MDC snapshot like wrapAdd.
   */
  private Collection<BufferedRequest> wrapDeleteById(String solrCollection, List<String> ids, int commitWithin) {
    List<BufferedRequest> requests = new ArrayList<>(ids.size());
    Map mdcContext = MDC.getCopyOfContextMap();
    ids.forEach(id ->
            requests.add(new BufferedRequest(id, solrCollection, mdcContext, commitWithin, BufferingSolrServer.Action.DELETE_BY_ID)));
    return requests;
  }

  /**
   * A delete-by-query is a single request whose identifier field holds the query text.
   */
  private Collection<BufferedRequest> wrapDeleteByQuery(String solrCollection, String query,
                                                        int commitWithin) {
    List<BufferedRequest> requests = new ArrayList<>(1);
    Map mdcContext = MDC.getCopyOfContextMap();
    requests.add(new BufferedRequest(query, solrCollection, mdcContext, commitWithin, BufferingSolrServer.Action.DELETE_BY_QUERY));
    return requests;
  }


  @Override
  public void close() throws IOException {
    // Cancels the timer task, interrupting it if it is running, then flushes what remains; the
    // delegate itself is not closed here.
    scheduledFuture.cancel(true);
    flush();
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) {
    return add(Collections.singleton(doc), commitWithinMs);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs) {
    // -1 means no commit-within for these documents.
    return add(docs, -1);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs) {
    // A null default collection becomes the empty collection key, so the delegate's own default is
    // used.
    return add(defaultSolrCollection, docs, commitWithinMs);
  }

  @Override
  public UpdateResponse add(String solrCollection, Collection<SolrInputDocument> docs,
                            int commitWithinMs) {
    // The response only carries elapsed time; it reports buffering, not the result Solr returns
    // later.
    UpdateResponse updateResponse = new UpdateResponse();
    long start = System.currentTimeMillis();
    // A null collection is a no-op; an empty one still reaches updateBuffer, which can flush if
    // the buffer is already at its limit.
    if (docs == null) {
      updateResponse.setElapsedTime(System.currentTimeMillis() - start);
      return updateResponse;
    }

    Collection<BufferedRequest> requests = wrapAdd(solrCollection, docs, commitWithinMs);
    log.trace("Scheduled {} documents to be added", requests.size());
    updateBuffer(requests);

    updateResponse.setElapsedTime(System.currentTimeMillis() - start);
    return updateResponse;
  }

  @Override
  public UpdateResponse add(String collection, SolrInputDocument doc, int commitWithinMs) {
    return add(collection, Collections.singleton(doc), commitWithinMs);
  }

  @Override
  public UpdateResponse deleteById(String collection, String id) {
    return deleteById(collection, id, -1);
  }

  @Override
  public UpdateResponse deleteById(String id) {
    return deleteById(defaultSolrCollection, id);
  }

  @Override
  public UpdateResponse deleteById(String collection, String id, int commitWithinMs) {
    return deleteById(collection, Collections.singletonList(id), commitWithinMs);
  }

  @Override
  public UpdateResponse deleteById(String id, int commitWithinMs) {
    return deleteById(defaultSolrCollection, id, commitWithinMs);
  }

  @Override
  public UpdateResponse deleteById(String collection, List<String> ids) {
    return deleteById(collection, ids, -1);
  }

  @Override
  public UpdateResponse deleteById(List<String> ids) {
    return deleteById(defaultSolrCollection, ids);
  }

  @Override
  public UpdateResponse deleteById(String collection, List<String> ids, int commitWithinMs) {
    UpdateResponse updateResponse = new UpdateResponse();
    long start = System.currentTimeMillis();
    // A null or empty id list buffers nothing and never triggers a flush.
    if (ids == null || ids.isEmpty()) {
      updateResponse.setElapsedTime(System.currentTimeMillis() - start);
      return updateResponse;
    }

    Collection<BufferedRequest> requests = wrapDeleteById(collection, ids, commitWithinMs);
    log.trace("Scheduled {} documents to be deleted", ids.size());
    updateBuffer(requests);

    updateResponse.setElapsedTime(System.currentTimeMillis() - start);
    return updateResponse;
  }

  @Override
  public UpdateResponse deleteById(List<String> ids, int commitWithinMs) {
    return deleteById(defaultSolrCollection, ids, commitWithinMs);
  }

  @Override
  public UpdateResponse deleteByQuery(String collection, String query) {
    return deleteByQuery(collection, query, -1);
  }

  @Override
  public UpdateResponse deleteByQuery(String query) {
    return deleteByQuery(defaultSolrCollection, query);
  }

  @Override
  public UpdateResponse deleteByQuery(String collection, String query, int commitWithinMs) {
    UpdateResponse updateResponse = new UpdateResponse();
    long start = System.currentTimeMillis();
    // Null, empty or whitespace-only queries are ignored, so a blank query can never reach Solr.
    if (StringUtils.isBlank(query)) {
      updateResponse.setElapsedTime(System.currentTimeMillis() - start);
      return updateResponse;
    }

    Collection<BufferedRequest> requests = wrapDeleteByQuery(collection, query, commitWithinMs);
    log.trace("Documents scheduled to be deleted according to the query: {}", query);
    updateBuffer(requests);
    updateResponse.setElapsedTime(System.currentTimeMillis() - start);
    return updateResponse;
  }

  /**
   * Example: limit 100, count 98, adding 3 gives 101, so this caller flushes synchronously and may
   * wait for a permit.
   */
  private void updateBuffer(Collection<BufferedRequest> requests) {
    buffer.addAll(requests);
    int size = bufferSize.addAndGet(requests.size());
    log.trace("Current buffer size is {}", size);
    if (size >= maxBufferSize) {
      flush();
    }
  }

  @Override
  public UpdateResponse deleteByQuery(String query, int commitWithinMs) {
    return deleteByQuery(defaultSolrCollection, query, commitWithinMs);
  }

  @Override
  public NamedList<Object> request(SolrRequest request,
                                   String collection) throws SolrServerException, IOException {
    // Only commit and optimize are held back until buffered updates are sent and in-flight flushes
    // finish, so the commit covers them; every other request goes straight to the delegate.
    if (request instanceof UpdateRequest) {
      AbstractUpdateRequest.ACTION action = ((UpdateRequest) request).getAction();
      if (action == AbstractUpdateRequest.ACTION.COMMIT || action == AbstractUpdateRequest.ACTION.OPTIMIZE) {
        syncFlush();
      }
    }
    return delegate.request(request, collection);
  }

  /**
   * Runs on the shared executor every check interval; catching exceptions matters because a
   * scheduleAtFixedRate task that throws is never run again.
   */
  class Flusher implements Runnable {
    @Override
    public void run() {
      if (System.currentTimeMillis() - lastFlush > maxFlushInterval) {
        try {
          flush();
        } catch (Exception e) {
          log.warn("Exception flushing the buffer: " + e);
        }
      }
    }
  }

  /**
   * Counts the queue by traversal, which is linear in its size and can briefly differ from
   * bufferSize.
   */
  public int getNumberOfRequestsInBuffer() {
    return buffer.size();
  }

  /**
   * Groups one flush's requests by collection in a HashMap. Order within a collection follows
   * buffer order; the order across collections is unspecified.
   */
  private static class BufferedRequestsPerCollection {
    private Map<String, List<BufferedRequest>> bufferedRequestsPerCollection;
    private int requestsCounter = 0;
    private int documentsAddedCounter = 0;

    void addRequest(BufferedRequest request) {
      if (bufferedRequestsPerCollection == null) {
        bufferedRequestsPerCollection = new HashMap<>();
      }
      List<BufferedRequest> requests =
              bufferedRequestsPerCollection.computeIfAbsent(request.getSolrCollection(),
                      k -> new ArrayList<>());
      requests.add(request);
      requestsCounter++;
      if (request.getAction() == BufferingSolrServer.Action.ADD) {
        documentsAddedCounter++;
      }
    }

    /**
     * Example for one collection holding [delete A, add B, add C, delete D]: adding B finds a
     * pending delete, so {delete A} is sent first and then {add B, add C, delete D}. An add that
     * follows a delete is therefore sent in a later request.
     */
    void sendRequests(SolrClient delegate, int commitWithin) throws IOException,
            SolrServerException {
      if (bufferedRequestsPerCollection == null) {
        return;
      }
      for (Map.Entry<String, List<BufferedRequest>> entry : bufferedRequestsPerCollection
              .entrySet()) {
        UpdateRequest updateRequest = new UpdateRequest();
        for (BufferedRequest request : entry.getValue()) {
          if (request.getAction() == BufferingSolrServer.Action.ADD && hasDeletes(updateRequest)) {
            process(updateRequest, delegate, entry.getKey());
            updateRequest = new UpdateRequest();
          }
          // Set on every request, including the fresh ones created after a split, so every part
          // uses the flush's commit-within.
          updateRequest.setCommitWithin(commitWithin);
          addToUpdateRequest(updateRequest, entry.getKey(), request);
        }

        if (log.isDebugEnabled()) {
          log.debug("Sending update request to collection {} with {} document's updates, {} deletion by id, {} " +
                          "deletion by query",
                  entry.getKey(),
                  Objects.nonNull(updateRequest.getDocumentsMap()) ?
                          updateRequest.getDocumentsMap().size() :
                          0,
                  Objects.nonNull(updateRequest.getDeleteByIdMap()) ?
                          updateRequest.getDeleteByIdMap().size() :
                          0,
                  Objects.nonNull(updateRequest.getDeleteQuery()) ?
                          updateRequest.getDeleteQuery().size() :
                          0);
        }
        // Sends the last partial request; it is never empty because every map entry holds at least
        // one request.
        process(updateRequest, delegate, entry.getKey());
      }
    }

    private static boolean hasDeletes(UpdateRequest updateRequest) {
      return (updateRequest.getDeleteByIdMap() != null && !updateRequest.getDeleteByIdMap().isEmpty())
              || (updateRequest.getDeleteQuery() != null && !updateRequest.getDeleteQuery().isEmpty());
    }

    /**
     * An empty key stands for a request without a collection.
     */
    private static void process(UpdateRequest updateRequest, SolrClient delegate, String collection)
            throws IOException, SolrServerException {
      if (collection.isEmpty()) { // No collection given: the delegate uses its own default
        updateRequest.process(delegate);
      } else {
        updateRequest.process(delegate, collection);
      }
    }

    /**
     * documentIdentifier holds an id for DELETE_BY_ID and the query for DELETE_BY_QUERY; an
     * unrecognized action is logged and dropped.
     */
    private void addToUpdateRequest(UpdateRequest updateRequest, String solrCollection,
                                    BufferedRequest request) {
      BufferingSolrServer.Action action = request.getAction();
      switch (action) {
        case ADD: {
          SolrInputDocument solrInputDocument = request.getSolrInputDocument();
          updateRequest.add(solrInputDocument);
          break;
        }
        case DELETE_BY_ID: {
          String documentId = request.getDocumentIdentifier();
          updateRequest.deleteById(documentId);
          break;
        }
        case DELETE_BY_QUERY: {
          String query = request.getDocumentIdentifier();
          updateRequest.deleteByQuery(query);
          break;
        }
        default: {
          log.error(
                  "Action {} is not currently supported - unable to process request {} into Solr collection {}",
                  action, request, solrCollection);
        }
      }
    }

    public int getRequestsCounter() {
      return requestsCounter;
    }

    public int getDocumentsAddedCounter() {
      return documentsAddedCounter;
    }
  }

  /**
   * Immutable record of one buffered operation. A null collection is stored as the empty key, and
   * exactly one of the document and the identifier is set.
   */
  private static class BufferedRequest {

    private final SolrInputDocument solrInputDocument;
    private final String documentIdentifier;
    private final Map mdc;
    private final int commitWithin;
    private final String solrCollection;
    private final BufferingSolrServer.Action action;

    /**
     * Builds an ADD request; the identifier stays null.
     */
    private BufferedRequest(SolrInputDocument solrInputDocument, String solrCollection, Map mdc,
                            int commitWithin) {
      this.documentIdentifier = null;
      this.solrInputDocument = solrInputDocument;
      this.solrCollection = solrCollection != null ? solrCollection : EMPTY_COLLECTION;
      this.mdc = mdc;
      this.commitWithin = commitWithin;
      this.action = BufferingSolrServer.Action.ADD;

    }

    /**
     * Builds a delete request, where the identifier is either an id or a query depending on the
     * action.
     */
    private BufferedRequest(String documentIdentifier, String solrCollection, Map mdc,
                            int commitWithin, BufferingSolrServer.Action action) {
      this.documentIdentifier = documentIdentifier;
      this.solrCollection = solrCollection != null ? solrCollection : EMPTY_COLLECTION;
      this.solrInputDocument = null;
      this.mdc = mdc;
      this.commitWithin = commitWithin;
      this.action = action;
    }

    public SolrInputDocument getSolrInputDocument() {
      return solrInputDocument;
    }

    public String getDocumentIdentifier() {
      return documentIdentifier;
    }

    /**
     * The commit-within time in milliseconds; a value of -1 means none was requested.
     */
    public int getCommitWithin() {
      return commitWithin;
    }

    /**
     * The name of the collection to which this request should be sent.
     */
    public String getSolrCollection() {
      return solrCollection;
    }

    /**
     * The specific action to be executed against the Solr server, such as a delete or insert
     * request.
     */
    public BufferingSolrServer.Action getAction() {
      return action;
    }

    /**
     * A copy of the MDC at the time when this request was added to the buffer.
     */
    public Map getMdc() {
      return mdc;
    }

    /**
     * Includes the full document and MDC, and is what the unsupported-action log line prints.
     */
    @Override
    public String toString() {
      return "BufferedRequest{" + "solrInputDocument=" + solrInputDocument +
              ", documentIdentifier='" + documentIdentifier + '\'' + ", mdc=" + mdc +
              ", commitWithin=" + commitWithin + ", solrCollection='" + solrCollection + '\'' +
              ", action=" + action + '}';
    }
  }

}
