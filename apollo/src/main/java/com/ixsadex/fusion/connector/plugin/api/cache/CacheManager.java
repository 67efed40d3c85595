package com.ixsadex.fusion.connector.plugin.api.cache;

import java.util.concurrent.ConcurrentMap;

/**
 * Named caches a connector plugin shares across its fetch calls.
 *
 * @param <K> the key type of the caches
 */
public interface CacheManager<K> {

  /**
   * The cache of that name, created empty on first use.
   */
  <V> ConcurrentMap<K, V> getCache(String name);
}
