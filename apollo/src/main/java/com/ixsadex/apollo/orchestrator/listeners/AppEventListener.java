/*
 * Turns create and delete events for apps into constraints in a shared ConstraintRegistry, so the
 * objects an app needs are recorded as goals rather than created or removed here. A create event
 * first clears delete constraints left from an earlier app of the same name and registers a Pulsar
 * namespace constraint. Then, unless relatedObjects is "false", it registers the main collection,
 * publish, shared-group link and app-scoped collection constraints. A delete event unregisters
 * those create constraints, asks the link service for objects linked to the app and registers a
 * non-existence constraint for each, then swaps the namespace create constraint for a delete one.
 * Names built in one branch must match exactly the names the other branch unregisters.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import static com.ixsadex.apollo.orchestrator.listeners.EventListenerHelper.copyEventParamsToQueryParams;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer.ConstraintName;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.EnsureLinkConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.orchestrator.constraints.PublishConstraint;
import com.ixsadex.apollo.orchestrator.constraints.PulsarNamespaceConstraint;
import com.ixsadex.apollo.orchestrator.solvers.PublishConstraintSolver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppEventListener implements ConstraintRegisteringEventListener {

  private static final Logger LOG = LoggerFactory.getLogger(AppEventListener.class);
  /**
   * Create-side names are made per resource with of(...); most are applied to the app, but the
   * four link names are applied to the app's main collection, as createAppScopedCollection does.
   */
  private static final ConstraintNamer CREATE_NAMER = ConstraintNamer.newNamer(AppEventListener.class, "create-app");
  public static final ConstraintName CREATE_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-collection");
  private static final ConstraintName PUBLISH_TO_INDEXING = CREATE_NAMER.get("publish-to-indexing");
  private static final ConstraintName PUBLISH_TO_QUERY = CREATE_NAMER.get("publish-to-query");
  private static final ConstraintName PUBLISH_TO_SPARK = CREATE_NAMER.get("publish-to-spark");
  private static final ConstraintName CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-query-rewrite-collection");
  private static final ConstraintName CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-query-rewrite-staging-collection");
  private static final ConstraintName CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-social-collection");
  private static final ConstraintName CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-job-reports");

  private static final ConstraintName LINK_QUERY_REWRITE_COLLECTION = CREATE_NAMER.get("link-query-rewrite-collection");
  private static final ConstraintName LINK_JOB_REPORTS_COLLECTION = CREATE_NAMER.get("link-job-reports-collection");
  private static final ConstraintName LINK_QUERY_REWRITE_STAGING_COLLECTION = CREATE_NAMER.get("link-query-rewrite-staging-collection");
  private static final ConstraintName LINK_SOCIAL_COLLECTION = CREATE_NAMER.get("link-social-collection");

  public static final ConstraintName LINK_SHARE_GROUP_CONSTRAINT_NAME = CREATE_NAMER.get("link-shared-group");

  /**
   * Delete-side namer; the CREATE branch unregisters names built from it so that a re-created app
   * does not keep deleting its own objects.
   */
  private static final ConstraintNamer DELETE_NAMER = ConstraintNamer.newNamer(AppEventListener.class, "delete-app");
  private static final ConstraintName DELETE_PARSER_CONSTRAINT_NAME = DELETE_NAMER.get("delete-parser");
  private static final ConstraintName DELETE_COLLECTION_CONSTRAINT_NAME = DELETE_NAMER.get("delete-collection");
  private static final ConstraintName DELETE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("delete-query-rewrite-collection");
  private static final ConstraintName DELETE_SOCIAL_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("delete-social-collection");
  private static final ConstraintName DELETE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("delete-query-rewrite-staging-collection");
  private static final ConstraintName DELETE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("delete-job-reports-collection");


  /**
   * Group key under which all three publish constraints are registered; the two query rewrite
   * collections use the same string as their group key.
   */
  private static final String QUERY_REWRITE = "query_rewrite";
  /**
   * Event parameter that CollectionEventListener also reads; "false" (any case) stops it
   * registering the signals and searchLogs feature constraints.
   */
  public static final String DEFAULT_FEATURES = "defaultFeatures";
  /**
   * Event parameter tested by both listeners; "false" (any case) skips related-object handling,
   * while a missing or other value leaves it on.
   */
  public static final String RELATED_OBJECTS = "relatedObjects";
  /**
   * Event parameter; "true" (any case) on a create event limits the app to its main collection and
   * shared-group link.
   */
  public static final String BASIC_FUSION_APP = "basicFusionApp";

  /**
   * Converts Collection models into the property maps that EnsureObjectConstraint receives.
   */
  private final ObjectMapper objectMapper;
  /**
   * Used only on delete, to list the app's links.
   */
  private final FusionClient fusionClient;

  @Inject
  AppEventListener(ObjectMapper objectMapper, FusionClient fusionClient) {
    this.objectMapper = objectMapper;
    this.fusionClient = fusionClient;
  }

  /**
   * Events for other resource types are ignored, and only the DELETE and CREATE actions register
   * or unregister anything; for example, an UPDATE of an app changes nothing.
   */
  @Override
  public void handleEvent(CrudEvent e, ConstraintRegistry constraintRegistry) {

    if (e.getResource().getType().equals(FusionResourceType.APP)) {
      FusionResource app = e.getResource();
      switch (e.getAction()) {
        case DELETE:
          // Removes each create-side constraint so the registry stops rebuilding the app's
          // objects; the four link names are keyed by collection(app id), matching
          // linkConstraintName.of(primaryAppCollection) in createAppScopedCollection.
          constraintRegistry.unregister(CREATE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_QUERY_REWRITE_COLLECTION.of(FusionResource.collection(app.getId())));
          constraintRegistry.unregister(CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_SOCIAL_COLLECTION.of(FusionResource.collection(app.getId())));
          constraintRegistry.unregister(CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_QUERY_REWRITE_STAGING_COLLECTION.of(FusionResource.collection(app.getId())));
          constraintRegistry.unregister(LINK_SHARE_GROUP_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_JOB_REPORTS_COLLECTION.of(FusionResource.collection(app.getId())));
          constraintRegistry.unregister(PUBLISH_TO_INDEXING.of(app));
          constraintRegistry.unregister(PUBLISH_TO_QUERY.of(app));
          constraintRegistry.unregister(PUBLISH_TO_SPARK.of(app));

          // Related objects are deleted unless relatedObjects is "false"; when the parameter is
          // missing they are deleted too.
          if (!"false".equalsIgnoreCase(e.getParams().getFirst(RELATED_OBJECTS))) {
            // Null when the parameter is absent, in which case the linked set below is not
            // narrowed.
            List<String> relatedObjectIdsParamValue = e.getParams().get("relatedObjectIds");

            // Asks the link service for the app's directed links; the objects of those links are
            // the candidates for deletion.
            final FusionValueResponse<java.util.Collection<Link>> resp =
                fusionClient.target(LinkClientResource.class).get(r -> r.getDirectedLinks(app.getSimpleName(), true, true, false));
            if (resp.isSuccessful()) {
              final java.util.Collection<Link> links = resp.get();

              // The app itself is dropped in case it shows up as a link object, and the set
              // removes duplicate objects.
              Set<FusionResource> resourcesToDelete = links.stream().map(Link::getObject)
                  .filter(resource -> !resource.equals(app))
                  .collect(Collectors.toSet());

              // filter the set by comparing the ids with relatedObjectIds
              if (relatedObjectIdsParamValue != null) {
                // Each value may hold several comma-separated ids; for example ["a, b", " "] gives
                // the pieces "a" and "b" for FusionResource.fromString, and the blank value adds
                // nothing.
                Set<FusionResource> relatedObjectResources = relatedObjectIdsParamValue.stream()
                    .flatMap(value -> Stream.of(value.split(",")))
                    .map(String::trim)
                    .filter(((Predicate<String>) String::isEmpty).negate())
                    .map(FusionResource::fromString)
                    .collect(Collectors.toSet());

                // Keeps only linked objects that were also named; named ids not linked to the app
                // are ignored, and a parameter whose values are all blank leaves nothing to
                // delete.
                resourcesToDelete.retainAll(relatedObjectResources);
              }

              // Each remaining object gets its own non-existence constraint named "delete-" plus
              // its simple name, scoped to the app and carrying every event parameter,
              // relatedObjects and relatedObjectIds included.
              LOG.info("Adding new delete constraint for {}", resourcesToDelete);

              // object non-existence constraints
              resourcesToDelete.forEach(resource -> constraintRegistry.register(
                  new ObjectNonExistenceConstraint(
                      DELETE_NAMER.get("delete-" + resource.getSimpleName()).of(app),
                      copyEventParamsToQueryParams(e.getParams(), key -> true), resource)));
            } else {
              // On a failed lookup no object deletes are registered, but the namespace below is
              // still scheduled for deletion.
              LOG.warn("Could not determine which objects should be deleted with App " + app.getSimpleName(), resp.getError());
            }
          }

          // Runs whether or not related objects were handled above.
          LOG.info("Adding new delete constraint for namespace {}", app.getSimpleName());
          // The create-namespace constraint is removed first so the registry does not hold both
          // the create and the delete goal for this namespace.
          constraintRegistry.unregister(CREATE_NAMER.get("create-namespace-" + app.getSimpleName()).of(app));
          // pulsar namespace delete constraint
          constraintRegistry.register(
              new PulsarNamespaceConstraint(
                  DELETE_NAMER.get("delete-namespace-" + app.getSimpleName()).of(app),
                  app.getId(),
                  PulsarNamespaceConstraint.NamespaceConstraintAction.DELETE
              )
          );
          break;

        // Mirrors the DELETE branch: delete constraints are cleared before any create constraint
        // is registered.
        case CREATE:
          // drop delete constraints left over from an earlier deletion of an app with the same name
          constraintRegistry.unregister(DELETE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_PARSER_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_SOCIAL_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME.of(app));
          // These names must be rebuilt exactly as the DELETE branch built them:
          // "delete-namespace-" or "delete-" plus the simple name, scoped to the app.
          constraintRegistry.unregister(DELETE_NAMER.get("delete-namespace-" + app.getSimpleName()).of(app));
          constraintRegistry.unregister(DELETE_NAMER.get("delete-" + FusionResource.parser(app.getId()).getSimpleName()).of(app));
          // Covers the main collection and the four app-scoped collections; for app id "shop"
          // these are "shop", "shop_user_prefs", "shop_job_reports", "shop_query_rewrite" and
          // "shop_query_rewrite_staging", the ids createAppScopedCollection builds. Delete
          // constraints for other linked objects are not cleared here.
          Stream.of("", "_user_prefs", "_job_reports", "_query_rewrite", "_query_rewrite_staging")
              .map(suffix -> FusionResource.collection(app.getId() + suffix))
              .forEach(r -> constraintRegistry.unregister(DELETE_NAMER.get("delete-" + r.getSimpleName()).of(app)));


          // register pulsar namespace constraint (namespace is the app id)
          constraintRegistry.register(
              new PulsarNamespaceConstraint(
                  CREATE_NAMER.get("create-namespace-" + app.getSimpleName()).of(app),
                  app.getId(),
                  PulsarNamespaceConstraint.NamespaceConstraintAction.CREATE
              )
          );

          // The namespace constraint above is kept even when related objects are skipped.
          // Otherwise relatedObjects=true is appended to the event parameters, so every constraint
          // built from them below carries it.
          if ("false".equalsIgnoreCase(e.getParams().getFirst(RELATED_OBJECTS))) {
            break;
          }

          // add relatedObjects param
          e.getParams().add(RELATED_OBJECTS, "true");

          // The main collection shares the app's id; it is the parent of the app-scoped
          // collections and the key of their link constraint names.
          FusionResource collection = FusionResource.collection(app.getId());

          // basic fusion app: only the main collection and the shared group link
          if("true".equalsIgnoreCase(e.getParams().getFirst(BASIC_FUSION_APP))){
            // 1. Force override feature enabling flag for basicFusionApp
            e.getParams().putSingle(DEFAULT_FEATURES, "false");

            // 2. collection creation
            List<Constraint.QueryParam> constraintParams = getConstraintParams(e);

            // putSingle above has to run before getConstraintParams, because that list is a copy
            // taken at the call, so the main collection constraint carries defaultFeatures=false.
            createAppCollection(constraintRegistry, collection, app, constraintParams);

            // 3. NO publish to indexing/query/spark of collection/collection_staging

            // 4. group linking
            linkSharedGroup(constraintRegistry, app, constraintParams);
            // Leaves out the publish constraints and the app-scoped collections.
            break;
          }

          // Copy of all event parameters, relatedObjects=true included, shared by the main
          // collection, publish and link constraints; the app-scoped collection objects get fixed
          // parameters instead.
          List<Constraint.QueryParam> constraintParams = getConstraintParams(e);

          //Create collection
          createAppCollection(constraintRegistry, collection, app, constraintParams);

          //Publish collection to indexing
          constraintRegistry.register(
              new PublishConstraint(
                  PUBLISH_TO_INDEXING.of(app),
                  constraintParams,
                  PublishConstraintSolver.Service.INDEXING,
                  app
              ),
              QUERY_REWRITE
          );

          // Same shared-group link that the basic path registers.
          linkSharedGroup(constraintRegistry, app, constraintParams);

          //Create social collection
          createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME, LINK_SOCIAL_COLLECTION,
              constraintParams, "user_prefs", Collection.CollectionType.USER_PREFS,
              "solr/conf/user_prefs.zip", "user_prefs");

          //Create job reports collection
          createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME, LINK_JOB_REPORTS_COLLECTION,
              constraintParams, "job_reports", Collection.CollectionType.JOB_REPORTS,
              null, "job_reports");

          //Publish collection to query
          constraintRegistry.register(
              new PublishConstraint(
                  PUBLISH_TO_QUERY.of(app),
                  constraintParams,
                  PublishConstraintSolver.Service.QUERY,
                  app
              ),
              QUERY_REWRITE
          );

          //Create query rewrite collection
          createAppScopedCollection(
              constraintRegistry, app, collection,
              CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME, LINK_QUERY_REWRITE_COLLECTION,
              constraintParams, "query_rewrite", Collection.CollectionType.QUERY_REWRITE,
              "solr/conf/query_rewrite.zip", "query_rewrite");

          //Create query rewrite staging
          createAppScopedCollection(
              constraintRegistry, app, collection,
              CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME, LINK_QUERY_REWRITE_STAGING_COLLECTION,
              constraintParams, "query_rewrite_staging", Collection.CollectionType.QUERY_REWRITE,
              "solr/conf/query_rewrite.zip", "query_rewrite");

          //Publish collection to Spark
          constraintRegistry.register(
              new PublishConstraint(
                  PUBLISH_TO_SPARK.of(app),
                  constraintParams,
                  PublishConstraintSolver.Service.SPARK,
                  app
              ),
              QUERY_REWRITE
          );

          break;
      }
    }
  }

  /**
   * Copies every parameter unfiltered, unlike CollectionEventListener, which drops "context".
   */
  private List<Constraint.QueryParam> getConstraintParams(CrudEvent e) {
    return copyEventParamsToQueryParams(e.getParams(), key -> true);
  }

  /**
   * Registered under group key "main_collection" with CREATE_COLLECTION_CONSTRAINT_NAME, the name
   * the DELETE branch unregisters.
   */
  private void createAppCollection(ConstraintRegistry constraintRegistry, FusionResource collection,
                                   FusionResource app, List<Constraint.QueryParam> constraintParams) {
    Collection collectionObject = new Collection(collection.getId());
    // The anonymous TypeReference keeps the generic Map type, so Jackson converts the model into a
    // map of its properties.
    final Map<String, Object> collectionAsMap = objectMapper.convertValue(collectionObject, new TypeReference<Map<String, Object>>() {});

    constraintRegistry.register(
        new EnsureObjectConstraint(
            CREATE_COLLECTION_CONSTRAINT_NAME.of(app),
            constraintParams, collection, app, collectionAsMap, null),
        "main_collection"
    );
  }

  /**
   * Links the app to the "_shared" group with RelatesTo; the DELETE branch unregisters it through
   * LINK_SHARE_GROUP_CONSTRAINT_NAME.
   */
  private void linkSharedGroup(ConstraintRegistry constraintRegistry, FusionResource app,
                               List<Constraint.QueryParam> constraintParams) {
    constraintRegistry.register(new EnsureLinkConstraint(LINK_SHARE_GROUP_CONSTRAINT_NAME.of(app), constraintParams,
        Link.create(app, FusionResource.group("_shared"), LinkType.RelatesTo)));
  }

  /**
   *
   * @return the {@link FusionResource} of the created/to-be-created collection, i.e. query rewrite, users social, etc.
   */
  protected FusionResource createAppScopedCollection(ConstraintRegistry constraintRegistry,
                                                     FusionResource app, FusionResource primaryAppCollection,
                                                     ConstraintName createConstraintName, ConstraintName linkConstraintName,
                                                     List<Constraint.QueryParam> constraintParams,
                                                     String suffix,
                                                     final Collection.CollectionType collectionType,
                                                     String configTemplatePath, String asynchGroupId) {
    // The id is the main collection's id, "_" and the suffix; for example "shop" and "job_reports"
    // give "shop_job_reports".
    final Collection coll = new Collection(primaryAppCollection.getId() + "_" + suffix);
    coll.type = collectionType;
    // Fixed at one shard and one replica, whatever the event parameters say.
    coll.solrParams.numShards = 1;
    coll.solrParams.replicationFactor = 1;
    // A null template path, as passed for job reports, leaves configTemplate unset.
    if (configTemplatePath != null) {
      coll.solrParams.addAdditionalProperty("configTemplate", configTemplatePath);
    }

    coll.setRelatedCollectionId(primaryAppCollection.getId());

    // Resource for the new collection, used both as the object to ensure and as the link target.
    final FusionResource collRes = FusionResource.collection(coll.getId());

    // Uses fixed parameters relatedObjects=false and defaultFeatures=false instead of the event's,
    // the same values both listeners test to skip related-object and default-feature handling.
    constraintRegistry.register(new EnsureObjectConstraint(createConstraintName.of(app),
            Arrays.asList(new Constraint.QueryParam(RELATED_OBJECTS, "false"), new Constraint.QueryParam(DEFAULT_FEATURES, "false")),
            collRes,
            app,
            objectMapper.convertValue(coll, new TypeReference<Map<String, Object>>() {}),
            null),
        asynchGroupId
    );

    // The link runs DependsOn from the main collection to the new one and is named by the main
    // collection, which is why DELETE builds these names from collection(app id); both constraints
    // share the group key.
    constraintRegistry.register(
        new EnsureLinkConstraint(
            linkConstraintName.of(primaryAppCollection), constraintParams,
            Link.create(primaryAppCollection, collRes, LinkType.DependsOn)
        ),
        asynchGroupId
    );

    // The calls in this class ignore the returned resource.
    return collRes;
  }
}
