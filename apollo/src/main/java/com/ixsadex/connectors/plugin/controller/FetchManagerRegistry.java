package com.ixsadex.connectors.plugin.controller;

import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fetch managers of a connector's running configurations, by configuration id.
 */
public class FetchManagerRegistry {

  private final Connector connector;
  private final PluginParsingComponentProvider parsingComponentProvider;
  private final CacheManager<String> cacheManager;
  private final Map<String, FetchManager> instances = new ConcurrentHashMap<>();

  public FetchManagerRegistry(Connector connector, PluginParsingComponentProvider parsingComponentProvider,
                              CacheManager<String> cacheManager) {
    this.connector = connector;
    this.parsingComponentProvider = parsingComponentProvider;
    this.cacheManager = cacheManager;
  }

  /**
   * Creates the fetcher for the configuration and registers its manager, replacing any earlier one.
   */
  public FetchManager registerInstance(ConnectorConfig config) {
    Fetcher fetcher = connector.getFactory().newFetcher(config, connector.getBlobResourceClient(), cacheManager);
    FetchManager manager = new FetchManager(connector, config, fetcher, parsingComponentProvider);
    instances.put(config.id(), manager);
    return manager;
  }

  /**
   * The manager of the configuration, or null when none is registered.
   */
  public FetchManager getInstance(String configId) {
    return instances.get(configId);
  }

  public boolean unregisterInstance(String configId) {
    return instances.remove(configId) != null;
  }
}
