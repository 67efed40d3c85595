/*
 * Supplies a CacheManager whose caches are ConcurrentHashMaps, each created the first time its
 * name is asked for and kept in this process's memory for as long as the manager lives.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.annotation.Bean;

/**
 * Provides the caches connector plugins share. The caches live in this process's memory.
 */
public class HazelcastConfig {

  @Bean
  public CacheManager<String> cacheManager() {
    Map<String, ConcurrentMap<String, ?>> caches = new ConcurrentHashMap<>();
    return new CacheManager<String>() {
      @Override
      @SuppressWarnings("unchecked")
      public <V> ConcurrentMap<String, V> getCache(String name) {
        // computeIfAbsent makes concurrent first calls for one name share a single map; the cast
        // is unchecked, so calls for the same name with different value types get the same map.
        return (ConcurrentMap<String, V>) caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
      }
    };
  }
}
