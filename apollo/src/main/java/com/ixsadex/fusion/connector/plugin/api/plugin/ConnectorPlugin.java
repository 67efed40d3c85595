/*
 * Lets a caller ask a plugin for its configuration class and, for one configuration, for a
 * fetcher. The fetcher is also handed a blob client and a string-keyed cache manager. The caller
 * can also ask for a validation component and a security filter component, each of which may be
 * absent.
 */
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;

import java.util.Optional;

/**
 * A connector plugin: the model of its configuration and the factory of its components for a
 * given configuration.
 */
public interface ConnectorPlugin {

  Class<? extends ConnectorConfig> getConfigClass();

  Fetcher newFetcher(ConnectorConfig config, BlobResourceClient blobResourceClient, CacheManager<String> cacheManager);

  Optional<ValidationComponent> newValidationComponent(ConnectorConfig config);

  Optional<SecurityFilterComponent> newSecurityFilterComponent(ConnectorConfig config);
}
