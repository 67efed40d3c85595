/*
 * Turns Fusion CRUD events into orchestrator CrudEvents and keeps the link graph in step. Create
 * and update events first add a context link and replace any links extracted from the event, then
 * notify the orchestrator. Delete events notify the orchestrator first, then remove links and
 * reset job config. The caller-supplied function converts the event's context map into
 * request-style parameters for both paths.
 */
package com.ixsadex.apollo.component;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.MapEntityAdaptor;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.CrudEventListener;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class FusionCrudEventProcessingComponent {
  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Resource types whose job configuration is reset after deletion.
   */
  private static final Set<FusionResourceType> JOB_TYPES = Sets.newHashSet(FusionResourceType.DATASOURCE, FusionResourceType.SPARK_JOB);

  private final CrudEventListener orchestrator;
  private final LinkManager linkManager;
  private final ClientComponent clientComponent;

  @Inject
  public FusionCrudEventProcessingComponent(CrudEventListener orchestrator, LinkManager linkManager, ClientComponent clientComponent) {
    this.orchestrator = orchestrator;
    this.linkManager = linkManager;
    this.clientComponent = clientComponent;
  }

  /**
   * The parameter processor lets each caller decide how the event context becomes query-style
   * parameters, such as ignoreLinks or context.
   */
  public void processEvent(FusionCrudEvent event, Function<Map<String, String>, MultivaluedMap<String, String>> parameterProcessor) {
    long startTime = System.nanoTime();
    switch (event.getType()) {
      case CREATE: {
        processCreateUpdate(event, CrudEvent.CrudAction.CREATE, parameterProcessor);
        break;
      }
      case UPDATE: {
        processCreateUpdate(event, CrudEvent.CrudAction.UPDATE, parameterProcessor);
        break;
      }
      case DELETE: {
        processDelete(event, parameterProcessor);
        break;
      }
      // Unknown types are logged and dropped, with no exception, so a bad event does not stop the
      // caller's consumer.
      default: {
        log.error("Crud event type {} is not supported", event.getType());
        break;
      }
    }
    // Measured in nanoseconds, and logged at debug level only.
    long duration = System.nanoTime() - startTime;
    log.debug("{} crud event processing took {}", event.getType(), duration);
  }

  private void processDelete(FusionCrudEvent fusionCrudEvent,
                             Function<Map<String, String>, MultivaluedMap<String, String>> parameterProcessor) {
    Entity entity = buildEntity(fusionCrudEvent);
    MultivaluedMap<String, String> parameters = parameterProcessor.apply(fusionCrudEvent.getContext());
    FusionResource resource = FusionResource.of(entity);
    // The orchestrator sees the delete before links are removed, so its handlers can still look up
    // the resource's links.
    orchestrator.handleEvent(new CrudEvent(CrudEvent.CrudAction.DELETE, entity, resource, parameters, true));
    // Links are removed unless ignoreLinks equals "true" in any letter case; a missing parameter
    // gives null here, which compares false, so the links are removed.
    if (!"true".equalsIgnoreCase(parameters.getFirst("ignoreLinks"))) {
      linkManager.unlink(resource);
    }
    if (JOB_TYPES.contains(resource.getType())) {
      try {
        // Runs with the client component's retries; a final RESTError is only logged, so the
        // delete still counts as handled.
        clientComponent.executeWithRetries(JobClientResource.class, clientResource -> clientResource.resetJobConfig(resource.getSimpleName()));
      } catch (RESTError restError) {
        log.warn("Could not reset schedule after deleting {} ", resource, restError);
      }
    }
  }

  private void processCreateUpdate(FusionCrudEvent fusionCrudEvent, CrudEvent.CrudAction action,
                                   Function<Map<String, String>, MultivaluedMap<String, String>> parameterProcessor) {
    Entity entity = buildEntity(fusionCrudEvent);
    MultivaluedMap<String, String> parameters = parameterProcessor.apply(fusionCrudEvent.getContext());
    FusionResource resource = FusionResource.of(entity);
    // A context value that fails to parse is logged and skipped, and the event is still processed.
    if (parameters.containsKey("context")) {
      String context = parameters.getFirst("context");
      FusionResource contextResource = null;
      try {
        contextResource = FusionResource.fromString(context);
      } catch (Exception e) {
        log.warn("Ignoring invalid context {}", context);
      }
      if (contextResource != null) {
        linkManager.addLink(Link.create(resource, contextResource, LinkType.InContextOf));
      }
    }
    // An event carrying no links leaves existing links untouched. Otherwise, previously extracted
    // links are swapped for the new set.
    if (!fusionCrudEvent.getLinks().isEmpty()) {
      List<Link> newLinks = fusionCrudEvent.getLinks().stream().map(link ->
          Link.create(link.getSubject(), link.getObject(), link.getLinkType(), LinkExtractingUpdateStrategy.LINK_ORIGIN))
          .collect(Collectors.toList());
      // Collected into a set before deleting so the link stream is fully read before it is
      // modified. Only links whose originator is LINK_ORIGIN are removed; links with any other
      // originator are kept.
      Set<Link> toRemove = linkManager.getLinksInvolving(resource)
          .filter(link -> link.getOriginator().equals(LinkExtractingUpdateStrategy.LINK_ORIGIN))
          .collect(Collectors.toSet());
      toRemove.forEach(linkManager::deleteLink);
      // New links are tagged with LINK_ORIGIN so the next update of this resource can find and
      // replace them.
      newLinks.forEach(linkManager::addLink);
    }
    // Notified last, so the orchestrator sees the resource with its links already updated.
    orchestrator.handleEvent(new CrudEvent(action, entity, resource, parameters, true));
  }

  /**
   * Copies the event's entity map so adding the id does not change the event itself; the object id
   * overwrites any id key already in the map.
   */
  private static MapEntityAdaptor buildEntity(FusionCrudEvent fusionCrudEvent) {
    Map<String, Object> entityMap = new HashMap<>(fusionCrudEvent.getEntity());
    entityMap.put("id", fusionCrudEvent.getObjectId());
    return new MapEntityAdaptor(entityMap, fusionCrudEvent.getFusionResourceType());
  }
}
