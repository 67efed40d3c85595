/*
 * Stores SearchCluster items under one fixed path through the ItemStore base, pairing a reader
 * that decrypts with a writer that encrypts, both built on the injected Jackson mapper. The nested
 * Cache reads the same path with only a decrypting reader. On a cache miss it asks the store. Both
 * classes are singletons bound automatically, so one store instance is shared with the cache
 * through injection.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingJacksonItemReader;
import com.ixsadex.apollo.store.EncryptingJacksonItemWriter;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@Singleton
@AutoBindSingleton
public class SearchClusterStore extends ItemStore<SearchCluster> {
  /**
   * The store and the cache both use this path, which is how the cache sees the items the store
   * writes.
   */
  public static final String STORE_PATH = "/core/search-clusters";

  @Inject
  public SearchClusterStore(CuratorComponent curator,
                            MetricRegistry metricRegistry,
                            ObjectMapper mapper,
                            StringEncryptor encryptor,
                            StringDecryptor decryptor) {
    // Reader and writer each get their own DefaultSchemaProcessorFactory, and the decryptor and
    // encryptor passed here must agree for saved items to read back.
    super(curator,
        metricRegistry,
        STORE_PATH,
            DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, SearchCluster.class, decryptor, new DefaultSchemaProcessorFactory()),
            EncryptingJacksonItemWriter.newEncryptingJacksonWriter(mapper, SearchCluster.class, encryptor, new DefaultSchemaProcessorFactory()));
  }

  /**
   * Cache of search clusters that falls back to the store when an item is not cached.
   */
  @Singleton
  @AutoBindSingleton
  public static class Cache extends ItemCache<SearchCluster> {
    /**
     * Used only as the fallback source in getItem when the cached lookup comes back absent.
     */
    private final SearchClusterStore searchClusterStore;

    @Inject
    public Cache(CuratorComponent curator,
                 MetricRegistry metricRegistry,
                 ObjectMapper mapper,
                 StringDecryptor decryptor,
                 SearchClusterStore searchClusterStore) {
      // No encryptor is passed because the cache only reads.
      super(curator, metricRegistry, STORE_PATH,
              DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, SearchCluster.class, decryptor, new DefaultSchemaProcessorFactory()));
      this.searchClusterStore = searchClusterStore;
    }

    @Override
    public ItemReadStore.ItemAndVersion<SearchCluster> getItem(String id) throws ItemStoreException {
      // The cached copy is tried first. A present result returns without touching the store.
      ItemReadStore.ItemAndVersion<SearchCluster> searchCluster = super.getItem(id);
      if(searchCluster.isPresent()) {
        return searchCluster;
      }
      // The store's result is returned whether present or absent, so a missing id yields an absent
      // ItemAndVersion rather than an exception from this method. The warning below marks a cache
      // that lags behind the store.
      searchCluster = searchClusterStore.getItem(id);
      if(searchCluster.isPresent()) {
        LOG.warn("Didn't find searchCluster is cache, but found in zk " + id);
      }
      return searchCluster;
    }
  }
}
