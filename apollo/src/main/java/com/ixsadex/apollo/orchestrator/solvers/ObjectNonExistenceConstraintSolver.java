/*
 * Keeps a named object absent by reporting whether the constraint's target resource still exists
 * and deleting it when it does. getState and trySolve dispatch on the target's resource type to
 * one lookup and one delete per type. trySolve always runs the lookup first and deletes only when
 * the lookup reports UNSATISFIED, meaning the object was found. Lookups and deletes go one of two
 * ways: through ExternalIntegrationComponent clients, whose failures arrive as ServiceException,
 * or through a FusionClient target, whose failures arrive as a response status. On both paths
 * NOT_FOUND counts as satisfied, so an object that is already missing is never an error.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.FusionTarget.RequestCallable;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.DataModelClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.external.ConnectorClient;
import com.ixsadex.apollo.common.models.external.CustomRuleTypeClient;
import com.ixsadex.apollo.common.models.external.ExperimentClient;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.common.models.external.IndexPipelineClient;
import com.ixsadex.apollo.common.models.external.IndexProfileClient;
import com.ixsadex.apollo.common.models.external.ParserClient;
import com.ixsadex.apollo.common.models.external.QueryPipelineClient;
import com.ixsadex.apollo.common.models.external.QueryProfileClient;
import com.ixsadex.apollo.common.models.external.ServiceException;
import com.ixsadex.apollo.common.models.external.SparkClient;
import com.ixsadex.apollo.common.models.external.SubscriptionClient;
import com.ixsadex.apollo.common.models.external.TemplateClient;
import com.ixsadex.apollo.common.models.external.TemplateSettingsClient;
import com.ixsadex.apollo.common.models.external.ZoneClient;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintQueryParamHelper;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.rest.IfMatchHeader.BLOB_DEFAULT;
import static com.ixsadex.apollo.rest.IfMatchHeader.DEFAULT;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

public class ObjectNonExistenceConstraintSolver implements Solver<ObjectNonExistenceConstraint> {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectNonExistenceConstraintSolver.class);
  /**
   * Queried on every resource-based lookup, alias check and delete rather than resolving one
   * client up front.
   */
  private final Provider<FusionClient> fusionClientProvider;
  private final ExternalIntegrationComponent externalIntegrationComponent;

  /**
   * Namespaces under which ConstraintQueryParamHelper looks up the option flags for collection and
   * data source deletes.
   */
  private static final String COLLECTION_NAMESPACE = "collection";
  private static final String DATASOURCE_NAMESPACE = "datasource";

  /**
   * Builds the delete request for the object with the given id.
   */
  @FunctionalInterface
  interface DeleteObjectFunction<R> {
    /**
     * Callers write it curried, as id -> r -> r.deleteEntity(id, DEFAULT), so the id is fixed
     * before the resource proxy r is supplied by the target.
     */
    FusionTarget.RequestRunnable<R> apply(String s);
  }

  @Inject
  ObjectNonExistenceConstraintSolver(Provider<FusionClient> fusionClientProvider,
                                     ExternalIntegrationComponent externalIntegrationComponent) {
    this.fusionClientProvider = fusionClientProvider;
    this.externalIntegrationComponent = externalIntegrationComponent;
  }

  @Override
  public Class<ObjectNonExistenceConstraint> getConstraintType() {
    return ObjectNonExistenceConstraint.class;
  }

  @Override
  public ConstraintState trySolve(ObjectNonExistenceConstraint constraint) {
    // The lookup decides everything: SATISFIED (already absent) and ERROR are returned unchanged,
    // and no delete is tried unless the object was found.
    ConstraintState currentState = getState(constraint);
    if (currentState.equals(ConstraintState.UNSATISFIED)) {
      // Cases pair one-to-one with those in getState, so a type added to one switch needs adding
      // to the other; otherwise an existing object of that type falls through to ERROR.
      switch (constraint.getTargetResource().getType()) {
        case COLLECTION:
          return ensureCollection(constraint);
        case PARSER:
          return ensureParser(constraint);
        case INDEX_PIPELINE:
          return ensureIndexPipeline(constraint);
        case INDEX_PROFILE:
          return ensureIndexProfile(constraint);
        case QUERY_PIPELINE:
          return ensureQueryPipeline(constraint);
        case QUERY_PROFILE:
          return ensureQueryProfile(constraint);
        case DATASOURCE:
          return ensureDataSource(constraint);
        case SPARK_JOB:
          return ensureSparkJob(constraint);
        case EXPERIMENT:
          return ensureExperiment(constraint);
        case CUSTOM_RULE_TYPE:
          return ensureCustomRuleType(constraint);
        case GROUP:
          return ensureGroup(constraint);
        case TASK:
          return ensureTask(constraint);
        case APPKIT_APP:
          return ensureAppkitApp(constraint);
        case BLOB:
          return ensureBlob(constraint);
        case SUBSCRIPTION:
          return ensureSubscription(constraint);
        case DATA_MODEL:
          return ensureDataModel(constraint);
        case TEMPLATE:
          return ensureTemplate(constraint);
        case ZONE:
          return ensureZone(constraint);
        case TEMPLATE_SETTINGS:
          return ensureTemplateSettings(constraint);
        // Types with no delete handler yield ERROR rather than an exception, so an unsupported
        // constraint never reports success.
        default:
          return ConstraintState.ERROR;
      }
    }
    return currentState;
  }

  @Override
  public ConstraintState getState(ObjectNonExistenceConstraint constraint) {
    // Returns UNSATISFIED while the object exists, SATISFIED once a lookup answers NOT_FOUND, and
    // ERROR for any other failure; types without a lookup here also give ERROR.
    switch (constraint.getTargetResource().getType()) {
      case COLLECTION:
        return getCollectionState(constraint);
      case PARSER:
        return getParserState(constraint);
      case INDEX_PIPELINE:
        return getIndexPipelineState(constraint);
      case INDEX_PROFILE:
        return getIndexProfileState(constraint);
      case QUERY_PIPELINE:
        return getQueryPipelineState(constraint);
      case QUERY_PROFILE:
        return getQueryProfileState(constraint);
      case DATASOURCE:
        return getDataSourceState(constraint);
      case SPARK_JOB:
        return getSparkJobState(constraint);
      case EXPERIMENT:
        return getExperimentState(constraint);
      case CUSTOM_RULE_TYPE:
        return getCustomRuleTypeState(constraint);
      case GROUP:
        return getGroupState(constraint);
      case TASK:
        return getTaskState(constraint);
      case APPKIT_APP:
        return getAppkitAppState(constraint);
      case BLOB:
        return getBlobState(constraint);
      case SUBSCRIPTION:
        return getSubscription(constraint);
      case DATA_MODEL:
        return getDataModel(constraint);
      case TEMPLATE:
        return getTemplateState(constraint);
      case ZONE:
        return getZoneState(constraint);
      case TEMPLATE_SETTINGS:
        return getTemplateSettingsState(constraint);
      default:
        return ConstraintState.ERROR;
    }
  }

  /**
   * Fetching only the blob's metadata is enough to learn whether the blob exists.
   */
  private ConstraintState getBlobState(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.BLOB,
              BlobClientResource.class,
              r -> r.getBlobMetadata(constraint.getTargetResource().getId())
    );
  }

  private ConstraintState getCollectionState(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.COLLECTION,
              CollectionClientResource.class,
              r -> r.getCollection(constraint.getTargetResource().getId())
    );
  }

  private ConstraintState getParserState(ObjectNonExistenceConstraint constraint) {
    // Client-based lookups pass a method reference that takes the id; the fetched value is
    // discarded and only whether the call throws matters.
    ParserClient parserClient = externalIntegrationComponent.getClient(ParserClient.class);
    return getState(constraint, parserClient::getParser);
  }

  private ConstraintState getIndexPipelineState(ObjectNonExistenceConstraint constraint) {
    IndexPipelineClient indexPipelineClient = externalIntegrationComponent.getClient(IndexPipelineClient.class);
    return getState(constraint, indexPipelineClient::getPipeline);
  }

  private ConstraintState getIndexProfileState(ObjectNonExistenceConstraint constraint) {
    IndexProfileClient indexProfileClient = externalIntegrationComponent.getClient(IndexProfileClient.class);
    return getState(constraint, indexProfileClient::getProfile);
  }

  private ConstraintState getQueryPipelineState(ObjectNonExistenceConstraint constraint) {
    QueryPipelineClient queryPipelineClient = externalIntegrationComponent.getClient(QueryPipelineClient.class);
    return getState(constraint, queryPipelineClient::getPipeline);
  }

  private ConstraintState getQueryProfileState(ObjectNonExistenceConstraint constraint) {
    QueryProfileClient queryProfileClient = externalIntegrationComponent.getClient(QueryProfileClient.class);
    return getState(constraint, queryProfileClient::getProfile);
  }

  private ConstraintState getDataSourceState(ObjectNonExistenceConstraint constraint) {
    ConnectorClient connectorClient = externalIntegrationComponent.getClient(ConnectorClient.class);
    return getState(constraint, connectorClient::getDataSource);
  }

  private ConstraintState getSparkJobState(ObjectNonExistenceConstraint constraint) {
    SparkClient sparkClient = externalIntegrationComponent.getClient(SparkClient.class);
    return getState(constraint, sparkClient::getJobConfig);
  }

  private ConstraintState getExperimentState(ObjectNonExistenceConstraint constraint) {
    ExperimentClient experimentClient = externalIntegrationComponent.getClient(ExperimentClient.class);
    return getState(constraint, experimentClient::getExperiment);
  }

  private ConstraintState getCustomRuleTypeState(ObjectNonExistenceConstraint constraint) {
    CustomRuleTypeClient customRuleClient = externalIntegrationComponent.getClient(CustomRuleTypeClient.class);
    return getState(constraint, customRuleClient::getCustomRule);
  }

  /**
   * Group, task, appkit app and data model lookups all use the generic getEntity call of their
   * client resource with the target id.
   */
  private ConstraintState getGroupState(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.GROUP,
              ObjectGroupClientResource.class,
              r -> r.getEntity(constraint.getTargetResource().getId())
    );
  }

  private ConstraintState getTaskState(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.TASK,
              TaskClientResource.class,
              r -> r.getEntity(constraint.getTargetResource().getId())
    );
  }

  private ConstraintState getAppkitAppState(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.APPKIT_APP,
              AppkitClientResource.class,
              r -> r.getEntity(constraint.getTargetResource().getId())
    );
  }

  private ConstraintState getTemplateState(ObjectNonExistenceConstraint constraint) {
    TemplateClient templateClient = externalIntegrationComponent.getClient(TemplateClient.class);
    return getState(constraint, templateClient::getTemplate);
  }

  private ConstraintState getTemplateSettingsState(ObjectNonExistenceConstraint constraint) {
    TemplateSettingsClient templateClient = externalIntegrationComponent.getClient(TemplateSettingsClient.class);
    return getState(constraint, templateClient::get);
  }

  private ConstraintState getZoneState(ObjectNonExistenceConstraint constraint) {
    ZoneClient zoneClient = externalIntegrationComponent.getClient(ZoneClient.class);
    return getState(constraint, zoneClient::getZone);
  }

  private ConstraintState getSubscription(ObjectNonExistenceConstraint constraint){
    SubscriptionClient subscriptionClient = externalIntegrationComponent.getClient(SubscriptionClient.class);
    return getState(constraint, subscriptionClient::getSubscription);
  }

  private ConstraintState getDataModel(ObjectNonExistenceConstraint constraint) {
    return getState(
              constraint,
              FusionResourceType.DATA_MODEL,
              DataModelClientResource.class,
              r -> r.getEntity(constraint.getTargetResource().getId())
    );
  }

  /**
   * A normal return from the getter means the object exists, hence UNSATISFIED. A ServiceException
   * with NOT_FOUND status is the success case for this constraint. Any other status, or any other
   * exception, is logged with the id and mapped to ERROR.
   */
  private ConstraintState getState(ObjectNonExistenceConstraint constraint, Consumer<String> getFunction) {
    try {
      getFunction.accept(constraint.getTargetResource().getId());
      return ConstraintState.UNSATISFIED;
    } catch (ServiceException se) {
      if (NOT_FOUND == se.getStatus()) {
        return ConstraintState.SATISFIED;
      } else {
        // Passing the exception after the placeholder argument makes SLF4J log its stack trace
        // along with the id.
        LOG.error("Error while getting state of {}", constraint.getTargetResource().getId(), se);
        return ConstraintState.ERROR;
      }
    } catch (Exception ex) {
      LOG.error("Error while getting state of {}", constraint.getTargetResource().getId(), ex);
      return ConstraintState.ERROR;
    }
  }

  /**
   * Checks that the target really has the expected type, then runs requestCallable against a
   * FusionClient target of resourceClass and maps the response status. A type mismatch throws
   * IllegalArgumentException from Preconditions, which is not caught here and so propagates out of
   * getState and trySolve.
   */
  private <R,T> ConstraintState getState(ObjectNonExistenceConstraint constraint, FusionResourceType expectedType,
                                         Class<R> resourceClass, RequestCallable<R,T> requestCallable) {
    FusionResource targetResource = constraint.getTargetResource();
    Preconditions.checkArgument(targetResource.getType().equals(expectedType),
        "Expected " + expectedType.getPrettyName() + " resource, but found" + targetResource.getType());

    FusionValueResponse<T> resp = fusionClientProvider.get()
        .target(resourceClass)
        .get(requestCallable);
    return checkResponseToState(resp);
  }

  /**
   * Success means the object exists (UNSATISFIED), NOT_FOUND means it is gone (SATISFIED), and
   * every other status is ERROR; unlike the client path, nothing is logged.
   */
  private ConstraintState checkResponseToState(FusionValueResponse<?> response) {
    if (response.isSuccessful()) {
      return ConstraintState.UNSATISFIED;
    } else {
      if (response.getStatus().equals(NOT_FOUND)) {
        return ConstraintState.SATISFIED;
      } else {
        return ConstraintState.ERROR;
      }
    }
  }

  /**
   * Each delete flag comes from the constraint's "collection" query params, falling back to the
   * defaults given here. Solr deletion defaults to the opposite of isAlias: true for a plain
   * collection, false for an alias unless the "solr" param says otherwise. Purge and pipelines
   * default to true.
   */
  private ConstraintState ensureCollection(ObjectNonExistenceConstraint constraint) {
    boolean alias = isAlias(constraint.getTargetResource().getId());
    boolean deleteFromSolr = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE, "solr", !alias);
    boolean purge = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE, "purge", true);
    boolean deletePipelines = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE, "pipelines", true);

    // The resource-based ensure also copies every query param of the constraint onto the delete
    // request, so these params reach the server as well as setting the flags.
    return ensure(constraint, CollectionClientResource.class, id -> r -> r.deleteCollection(id, deleteFromSolr, purge, deletePipelines, DEFAULT));
  }

  /**
   * Reads the collection again and treats it as an alias when its solrParams.name is set and
   * differs from the collection id. For example, id "sales" with solrParams.name "sales_v2" gives
   * true, while a null name or "sales" gives false. A failed read, such as NOT_FOUND, also gives
   * false.
   */
  private boolean isAlias(String collection) {
    FusionValueResponse<Collection> resp = fusionClientProvider.get()
            .target(CollectionClientResource.class)
            .get(r -> r.getCollection(collection));
    if (resp.isSuccessful()) {
     return resp.get().solrParams.name != null && !collection.equals(resp.get().solrParams.name);
    }
    return false;
  }

  private ConstraintState ensureParser(ObjectNonExistenceConstraint constraint) {
    ParserClient parserClient = externalIntegrationComponent.getClient(ParserClient.class);
    return ensure(constraint, parserClient::deleteParser);
  }

  private ConstraintState ensureIndexPipeline(ObjectNonExistenceConstraint constraint) {
    IndexPipelineClient indexPipelineClient = externalIntegrationComponent.getClient(IndexPipelineClient.class);
    // Two-argument lambdas and method references bind to the BiConsumer overload of ensure, which
    // fills in the DEFAULT If-Match header.
    return ensure(constraint, (id, header) -> indexPipelineClient.deletePipeline(id, header, true));
  }

  private ConstraintState ensureIndexProfile(ObjectNonExistenceConstraint constraint) {
    IndexProfileClient indexProfileClient = externalIntegrationComponent.getClient(IndexProfileClient.class);
    return ensure(constraint, (id, header) -> indexProfileClient.deleteProfile(id, header, true));
  }

  private ConstraintState ensureQueryPipeline(ObjectNonExistenceConstraint constraint) {
    QueryPipelineClient queryPipelineClient = externalIntegrationComponent.getClient(QueryPipelineClient.class);
    return ensure(constraint, queryPipelineClient::deletePipeline);
  }

  private ConstraintState ensureQueryProfile(ObjectNonExistenceConstraint constraint) {
    QueryProfileClient queryProfileClient = externalIntegrationComponent.getClient(QueryProfileClient.class);
    return ensure(constraint, queryProfileClient::deleteProfile);
  }

  private ConstraintState ensureDataSource(ObjectNonExistenceConstraint constraint) {
    ConnectorClient connectorClient = externalIntegrationComponent.getClient(ConnectorClient.class);
    // Forced removal defaults to true and removal of output to false unless the constraint's
    // "datasource" query params set them. The lambda takes one argument, so the Consumer overload
    // is used and no IfMatchHeader is supplied here.
    boolean force = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE, "force", true);
    boolean removeOutput = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE, "remove_output", false);
    return ensure(constraint, id -> connectorClient.removeDataSource(id, force, removeOutput));
  }

  private ConstraintState ensureSparkJob(ObjectNonExistenceConstraint constraint) {
    SparkClient sparkClient = externalIntegrationComponent.getClient(SparkClient.class);
    return ensure(constraint, sparkClient::deleteJobConfig);
  }

  private ConstraintState ensureExperiment(ObjectNonExistenceConstraint constraint) {
    ExperimentClient experimentClient = externalIntegrationComponent.getClient(ExperimentClient.class);
    return ensure(constraint, experimentClient::deleteExperiment);
  }

  private ConstraintState ensureCustomRuleType(ObjectNonExistenceConstraint constraint) {
    CustomRuleTypeClient customRuleClient = externalIntegrationComponent.getClient(CustomRuleTypeClient.class);
    return ensure(constraint, customRuleClient::deleteCustomRule);
  }

  private ConstraintState ensureGroup(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ObjectGroupClientResource.class, id -> r -> r.deleteEntity(id, DEFAULT));
  }

  private ConstraintState ensureTask(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, TaskClientResource.class, id -> r -> r.deleteEntity(id, DEFAULT));
  }

  private ConstraintState ensureAppkitApp(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, AppkitClientResource.class, id -> r -> r.deleteEntity(id, DEFAULT));
  }

  private ConstraintState ensureBlob(ObjectNonExistenceConstraint constraint) {
    // Blobs pass BLOB_DEFAULT instead of DEFAULT as the If-Match value.
    return ensure(constraint, BlobClientResource.class, id -> r -> r.deleteFile(id, BLOB_DEFAULT, true));
  }

  private ConstraintState ensureTemplate(ObjectNonExistenceConstraint constraint) {
    TemplateClient templateClient = externalIntegrationComponent.getClient(TemplateClient.class);
    return ensure(constraint, templateClient::forceDeleteTemplate);
  }

  private ConstraintState ensureTemplateSettings(ObjectNonExistenceConstraint constraint) {
    TemplateSettingsClient templateClient = externalIntegrationComponent.getClient(TemplateSettingsClient.class);
    return ensure(constraint, templateClient::delete);
  }

  private ConstraintState ensureZone(ObjectNonExistenceConstraint constraint) {
    ZoneClient zoneClient = externalIntegrationComponent.getClient(ZoneClient.class);
    return ensure(constraint, zoneClient::forceDeleteZone);
  }

  private ConstraintState ensureSubscription(ObjectNonExistenceConstraint constraint) {
    SubscriptionClient experimentClient = externalIntegrationComponent.getClient(SubscriptionClient.class);
    return ensure(constraint, experimentClient::deleteSubscription);
  }

  private ConstraintState ensureDataModel(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, DataModelClientResource.class, id -> r -> r.deleteEntity(id, DEFAULT));
  }

  private ConstraintState ensureApp(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, AppClientResource.class, id -> r -> r.deleteEntity(id, DEFAULT));
  }

  /**
   * Adapts a delete that takes an id and an If-Match header to the single-argument form by always
   * supplying DEFAULT.
   */
  private ConstraintState ensure(ObjectNonExistenceConstraint constraint, BiConsumer<String, IfMatchHeader> deleteFunction) {
    return ensure(constraint, r -> deleteFunction.accept(r, DEFAULT));
  }

  /**
   * A normal return counts as deleted (SATISFIED). So does a ServiceException with NOT_FOUND,
   * which covers an object removed elsewhere between the lookup in trySolve and this delete. Any
   * other ServiceException status, or any other exception, is logged with the id and yields ERROR.
   */
  private ConstraintState ensure(ObjectNonExistenceConstraint constraint, Consumer<String> deleteFunction) {
    try {
      deleteFunction.accept(constraint.getTargetResource().getId());
      return ConstraintState.SATISFIED;
    } catch (ServiceException se) {
      if (NOT_FOUND == se.getStatus()) {
        return ConstraintState.SATISFIED;
      } else {
        LOG.error("Error while deleting {}", constraint.getTargetResource().getId(), se);
        return ConstraintState.ERROR;
      }
    } catch (Exception ex) {
      LOG.error("Error while deleting {}", constraint.getTargetResource().getId(), ex);
      return ConstraintState.ERROR;
    }
  }

  /**
   * Builds a target for resourceClass from a client taken from the provider and adds every
   * constraint query param to it. Only then does it run the request that deleteObjectFunction
   * builds for the id.
   */
  private <R,T> ConstraintState ensure(ObjectNonExistenceConstraint constraint, Class<R> resourceClass, DeleteObjectFunction<R> deleteObjectFunction) {
    String id = constraint.getTargetResource().getId();
    FusionTarget<R> target = fusionClientProvider.get()
            .target(resourceClass);
    constraint.getQueryParams().forEach(qp -> target.queryParam(qp.getParam(), qp.getValue()));
    FusionResponse resp = target.run(deleteObjectFunction.apply(id));
    return ensureResponseToState(resp);
  }

  /**
   * Same mapping as checkResponseToState except that success now means the delete happened. Both
   * success and NOT_FOUND give SATISFIED, and any other status gives ERROR without logging.
   */
  private ConstraintState ensureResponseToState(FusionResponse response) {
    if (response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else {
      if (response.getStatus().equals(NOT_FOUND)) {
        return ConstraintState.SATISFIED;
      } else {
        return ConstraintState.ERROR;
      }
    }
  }
}
