package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.pipeline.schema.StringPatterns;
import com.ixsadex.apollo.rest.QueryParamsUriInfo;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.solr.client.solrj.cloud.autoscaling.AutoScalingConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CollectionManager {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final CollectionStore collectionStore;
  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent config;
  private final FeatureStore featureStore;
  private final CallFactory callFactory;
  private InterProcessLockFactory lockFactory;
  private final LinkManager linkManager;

  public static final String RAW_CONTENT_FIELD_NAME = "_raw_content_";
  public static final String CATCH_ALL_FIELD = "_text_";
  private static final String MAX_SHARDS_PER_NODE = "maxShardsPerNode";

  @Inject
  public CollectionManager(CollectionStore collectionStore,
                           SearchClusterComponent searchClusterComponent,
                           FeatureStore featureStore,
                           CallFactory callFactory,
                           ConfigurationComponent config,
                           InterProcessLockFactory lockFactory,
                           LinkManager linkManager) {
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.featureStore = featureStore;
    this.callFactory = callFactory;
    this.config = config;
    this.lockFactory = lockFactory;
    this.linkManager = linkManager;
  }

  public List<Collection> getCollections() {
    return collectionStore.getItems();
  }

  public ItemReadStore.ItemAndVersion<Collection> getCollection(String collectionId) {
    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
    return collection;
  }

  /**
   * @param collection A new {@link Collection} object
   * @return An {@link ItemReadStore.ItemAndVersion} wrapping the new {@link Collection}
   * @throws RESTError if something goes wrong, or the starting state of the Collection isn't compliant.
   */
  @Deprecated
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection) throws RESTError {
    return createCollection(collection, false);
  }

  /**
   * Adds a collection to the collection store
   *
   * @param collection A new {@link Collection} object
   * @param createDefaultPipelines not used
   * @return An {@link ItemReadStore.ItemAndVersion} wrapping the new {@link Collection}
   * @throws RESTError if something goes wrong, or the starting state of the Collection isn't compliant.
   */
  @Deprecated
  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection,
                                                                   boolean createDefaultPipelines)
    throws RESTError {
    UpdateBuilder<Collection> createBuilder = getCreateBuilder();

    UpdateFunction<Collection> creator = createBuilder.build();

    try {
      ItemReadStore.ItemAndVersion<Collection> newCollection = creator.apply(ItemReadStore.ItemAndVersion.of(collection, -99));
      return newCollection;
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Replaces a collection, creating it if it doesn't exist yet.
   *
   * @param collectionId Unique ID of the collection
   * @param version      Version of the collection the new collection is replacing
   * @param collection   A new {@link Collection} object
   * @return An {@link ItemReadStore.ItemAndVersion} wrapping the new {@link Collection}
   * @throws RESTError if something goes wrong, or the starting state of the Collection isn't compliant.
   */
  public ItemReadStore.ItemAndVersion<Collection> overwriteCollection(String collectionId,
                                                                      int version,
                                                                      Collection collection)
    throws RESTError {
    UpdateFunction<Collection> updater = getUpdateBuilder(collectionId).build();

    try {
      return updater.apply(ItemReadStore.ItemAndVersion.of(collection, version));
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * @return A new {@link ListBuilder} for performing list operations
   */
  public ListBuilder<Collection> getListBuilder() {
    return ListBuilder.newBuilder(() -> collectionStore.getItems().stream());
  }

  /**
   * @return A new {@link ReadBuilder} for performing read operations
   */
  public ReadBuilder<Collection> getReadBuilder() {
    return ReadBuilder.newBuilder(resourceToRead -> collectionStore.getItem(resourceToRead.getId()));
  }

  /**
   * A Collection can only be created if it doesn't exist and has a compliant ID. Missing defaults
   * (e.g. commitWithin) are filled in and the Solr collection is created if needed.
   *
   * @return An {@link UpdateBuilder} to handle a new collection
   */
  public UpdateBuilder<Collection> getCreateBuilder() {
    return UpdateBuilder.<Collection>newBuilder(entityAndVersion -> {
      Collection collection = entityAndVersion.orThrow(new ComponentError(CollectionErrors.Unknown,
                                                                          "Did not get a Collection to create"));

      int newVersion = collectionStore.putItem(collection.getId(),
                                               collection,
                                               -99,
                                               true);
      return ItemReadStore.ItemAndVersion.of(collection, newVersion);
    }).addFirst(new IdValidatingUpdateStrategy())
      .addLast((UpdateFunction.PreUpdate<Collection>) entityAndVersion -> entityAndVersion.map((collection, version) -> {
        if (collection.commitWithin == null) {
          collection.commitWithin = config.solrCommitWithin;
        }

        maybeCreateSolrCollection(collection);

        return collection;
      }));
  }

  /**
   * A Collection can be overwritten using this method, but the collection ID must match the path.
   *
   * @param collectionId Path id of the collection
   * @param uriInfo   URI info from the REST request
   * @return An {@link UpdateBuilder} to handle an updated collection
   */
  public UpdateBuilder<Collection> getUpdateBuilder(String collectionId, UriInfo uriInfo) {
    return UpdateBuilder.<Collection>newBuilder(itemAndVersion -> {
      Collection collection = itemAndVersion.orThrow(new ComponentError(CollectionErrors.Unknown,
                                                                        "Did not get a Collection to create"));
      // First do a hopeful PUT assuming this collection doesn't exist yet
      int newVersion;
      try {
        newVersion = collectionStore.createItem(collection.getId(), collection);
      }
      // If it already exists intercept the error and replace the item in store using its version.
      catch (ItemStoreException.ItemAlreadyExistsException e) {
        InContextUpdateStrategy<Collection> inContextUpdateStrategy = new InContextUpdateStrategy<>(() -> uriInfo.getQueryParameters(), linkManager);
        inContextUpdateStrategy.apply(itemAndVersion);
        newVersion = collectionStore.replaceItem(collection.getId(), collection, itemAndVersion.version());
      }

      return ItemReadStore.ItemAndVersion.of(collection, newVersion);
    }).addLast(new IdPathCheckUpdateStrategy(collectionId))
      .addLast((UpdateFunction.PreUpdate<Collection>) entityAndVersion -> entityAndVersion.map((collection, version) -> {
        maybeCreateSolrCollection(collection);
        return collection;
      }));
  }

  /**
   * A Collection can be overwritten using this method, but the collection ID must match the path.
   *
   * @param collectionId Path id of the collection
   * @return An {@link UpdateBuilder} to handle an updated collection
   */
  public UpdateBuilder<Collection> getUpdateBuilder(String collectionId) {
    return getUpdateBuilder(collectionId, QueryParamsUriInfo.EMPTY_URI_INFO);
  }

  /**
   * @return A new {@link DeleteBuilder} that deletes collections via {@link #deleteCollection}
   */
  public DeleteBuilder getDeleteBuilder(boolean deleteFromSolr, boolean purge, boolean deletePipelines) {
    return DeleteBuilder.newBuilder((resourceToDelete, version) -> {
      deleteCollection(resourceToDelete.getId(), deleteFromSolr, purge, deletePipelines, version);
      return true;
    });
  }

  public boolean collectionExists(String collectionId) {
    return collectionStore.hasItem(collectionId);
  }

  /**
   * Simple id check to ensure the provided collection isn't transient
   */
  public static class IdValidatingUpdateStrategy implements UpdateFunction.PreUpdate<Collection> {

    @Override
    public ItemReadStore.ItemAndVersion<Collection> apply(ItemReadStore.ItemAndVersion<Collection> entityAndVersion)
      throws ComponentError {
      return entityAndVersion.map((collection, version) -> {
        // New items can be created without IDs, so we provide one. If the ID is provided it is sanity checked.
        if (collection.id == null) {
          collection = collection.newId(UUID.randomUUID().toString());
        }

        if (!StringPatterns.VALID_OBJECT_ID_PATTERN.matcher(collection.id).matches() || collection.id.length() > 128) {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.InvalidID,
                              "Collection ID " + collection.id + " is not compliant.");
        }

        return collection;
      });
    }
  }

  /**
   * A replacing PUT must have the same ID as the resource being replaced
   */
  public static class IdPathCheckUpdateStrategy implements UpdateFunction.PreUpdate<Collection> {
    private final String idFromPath;

    /**
     * @param idFromPath ID taken from the request path
     */
    public IdPathCheckUpdateStrategy(String idFromPath) {
      this.idFromPath = idFromPath;
    }

    @Override
    public ItemReadStore.ItemAndVersion<Collection> apply(ItemReadStore.ItemAndVersion<Collection> entityAndVersion)
      throws ComponentError {
      return entityAndVersion.map((collection, version) -> {
        // If IDs in path and entity are both provided. They must match
        if (collection.id != null && !collection.id.equals(idFromPath)) {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                              "ID in entity does not match ID in URL");
        }

        collection = collection.newId(idFromPath);

        return collection;
      });
    }
  }

  /**
   * Register system collection
   *
   * @param collection System collection
   * @param collectionType System collection type
   * @param searchClusterConfigPrefix Cluster configuration prefix
   * @param configPrefix Configuration prefix for system collections
   * @param features Names of the features to enable
   * @param createPipelines Whether to create default pipelines
   * @param userConfiguration Configuration passed in from the admin (used to override any configuration)
   */
  public ItemReadStore.ItemAndVersion<Collection> createSystemCollection(Collection collection,
                                                                         Collection.CollectionType collectionType,
                                                                         String searchClusterConfigPrefix,
                                                                         String configPrefix,
                                                                         List<String> features,
                                                                         boolean createPipelines,
                                                                         Configuration userConfiguration)
    throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> itemAndVersion = ItemReadStore.ItemAndVersion.absent();
    Configuration userConfig;
    if (userConfiguration == null) {
      userConfig = new MapConfiguration(new HashMap());
      ((MapConfiguration)userConfig).setDelimiterParsingDisabled(true);
    } else {
      userConfig = userConfiguration;
    }
    List<String> feat = features == null ? Collections.emptyList() : features;

    if (!collectionStore.hasItem(collection.getId())) {
      String searchClusterName =
        ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default", userConfig,
                                      config.getConfiguration().subset(searchClusterConfigPrefix + "." + collection.getId()),
                                      config.getConfiguration().subset(searchClusterConfigPrefix + "." + "default"),
                                      config.getConfiguration().subset(searchClusterConfigPrefix));

      collection.searchClusterId = searchClusterName;
      collection.type = collectionType;
      String policy = "system_blobs".equals(collection.id) || "system_jobs_history".equals(collection.id) ? "system" : "fusion";
      collection.solrParams.addAdditionalProperty("policy", policy);
      // Configure layout
      configureCollectionLayout(collection, searchClusterName, userConfig,
                                config.getConfiguration().subset(configPrefix + "." + searchClusterName),
                                config.getConfiguration().subset(configPrefix), // for system collections
                                config.getConfiguration().subset(configPrefix + "." + "default"),
                                config.getConfiguration().subset(searchClusterName));

      try {
        itemAndVersion = createCollection(collection, createPipelines);
      } catch (RESTError e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, e.getErrorType(),
                            "Could not create collection and default pipelines for collection " + collection.getId(), e);
      }

      // Add and Register features
      for (String featureName : feat) {
        FeatureSpec spec = featureStore.getDefaultFeature(featureName);
        Feature feature = spec.newFeature(collection.id);
        feature.enabled = true;
        Collection coll = itemAndVersion.get();
        coll.setFeature(featureName, feature);

        // Overwrite the existing collection with the updates
        itemAndVersion = overwriteCollection(collection.id, itemAndVersion.version(), coll);

        try {
          runCallbackForFeature(spec.callback,feature);
        } catch (RESTError e) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, e.getErrorType(),
                              "Could not run " + featureName + " feature callback for collection " +
                                collection.getId(), e);
        }
      }
    }
    return itemAndVersion;
  }

  /**
   * Delete Collection.
   *
   * @param collectionId            Unique ID of the collection.
   * @param deleteFromSolr          If true, delete the collection from Solr.
   * @param version                 Version of the collection to delete
   * @throws RESTError on error
   */
  public void deleteCollection(String collectionId, boolean deleteFromSolr, boolean purge, boolean deletePipelines, int version)
    throws RESTError {

    LOG.info("Deleting collection {} with deleteFromSolr? {}, purge? {}, deletePipelines? {}", collectionId, deleteFromSolr, purge, deletePipelines);

    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
    if (!collection.isPresent()) {
      LOG.debug("The Collection with id '{}' does not exist", collectionId);
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }

    PartitionByTimeAssignmentStrategy strategy = null;
    SolrClient solrClient = null;
    boolean deleteConfigs = false;
    if (deleteFromSolr) {
      // setup to delete time-based partitions if applicable
      Optional<Feature> maybeFeature = collection.get().getFeature("partitionByTime");
      if (maybeFeature.isPresent() && maybeFeature.get().enabled) {
        strategy = (PartitionByTimeAssignmentStrategy) searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
      }
    }

    searchClusterComponent.flushCollectionId(collection.get().id);

    collectionStore.deleteItem(collection.get().id, version);

    if (deleteFromSolr) {
      try {
        deleteConfigs = collection.get().solrParams.collectionConfigName == null;
        solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.get().searchClusterId);

        if (solrClient instanceof SolrCloudClient) {
          if (strategy != null) {
            strategy.deleteAllPartitions();
            strategy.close();
            LOG.debug("Deleted all time-partitions for collection {}", collectionId);
            
            // some collections (esp. those that used PartitionByTimeDocumentRouting) won't actually be in Solr directly
            try {
              ((SolrCloudClient)solrClient).deleteCollection(collection.get().solrParams.name, deleteConfigs);
            } catch (Exception safeToIgnore) {
              LOG.debug("Delete of collection "+collection.get().solrParams.name+" failed due to: "+safeToIgnore);
            }
            
          } else {
            ((SolrCloudClient)solrClient).deleteCollection(collection.get().solrParams.name, deleteConfigs);
          }
        } else {
          throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
              "Deleting collections in standalone Solr server is not supported");
        }
      } catch (RESTError e) {
        throw e;
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, "Could not delete collection "
            + collectionId + " from Solr", e);
      }
    }
  }

  /**
   * Create the collection in Solr and also add some commonly needed fields (e.g. _raw_content_)
   *
   * @param collection Collection object for the Solr collection.
   * @throws RESTError if anything doesn't happen correctly
   */
  private void maybeCreateSolrCollection(Collection collection) throws RESTError {
    boolean needToCreate = false;
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
    boolean exists;

    // Use existing collection if needed
    if (collection.solrParams.name != null && !collection.id.equals(collection.solrParams.name)) {
      try {
        exists = solrClient.collectionExists(collection.solrParams.name);
      } catch (Exception e) {
        String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
      }
      if (!exists) {
        throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.NotExists, "Import existing Solr collection failed because '" + collection.solrParams.name + "' does not exist!");
      }
    } else {
      collection.solrParams.name = collection.id;
      try {
        exists = solrClient.collectionExists(collection.solrParams.name);
      } catch (Exception e) {
        String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
      }
    }

    if (!exists) {
      needToCreate = true;
    }

    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    if (needToCreate && !sc.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode, "Creating collections in standalone Solr server is not supported");
    }

    if (needToCreate) {
      SolrCloudClient solrCloudClient = (SolrCloudClient) solrClient;

      // pick the auto-scaling policy to use when creating the collection, if appropriate
      applyAutoScalingPolicyParam(sc, collection);

      setDefaultCollectionCreationParams(collection, solrCloudClient);
      try {
        solrCloudClient.createCollection(collection.solrParams);
      } catch (Exception e) {
        LOG.warn("Could not create collection in Solr", e);
        if (e instanceof SolrAPIException && e.getMessage() != null) {
          ErrorType type = e.getMessage().contains("already exists: " + collection.id) ?
                                CollectionErrors.Exists : Errors.General;
          throw new RESTError(Response.Status.fromStatusCode(((SolrAPIException) e).error.code), type, e.getMessage(), e);
        } else {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
        }
      }

      try {
        boolean doReload = false;

        // _raw_content_ is stored but not indexed
        Set<String> currentFields = solrCloudClient.getSchemaAPI().getFieldsAsMap(collection.solrParams.name).keySet();
        if (!currentFields.contains(RAW_CONTENT_FIELD_NAME)) {
          solrCloudClient.getSchemaAPI().addField(collection.solrParams.name,
                                                  new SolrField(RAW_CONTENT_FIELD_NAME, "binary", false, true, false));
          doReload = true;
        }

        // catch-all field
        if (!currentFields.contains(CATCH_ALL_FIELD)) {
          solrCloudClient.getSchemaAPI().addField(collection.solrParams.name,
                                                  new SolrField(CATCH_ALL_FIELD, "text_general", true, false, true));
          doReload = true;
        }

        if (!solrCloudClient.getSchemaAPI().getCopyFields(collection.solrParams.name).stream().filter(f -> "*".equals(f.source) && CATCH_ALL_FIELD.equals(f.dest)).findFirst().isPresent()) {
          solrCloudClient.getSchemaAPI().addCopyField(collection.solrParams.name, new SolrCopyField("*", CATCH_ALL_FIELD));
          doReload = true;
        }

        // Add short versions of dynamic fields too (dt -> *_tdt, txt -> *_t) ...
        Map<String, SolrDynamicField> currentDynamicFields = solrCloudClient.getSchemaAPI().getDynamicFieldsAsMap(collection.solrParams.name);
        if (!currentDynamicFields.containsKey("*_tdt") && currentDynamicFields.containsKey("*_dt")) {
          SolrDynamicField dtField = currentDynamicFields.get("*_dt");
          solrCloudClient.getSchemaAPI().addDynamicField(collection.solrParams.name, new SolrDynamicField("*_tdt", dtField.type, dtField.indexed, dtField.stored, dtField.multiValued));
          doReload = true;
        }
        if (!currentDynamicFields.containsKey("*_t") && currentDynamicFields.containsKey("*_txt")) {
          SolrDynamicField txtField = currentDynamicFields.get("*_txt");
          solrCloudClient.getSchemaAPI().addDynamicField(collection.solrParams.name, new SolrDynamicField("*_t", txtField.type, txtField.indexed, txtField.stored, txtField.multiValued));
          doReload = true;
        }

        if (doReload) {
          solrCloudClient.reloadCollection(collection.solrParams.name);
        }

        if (collection.type == Collection.CollectionType.QUERY_REWRITE) {
          solrCloudClient.getConfigOverlayAPI().setAutoCreateFields(collection.solrParams.name, true);
        }

      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
      }
    }
  }

  private void setDefaultCollectionCreationParams(Collection collection, SolrCloudClient solrCloudClient) {
    int numNodes = solrCloudClient.getSolrLiveNodesCache().getLiveNodes().size();
    if (collection.solrParams.numShards == null) {
      if (numNodes == 0) {
        numNodes = 1; // if we don't know how many live nodes we have, then pick 1
      }
      if (numNodes > 1) {
        // 2 shards for redundancy and parallelism
        collection.solrParams.numShards = 2;
      } else {
        // Only 1 node
        collection.solrParams.numShards = 1;
      }
    }

    if (collection.solrParams.replicationFactor == null) {
      collection.solrParams.replicationFactor = 1;
    }

    // maybeCreateSolrCollection will have already set a suitable policy param to use
    Object maxShardsPerNode = collection.solrParams.getAdditionalProperties().get(MAX_SHARDS_PER_NODE);
    Object policy = collection.solrParams.getAdditionalProperties().get("policy");

    if (maxShardsPerNode == null && policy == null) {
      int numCores = collection.solrParams.numShards * collection.solrParams.replicationFactor;
      if (numCores > numNodes) {
        int defaultMaxShardsPerNode = (int) Math.ceil(((double)numCores) / numNodes);
        collection.solrParams.addAdditionalProperty(MAX_SHARDS_PER_NODE, defaultMaxShardsPerNode);
      }
    } else {
      // if not set, and RF is > 1 or numShards > 1, then let Solr deal with policies by toggling maxShardsPerNode to unlimited
      if (maxShardsPerNode == null && (collection.solrParams.replicationFactor > 1 || collection.solrParams.numShards > 1)) {
        collection.solrParams.addAdditionalProperty(MAX_SHARDS_PER_NODE, -1);
      }
    }
  }

  public void runCallbackForFeature(CallParams callParams, Feature feature) throws RESTError {
    if (callParams == null) return;

    // Feature will be serialized as json payload to callback
    callParams.headers.put("Content-Type", "application/json");
    callParams.entity = feature;

    CallParams callParamsForCallback = null;
    if (callParams.uri.contains("{collection}")) {
      String resolvedUri = callParams.uri.replace("{collection}", feature.collectionId);
      callParamsForCallback = new CallParams(callParams);
      callParamsForCallback.uri = resolvedUri;
    } else {
      callParamsForCallback = callParams;
    }

    AuthorizationContext oldAuthorizationContext = AuthorizationContextThreadLocal.get().orElse(null);
    AuthorizationContext tempAuthorizationContext = null;
    if (oldAuthorizationContext != null && oldAuthorizationContext.hasNewToken()) {
      tempAuthorizationContext = AuthorizationContext.getNewTokenHolder(oldAuthorizationContext.getNewToken(), oldAuthorizationContext.getNewToken2());
    }
    // Set an empty authorization context b/c we are not involved in any authn/authz decisions here, the calls
    // we run here will establish a safe context on their own
    AuthorizationContextThreadLocal.set(tempAuthorizationContext);
    try {
      Map<String, Object> resp = callFactory.buildCall(callParamsForCallback).execute();
      if (resp.containsKey("error")) {
        throw (RESTError) resp.get("error");
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run callback", e);
    } finally {
      AuthorizationContextThreadLocal.set(oldAuthorizationContext);
    }
  }

  public void configureCollectionLayout(Collection collection,
                                        String clusterName,
                                        @Nullable Configuration... configs) throws RESTError {
    // Have the search cluster component give us a client.
    SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(clusterName);
    int numLiveNodes = solrClient.getSolrLiveNodesCache().getLiveNodes().size();
    if (numLiveNodes < 1) {
      String error =
        "There are no live Solr nodes in the " + clusterName + " cluster! At least one Solr node must be live to create the "
          + collection.id + " collection; please retry again once Solr is online.";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error);
    }

    if (collection.solrParams.replicationFactor == null) {
      Integer defaultReplicationFactor = numLiveNodes > 1 ? 2 : 1;
      Object rf = ConfigurationComponent.getPropertyFromConfigurations("replicationFactor", defaultReplicationFactor, configs);
      collection.solrParams.replicationFactor = rf instanceof Integer ? (Integer)rf : new Integer(rf.toString());
    }

    if (collection.solrParams.numShards == null) {
      Integer defaultNumShards = 2;
      Object ns = ConfigurationComponent.getPropertyFromConfigurations("numShards", defaultNumShards, configs);
      collection.solrParams.numShards = toInteger(ns);
    }

    Object policy = collection.solrParams.getAdditionalProperties().get("policy");

    if (!collection.solrParams.getAdditionalProperties().containsKey(MAX_SHARDS_PER_NODE) &&
      policy == null) {
      double numCores = (double) collection.solrParams.numShards * collection.solrParams.replicationFactor;
      Integer defaultMaxShardsPerNode = (int) Math.ceil(numCores / numLiveNodes);
      Object ms = ConfigurationComponent.getPropertyFromConfigurations("maxShardsPerNode", defaultMaxShardsPerNode, configs);
      Integer maxShardsPerNode = toInteger(ms);
      collection.solrParams.addAdditionalProperty("maxShardsPerNode", maxShardsPerNode);
    } else {
      // if not set, and RF is > 1 or numShards > 1, then let Solr deal with policies by toggling maxShardsPerNode to unlimited
      if (!collection.solrParams.getAdditionalProperties().containsKey(MAX_SHARDS_PER_NODE) &&
          policy != null &&
          (collection.solrParams.replicationFactor > 1 || collection.solrParams.numShards > 1)) {
        collection.solrParams.addAdditionalProperty(MAX_SHARDS_PER_NODE, -1);
      }
    }
  }

  private Integer toInteger(Object value) {
    return value instanceof Integer ? (Integer)value : new Integer(value.toString());
  }

  public InterProcessLockFactory.ClosableLock acquireLockOnCollection(String collectionId) throws Exception {
    return lockFactory.acquireClosableLock(collectionStore.getPath(collectionId));
  }

  private void applyAutoScalingPolicyParam(SearchCluster sc, Collection collection) {
    AutoScalingConfig asc = null;
    try {
      asc = searchClusterComponent.getAutoScalingConfig(sc.getId());
    } catch (Exception exc) {
      LOG.warn("Failed to load auto-scaling policy information from Solr; collection creation will proceed w/o specifying a policy.", exc);
      collection.solrParams.getAdditionalProperties().remove("policy");
      return;
    }

    if (asc == null) {
      collection.solrParams.getAdditionalProperties().remove("policy");
    } else {
      // there's a policy available, pick an appropriate strategy
      LOG.trace("Loaded auto-scaling policy from Solr: {}", asc);
      String policy = (String)collection.solrParams.getAdditionalProperties().get("policy");
      if (policy != null) {
        // user specified the policy to use
        LOG.debug("Create collection {} has policy {} param set, seeing if it exists ...", collection.id, policy);
        if (!asc.getPolicy().getPolicies().containsKey(policy)) {
          // invalid policy specified; drop it if it's one built-in to Fusion, otherwise just warn
          if ("system".equals(policy) || "fusion".equals(policy)) {
            // using a policy that Fusion comes pre-configured with
            // not appropriate to add the policy, so just let Solr choose
            collection.solrParams.getAdditionalProperties().remove("policy");
            LOG.debug("Dropping the requested auto-scaling policy param '{}' for collection {} b/c it doesn't exist!", policy, collection.id);
          } else {
            LOG.warn("Requested auto-scaling policy '{}' for creating collection {} doesn't exist!", policy, collection.id);
          }
        }
      } else {
        // no explicit policy specified for creating this collection, do a best-effort to find a meaningful default
        Collection.CollectionType ctype = collection.getType();
        if (asc.getPolicy().getPolicies().containsKey(ctype.getName())) {
          policy = collection.getType().getName();
        } else {
          // figure out the best default policy to use when creating a collection based on its type
          if (ctype == Collection.CollectionType.QUERY_REWRITE) {
            // not sure what to do with *_staging collections, so just assume they are part of an analytics workflow for now
            policy = collection.id.endsWith("_staging") ? "analytics" : "search";
          } else if (ctype == Collection.CollectionType.SIGNALS || ctype == Collection.CollectionType.JOB_REPORTS || ctype == Collection.CollectionType.LOGS) {
            policy = "analytics";
          } else if (ctype == Collection.CollectionType.SIGNALS_AGGREGATION ||
                     ctype == Collection.CollectionType.DATA ||
                     ctype == Collection.CollectionType.RECOMMENDATIONS ||
                     ctype == Collection.CollectionType.USER_PREFS) {
            policy = "search";
          } else {
            // For example, blobs ...
            LOG.debug("Unable to determine an appropriate auto-scaling policy for collection {} of type {}", collection.id, ctype);
          }
        }

        if (policy != null) {
          if (asc.getPolicy().getPolicies().containsKey(policy)) {
            collection.solrParams.addAdditionalProperty("policy", policy);
            LOG.info("Applying auto-scaling policy {} for creating collection {}", policy, collection.id);
          } else {
            LOG.warn("Unable to apply desired auto-scaling policy '{}' when creating collection {} because it doesn't exist!", policy, collection.id);
          }
        }
      }
    }
  }
}
