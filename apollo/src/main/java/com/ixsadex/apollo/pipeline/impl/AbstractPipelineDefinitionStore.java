/*
 * Stores pipeline definitions through the inherited ItemStore under one storePath and keeps an
 * ItemCache on the same path for lookups. The cache is connected in init, run through the
 * WhenReady hook, and closed in shutdown. Only getCached reads the cache; get, list and unregister
 * go straight to the store, and writes never touch the cache directly.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.PreDestroy;

public abstract class AbstractPipelineDefinitionStore<T extends PipelineDefinition<T>>
    extends ItemStore<T>
    implements PipelineDefinitionRegistry<T>  {

  private final CuratorComponent curator;
  private final ItemCache<T> cache;

  public AbstractPipelineDefinitionStore(CuratorComponent curator, MetricRegistry metricRegistry,
                                         String storePath,
                                         ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(curator, metricRegistry, storePath, itemReader, itemWriter);

    this.curator = curator;
    this.cache = new ItemCache<>(curator, metricRegistry,  storePath, itemReader);
  }

  @WhenReady
  public void init() throws Exception {
    cache.curatorAvailable(curator);
  }

  @PreDestroy
  public void shutdown() throws IOException {
    cache.shutdown();
  }

  @Override
  public T register(T pipelineDefinition) {
    // Keyed by the definition's own id, while update uses the id it is passed, which need not
    // match getId().
    super.putItem(pipelineDefinition.getId(), pipelineDefinition);
    return pipelineDefinition;
  }

  @Override
  public Optional<T> getCached(String pipelineId) {
    // A cache hit returns at once; a miss falls back to a direct store read.
    ItemReadStore.ItemAndVersion<T> res = cache.getItem(pipelineId);
    if (res.isPresent()) {
      return res.toOptional();
    }

    res = super.getItem(pipelineId);
    // XXX : Maybe update the cache here if it was loaded.

    return res.toOptional();
  }

  @Override
  public Optional<T> get(String pipelineId) {
    ItemReadStore.ItemAndVersion<T> res = super.getItem(pipelineId);
    return res.toOptional();
  }

  @Override
  public T update(String pipelineId, T pipelineDefinition) {
    super.putItem(pipelineId, pipelineDefinition);
    return pipelineDefinition;
  }

  @Override
  public boolean unregister(String pipelineId) {
    // Reads first to learn the current version and passes it to deleteItem; an id with no stored
    // item returns false without any delete.
    ItemReadStore.ItemAndVersion<T> definition = super.getItem(pipelineId);
    if (definition.isPresent()) {
      return super.deleteItem(pipelineId, definition.version());
    }

    return false;
  }

  @Override
  public List<T> list() {
    return super.getItems();
  }
}
