/*
 * Creates a configured list of system collections at startup while holding a lock. When the
 * framework calls init, the needed components are stored and create runs, taking a lock whose path
 * is named after the concrete subclass and handling each CollectionToCreate in list order. A
 * collection that already exists goes straight to afterCreation with an absent value; a missing
 * one is created only when its shouldCreate supplier returns true, then linked into the "_system"
 * app and passed to afterCreation. Subclasses change behaviour through afterError, which rethrows
 * by default, and afterCreation, which does nothing by default.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.client.resources.SearchLogsClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCollectionRegistrar {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * The path ends in the runtime class's simple name, so a subclass FooRegistrar locks
   * "/core/locks/FooRegistrar" and different subclasses use separate locks.
   */
  private final String LOCK_ZNODE = "/core/locks/" +getClass().getSimpleName();
  protected final CollectionManager collectionManager;
  private InterProcessLockFactory lockFactory;
  protected final List<CollectionToCreate> collectionsToCreate;

  /**
   * These, and linkManager, stay null until init stores them; createCollection needs
   * collectionComponent and linkManager, so create must not run before init.
   */
  protected CollectionComponent collectionComponent;
  protected SearchClusterComponent searchClusterComponent;

  protected LinkManager linkManager;
  /**
   * Describes one collection to create; the registrar reads its package-private fields directly.
   */
  public static class CollectionToCreate {
    final String collectionName;
    final Collection.CollectionType collectionType;
    final Integer commitWithin;
    final String searchClusterConfigPrefix;
    final String configPrefix;
    final List<String> features;
    final boolean createPipelines;
    final Supplier<Boolean> shouldCreate;

    public  CollectionToCreate(String collectionName,
                        Collection.CollectionType collectionType,
                        String searchClusterConfigPrefix,
                        String configPrefix,
                        List<String> features,
                        boolean createPipelines,
                               @Nullable Supplier<Boolean> shouldCreate) {
      // This shorter form leaves commitWithin null.
      this(collectionName, collectionType, null, searchClusterConfigPrefix, configPrefix, features, createPipelines, shouldCreate);
    }

    public  CollectionToCreate(String collectionName,
                        Collection.CollectionType collectionType,
                        Integer commitWithin,
                        String searchClusterConfigPrefix,
                        String configPrefix,
                        List<String> features,
                        boolean createPipelines,
                               @Nullable Supplier<Boolean> shouldCreate
                               ) {
      this.collectionName = collectionName;
      this.collectionType = collectionType;
      this.commitWithin = commitWithin;
      this.searchClusterConfigPrefix = searchClusterConfigPrefix;
      this.configPrefix = configPrefix;
      this.features = features;
      this.createPipelines = createPipelines;

      // A null supplier is replaced by one that returns true, so createCollection can call
      // shouldCreate.get() without a null check.
      if (shouldCreate == null) {
        this.shouldCreate = () -> true;
      } else {
        this.shouldCreate = shouldCreate;
      }
    }

    @Override
    public String toString() {
      return "CollectionToCreate{" + " '" + this.collectionName + "'}";
    }
  }

  /**
   * Stores the given list itself, so create works through whatever entries it holds when init
   * runs.
   */
  @Inject
  public AbstractCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory, List<CollectionToCreate> collectionsToCreate) {
    this.collectionManager = collectionManager;
    this.lockFactory = lockFactory;

    this.collectionsToCreate = collectionsToCreate;
  }

  /**
   * Components must be stored before create is called, since createCollection reads them.
   */
  @WhenReady
  public void init(
      CuratorComponent curatorComponent,
      CollectionComponent collectionComponent,
      SearchClusterComponent.DefaultSolrClient defaultSolrClient,
      SearchClusterComponent searchClusterComponent,
      ObjectGroupClientResource objectGroupClientResource,
      JobClientResource jobClientResource,
      SearchLogsClientResource searchLogsClientResource,
      SchedulerClientResource schedulerClientResource,
      LinkManager linkManager
          ) throws Exception, RESTError {
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;

    this.linkManager = linkManager;

    create(lockFactory);
  }

  protected void create(InterProcessLockFactory lockFactory) throws Exception, RESTError {
    // try-with-resources releases the lock even when a collection fails; an exception also stops
    // the remaining entries.
    try (AutoCloseable lock = lockFactory.acquireClosableLock(LOCK_ZNODE)) {
      for (CollectionToCreate collectionToCreate : collectionsToCreate) {
        createCollection(collectionToCreate);
      }
    }
  }

  protected void createCollection(CollectionToCreate collectionToCreate) throws RESTError {
    String collectionName = collectionToCreate.collectionName;
    // Existing collections skip creation but still reach afterCreation, with an absent value, so
    // the hook runs for every entry that exists or is created.
    if (!collectionComponent.hasCollection(collectionName)) {
      if (collectionToCreate.shouldCreate.get()) {
        Collection collection = new Collection(collectionName, new Date(), null, collectionToCreate.commitWithin, null, null);
        ItemReadStore.ItemAndVersion<Collection> itemAndVersion = null;

        try {
          itemAndVersion = collectionManager.createSystemCollection(collection, collectionToCreate.collectionType, collectionToCreate.searchClusterConfigPrefix,
                                                                    collectionToCreate.configPrefix, collectionToCreate.features, collectionToCreate.createPipelines, null
          );
        } catch (RESTError e) {
          // By default afterError rethrows and aborts create; an override that returns swallows
          // the error, leaving itemAndVersion null so the link and afterCreation are skipped for
          // this entry.
          afterError(e);
          itemAndVersion = null;
        }

        if (itemAndVersion != null) {
          // The link is made only after a successful create, and addLinkIfNotExists keeps a rerun
          // from adding it twice.
          linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);

          afterCreation(itemAndVersion);
        }
      } else {
        log.info("Not creating collection '" + collectionToCreate.collectionName + " because its condition returned false.");
      }
    } else {
      afterCreation(ItemReadStore.ItemAndVersion.<Collection>absent());
    }
  }

  protected void afterError(RESTError error) throws RESTError {
    throw error;
  }

  protected void afterCreation(ItemReadStore.ItemAndVersion<Collection> itemAndVersion)  throws RESTError{ }
}
