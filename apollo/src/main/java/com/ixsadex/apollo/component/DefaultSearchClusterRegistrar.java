/*
 * Makes sure the configured default search cluster exists in the search cluster store and
 * announces it to the dependency manager. At startup init loads the cluster from configuration and
 * looks up its id in the store; a stored copy wins and is announced at once, otherwise a watcher
 * is handed to the external dependency poller. The watcher validates the configured cluster,
 * writes it to the store when validation passes and returns it wrapped in an Optional. The
 * defaultSearchCluster field is shared between init and the watcher, so the watcher depends on
 * init having set it.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.ExternalDependencyPoller;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class DefaultSearchClusterRegistrar {
  private static final Logger log = LoggerFactory.getLogger(DefaultSearchClusterRegistrar.class);

  private final SearchClusterStore searchClusterStore;
  private final ConfigurationComponent configurationComponent;
  private final SearchClusterValidator searchClusterValidator;
  private SearchCluster defaultSearchCluster;
  private final ExternalDependencyPoller poller;

  @Inject public DefaultSearchClusterRegistrar(SearchClusterStore searchClusterStore, ConfigurationComponent configurationComponent,
          SearchClusterValidator searchClusterValidator, ExternalDependencyPoller poller)
  {
    this.searchClusterStore = searchClusterStore;
    this.configurationComponent = configurationComponent;
    this.searchClusterValidator = searchClusterValidator;
    this.poller = poller;
  }

  @WhenReady
  public void init(final SearchClusterStore searchClusterStore, DependencyManager dependencyManager) {
    log.info("Initializing");
    defaultSearchCluster = configurationComponent.getDefaultSearchCluster();
    // Lookup is by the configured cluster's id only, so any stored cluster with that id counts as
    // the default.
    ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem(defaultSearchCluster.getId());
    if (!existingSC.isPresent()) {
      log.info("Default search cluster does not yet exist; when Solr comes up, we'll create it: "
              + defaultSearchCluster);
      // The watcher goes to the poller with a 10 second argument; init returns without announcing
      // anything in this branch.
      poller.watch(new SearchClusterWatcher(dependencyManager), 10, TimeUnit.SECONDS);
    } else {
      log.info("Default search cluster '" + defaultSearchCluster.getId() + "' already exists: " + existingSC.get());
      // The stored copy replaces the configured one, so configuration changes to an already stored
      // cluster are not applied here.
      defaultSearchCluster = existingSC.get();
      dependencyManager.isReady(new DefaultSearchCluster() {
        @Override public SearchCluster getDefaultSearchCluster() {
          return defaultSearchCluster;
        }
      });
    }
  }

  public class SearchClusterWatcher implements Callable<Optional<?>> {

    final DependencyManager dependencyManager;

    public SearchClusterWatcher(DependencyManager dependencyManager) {
      this.dependencyManager = dependencyManager;
    }

    @Override public Optional<? extends DefaultSearchCluster> call() {
      try {
        // validate returning null means the cluster passed; any non-null string is treated as the
        // error message.
        String res = searchClusterValidator.validate(defaultSearchCluster);
        if (res == null) {
          log.info("Creating default search cluster named '" + defaultSearchCluster.getId() + "' pointing to "
                  + defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString() + ")");
          searchClusterStore.putItem(defaultSearchCluster.getId(), defaultSearchCluster);
          return Optional.of(new DefaultSearchCluster() {
            @Override public SearchCluster getDefaultSearchCluster() {
              return defaultSearchCluster;
            }
          });
        } else {
          log.warn(
                  "Could not create default search cluster named '" + defaultSearchCluster.getId() + "' pointing to "
                          + defaultSearchCluster.getConnectString() + " (" + defaultSearchCluster.toString()
                          + ") due to the following validation error: " + res + "\nWe will retry.");
          // Both a validation failure and a store failure return absent, and a failed validation
          // leaves the store untouched.
          return Optional.absent();
        }
      } catch (ItemStoreException e) {
        log.warn("Could not create the default search cluster", e);
        return Optional.absent();
      }
    }
  }

  public interface DefaultSearchCluster {
    SearchCluster getDefaultSearchCluster();
  }
}
