/*
 * Keeps the system autocomplete index in step with entity create, update and delete events,
 * sending requests through SystemAutocompleteClientResource. Until a
 * DependencyResolutionCompleteEvent arrives, incoming CrudEvents are held in a bounded queue that
 * drops its oldest entries when full. activate then sets the ready flag and replays the queue
 * through the same handleEvent path. Once ready, a create or update regenerates a resource's
 * documents by deleting the old set and adding the new one only if that delete succeeds, while a
 * delete just removes the set.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.SystemAutocompleteClientResource;
import com.ixsadex.apollo.common.AutocompleteConstants;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.AutocompleteDocumentUtils;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemAutocompleteEventListener implements ConstraintRegisteringEventListener {

  private final Logger LOG = LoggerFactory.getLogger(SystemAutocompleteEventListener.class);
  private final FusionClient fusionClient;
  private final AutocompleteDocumentFactory documentFactory;
  private final AutocompleteEntityViewer entityViewer;
  /**
   * Volatile so that when activate sets it on one thread, handleEvent callers on other threads see
   * it; nothing here ever sets it back to false.
   */
  private volatile boolean readyForEvents = false;
  /**
   * Holds events that arrived before the listener was ready; it is capped at MAX_EVENT_QUEUE_SIZE,
   * so a long startup keeps only the newest events and logs each one it drops.
   */
  private EvictingConcurrentLinkingQueue<CrudEvent> syncronizedQueue = new EvictingConcurrentLinkingQueue<>(AutocompleteConstants.MAX_EVENT_QUEUE_SIZE, Optional.of(LOG));

  @Inject
  SystemAutocompleteEventListener(FusionClient fusionClient, AutocompleteDocumentFactory documentFactory,
                                  AutocompleteEntityViewer entityViewer) {
    this.fusionClient = fusionClient;
    this.documentFactory = documentFactory;
    this.entityViewer = entityViewer;
  }

  @Subscribe
  public void activate(DependencyResolutionCompleteEvent event){
    // The flag is set before the queue is checked, so any event arriving from now on is handled
    // directly instead of being enqueued behind the drain.
    readyForEvents = true;
    LOG.info("Detected DependencyResolutionCompleteEvent {} - so ready to process CrudEvent(s)", event);
    if (!syncronizedQueue.isEmpty()){
      LOG.info("dequeuing {} autocomplete events now that the listener is ready", syncronizedQueue.size());
      drainQueue();
    }
  }

  private void drainQueue() {
    CrudEvent queued;
    // Polls until the queue is empty, so events that a concurrent handleEvent adds during the
    // drain are also picked up; each replay takes the ready path because the flag is already true.
    while ((queued = syncronizedQueue.poll()) != null) {
      handleEvent(queued);
    }
  }

  private void handleEvent(CrudEvent event) {
    LOG.info("processing queued CrudEvent {} on {}", event.getAction().name(), event.getResource().getURI().orElse(null));
    // Replayed events carry no constraint registry, and the public handler never reads that
    // argument.
    handleEvent(event, null);
  }

  @Override
  public void handleEvent(final CrudEvent event, ConstraintRegistry constraintRegistry) {

    if (!readyForEvents){
      LOG.info("detected CrudEvent {} on {} but system is not yet ready to process the event - holding enqueue",
          event.getAction().name(), event.getResource().getURI().orElse(null));
      syncronizedQueue.add(event);
      // Re-checks the flag after enqueueing: if activate ran between the first check and the add,
      // its drain may already have finished, and this drain keeps the event from staying in the
      // queue.
      if (readyForEvents) {
        drainQueue();
      }
      return;
    }

    Predicate<Entity> predicate = AutocompleteDocumentUtils.defaultEntitiesToReject();
    // Rejection only gates creates and updates; a delete is forwarded even for an entity the
    // default predicate rejects, so that entity's documents are still removed.
    boolean shouldReject = event.testEntity(predicate);

    switch (event.getAction()) {
      case CREATE:
      case UPDATE:
        if (!shouldReject) {
          Optional<FusionResourceEntitySubType> optionalFusionResourceEntitySubType = entityViewer.createView(event.getEntity());
          sendAutocompleteDocs(event.getResource(), optionalFusionResourceEntitySubType);
        }
        break;
      case DELETE:
        deleteAutocompleteDocs(event.getResource());
        break;
    }
  }

  void sendAutocompleteDocs(FusionResource fusionResource, Optional<FusionResourceEntitySubType> optionalFusionResourceEntity) {
    // Documents are generated before any request is made, and the new ones are added only after
    // the delete of the existing set succeeds; a failed add is always logged at warn, even for a
    // 503, unlike a failed delete.
    List<AutocompleteDocument> docs = documentFactory.generate(fusionResource, optionalFusionResourceEntity);
    fusionClient.target(SystemAutocompleteClientResource.class)
            .queryParam("logError", "false")
            .get(r -> r.deleteDocs(false, fusionResource.getCanonicalName()))
    .ifSuccessful(() ->
            fusionClient.target(SystemAutocompleteClientResource.class)
                    .queryParam("logError", "false")
                    .get(r -> r.addAutocompleteDoc(true, docs))
            .ifSuccessful(() -> LOG.debug("Re-indexed autocomplete docs for {}", fusionResource))
            .elseHandle(error -> LOG.warn("Failed to index new autocomplete docs for " + fusionResource, error)))
    .elseHandle(error -> handleAutocompleteError(error, "Failed to delete old autocomplete docs for " + fusionResource));
  }

  void deleteAutocompleteDocs(FusionResource fusionResource) {
    fusionClient.target(SystemAutocompleteClientResource.class)
            .queryParam("logError", "false")
            .get(r -> r.deleteDocs(true, fusionResource.getCanonicalName()))
            .ifSuccessful(() -> LOG.debug("Deleted autocomplete docs for {}", fusionResource))
            .elseHandle(error -> handleAutocompleteError(error, "Failed to delete autocomplete docs for " + fusionResource));
  }

  void handleAutocompleteError(RESTError error, String warnMessage) {
    // A 503 means the autocomplete service is not up yet, so it is logged at debug instead of
    // warn; any other status is warned with the caller's message.
    if (error.getHttpStatus() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
      LOG.debug("Autocomplete not yet available, ignoring this error");
    } else {
      LOG.warn(warnMessage, error);
    }
  }

  public class EvictingConcurrentLinkingQueue<T> extends ConcurrentLinkedQueue<T> {

    private final Optional<Logger> optionalLogger;
    private final long maxSize;

    public EvictingConcurrentLinkingQueue(long maxSize){
      this.maxSize = maxSize;
      this.optionalLogger = Optional.empty();
    }

    public EvictingConcurrentLinkingQueue(long maxSize, Optional<Logger> optionalLogger){
      this.maxSize = maxSize;
      this.optionalLogger = optionalLogger;
    }

    @Override
    public boolean add(T object) {
       // Appends first, then polls the head, which holds the oldest entry, until the size fits.
       // With maxSize 3 and three events queued, a fourth add makes four, one poll drops the
       // oldest, and three remain. The result is true only when maxSize is positive; with maxSize
       // 0 each added element is dropped at once.
       super.add(object);
       while(this.size() > maxSize){
         final T dumpedThing = this.poll();
         if (optionalLogger.isPresent()){
           optionalLogger.get().info("Queue exceeded max size {} so dropping {}", maxSize, dumpedThing);
         }
       }
       return maxSize > 0;
    }

  }

}
