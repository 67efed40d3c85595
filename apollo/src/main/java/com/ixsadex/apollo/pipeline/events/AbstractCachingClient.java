/*
 * Caches items by string ID and loads misses through the subclass's load method. An entry is
 * dropped when a CRUD event with the same resource type and object ID arrives. By default entries
 * also expire five minutes after being written, which limits staleness if events are missed. get
 * turns not-found failures from the loader into null and wraps other checked failures in
 * PipelineRuntimeException.
 */
package com.ixsadex.apollo.pipeline.events;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.PipelineRuntimeException;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;
import com.ixsadex.pulsar.crudevents.EventSubscriber;

import feign.FeignException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.PulsarClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCachingClient<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractCachingClient.class);

  private final FusionResourceType resourceType;
  private final LoadingCache<String, T> cache;

  public AbstractCachingClient(FusionResourceType resourceType, EventSubscriber<FusionCrudEvent> fusionCrudEventManager) {
    // Default five-minute write expiry. The other constructor lets a caller pass its own builder
    // settings.
    this(resourceType, fusionCrudEventManager, CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES));
  }

  public AbstractCachingClient(FusionResourceType resourceType, EventSubscriber<FusionCrudEvent> fusionCrudEventManager, CacheBuilder<Object, Object> cacheBuilder) {
    this.resourceType = resourceType;

    this.cache = cacheBuilder.build(new CacheLoader<String, T>() {
      @Override
      public T load(String key) {
        // load must not return null, because Guava then throws InvalidCacheLoadException, which
        // get does not catch.
        return AbstractCachingClient.this.load(key);
      }
    });
    try {
      fusionCrudEventManager.reader(event -> {
        if (resourceType == event.getFusionResourceType() && event.getObjectId() != null) {
          cache.invalidate(event.getObjectId());
          log.debug("Invalidated cache for {} '{}' on {} event.", resourceType.getName(), event.getObjectId(), event.getType());
        }
      });
    } catch (PulsarClientException e) {
      // If subscribing fails, the client is still built, but entries are refreshed only when they
      // expire.
      log.error("Error subscribing to Fusion CRUD events.", e);
    }
  }

  public abstract T load(String key);

  public T get(String id) {
    try {
      return cache.get(id);
    } catch (UncheckedExecutionException e) {
      // Guava wraps runtime exceptions from load in UncheckedExecutionException. A Feign 404 or a
      // FusionException of type NOT_FOUND becomes null, and anything else is rethrown unchanged.
      if (e.getCause() instanceof FeignException.NotFound) {
        return null;
      } else if (e.getCause() instanceof FusionException) {
        return ((FusionException) e.getCause()).returnOnTypeOrRethrow(() -> null, ErrorType.NOT_FOUND);
      }
      throw e;
    } catch (ExecutionException e) {
      throw new PipelineRuntimeException(String.format("Error retrieving %s item: %s", resourceType.getName(), id), e);
    }
  }
}
