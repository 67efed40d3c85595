/*
 * Turns collection create, update and delete events into constraints. Delete clears the
 * collection's feature constraints and, unless relatedObjects is "false", registers a
 * non-existence constraint for each object the link service reports as linked to the collection,
 * optionally narrowed by relatedObjectIds. Create and update register signals and searchLogs
 * feature constraints unless the collection is a non-DATA type or defaultFeatures is "false". The
 * link lookup and id filtering follow the same steps as AppEventListener, with constraint names
 * scoped to the collection instead of the app.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import static com.ixsadex.apollo.orchestrator.listeners.EventListenerHelper.copyEventParamsToQueryParams;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Collection.CollectionType;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer.ConstraintName;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.EnsureCollectionFeatureConstraint;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event classifier/router for collection events
 */
public class
CollectionEventListener implements ConstraintRegisteringEventListener {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionEventListener.class);
  /**
   * Names for the two feature constraints, made per collection with of(...).
   */
  private static final ConstraintNamer NAMER = ConstraintNamer.newNamer(CollectionEventListener.class, "create-collection");
  /**
   * Delete names are "delete-" plus the object's simple name, scoped to the collection rather than
   * the app.
   */
  private static final ConstraintNamer DELETE_NAMER = ConstraintNamer.newNamer(CollectionEventListener.class, "delete-collection");
  private static final ConstraintName ENABLE_SIGNALS = NAMER.get("enable-signals");
  private static final ConstraintName ENABLE_SEARCHLOGS = NAMER.get("enable-searchlogs");
  /**
   * Used only on delete, to list the collection's links.
   */
  private FusionClient fusionClient;

  @Inject
  CollectionEventListener(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  @Override
  public void handleEvent(CrudEvent event, ConstraintRegistry constraintRegistry) {
    // Events for other resource types are ignored.
    if(event.getResource().getType().equals(FusionResourceType.COLLECTION)) {
      FusionResource collectionResource = event.getResource();
      // Every event parameter except "context" (any case) goes to the feature constraints.
      List<Constraint.QueryParam> constraintParams = copyEventParamsToQueryParams(event.getParams(), key -> !key.equalsIgnoreCase("context"));

      switch (event.getAction()) {
        case DELETE:
          // Feature constraints are removed before the relatedObjects check, so they go even when
          // related objects are kept.
          constraintRegistry.unregister(ENABLE_SIGNALS.of(collectionResource));
          constraintRegistry.unregister(ENABLE_SEARCHLOGS.of(collectionResource));

          if ("false".equalsIgnoreCase(event.getParams().getFirst(AppEventListener.RELATED_OBJECTS))) {
            break;
          }

          // Null when absent, in which case every linked object is deleted.
          List<String> relatedObjectIdsParamValue = event.getParams().get("relatedObjectIds");

          // Same lookup as the app listener, keyed by the collection's simple name.
          final FusionValueResponse<java.util.Collection<Link>> resp =
              fusionClient.target(LinkClientResource.class).get(r -> r.getDirectedLinks(collectionResource.getSimpleName(), true, true, false));
          if (resp.isSuccessful()) {
            final java.util.Collection<Link> links = resp.get();

            Set<FusionResource> resourcesToDelete = links.stream().map(Link::getObject)
                .filter(resource -> !resource.equals(collectionResource)) // filter this resource itself
                .collect(Collectors.toSet());

            // filter the set by comparing the ids with relatedObjectIds
            if (relatedObjectIdsParamValue != null) {
              // Split, trimmed and stripped of blanks as in the app listener; "a, ,b" yields two
              // ids.
              Set<FusionResource> relatedObjectResources = relatedObjectIdsParamValue.stream()
                  .flatMap(value -> Stream.of(value.split(",")))
                  .map(String::trim)
                  .filter(((Predicate<String>) String::isEmpty).negate())
                  .map(FusionResource::fromString)
                  .collect(Collectors.toSet());

              // A parameter whose values are all blank leaves nothing to delete.
              resourcesToDelete.retainAll(relatedObjectResources);
            }

            // Unlike the app listener, these delete constraints drop relatedObjectIds,
            // relatedObjects and context, so the narrowing list does not travel with them.
            LOG.debug("Adding new delete constraint for {}", resourcesToDelete);

            // object non-existence constraints
            resourcesToDelete.forEach(resource -> constraintRegistry.register(
                new ObjectNonExistenceConstraint(
                    DELETE_NAMER.get("delete-" + resource.getSimpleName()).of(collectionResource),
                    copyEventParamsToQueryParams(event.getParams(),
                        key -> !key.equalsIgnoreCase("relatedObjectIds")
                            && !key.equalsIgnoreCase("relatedObjects")
                            && !key.equalsIgnoreCase("context")),
                    resource
                )
            ));

          } else {
            // No deletes are registered when the lookup fails.
            LOG.warn("Could not determine which objects should be deleted with Collection " + collectionResource.getSimpleName(), resp.getError());
          }
          break;

        case CREATE:
        case UPDATE:

          // For a Collection, only type DATA continues; any other type returns before a feature
          // constraint is registered.
          Entity entity = event.getEntity();
          if (entity instanceof Collection) {
            Collection collection = (Collection) entity;
            CollectionType type = collection.getType();
            if (CollectionType.DATA != type) {
              LOG.info(String.format("Not creating feature structures for the collection called %s of type %s",
                  collection.getId(), collection.getType().getName()));
              return;
            }
          } else {
            // A non-Collection entity is only logged; the feature constraints below are still
            // registered for it.
            LOG.warn(String.format("The entity %s associated with uri %s is NOT a collection - should CollectionListener " +
                    "have gotten this event?", event.getEntity().getId(), event.getResource().getURI().orElse(null)));
          }

          // support default features disabling
          if (!"false".equalsIgnoreCase(event.getParams().getFirst(AppEventListener.DEFAULT_FEATURES))) {
            // Registered when defaultFeatures is missing or anything but "false" (any case); both
            // features are set to TRUE with an empty settings map.
            constraintRegistry.register(
                new EnsureCollectionFeatureConstraint(
                    ENABLE_SIGNALS.of(collectionResource), constraintParams, collectionResource,
                    "signals", Collections.emptyMap(), Boolean.TRUE
                )
            );

            constraintRegistry.register(
                new EnsureCollectionFeatureConstraint(
                    ENABLE_SEARCHLOGS.of(collectionResource), constraintParams, collectionResource,
                    "searchLogs", Collections.emptyMap(), Boolean.TRUE
                )
            );
          }

          break;
      }
    }
  }
}
