/*
 * Keeps one pub/sub dispatcher per connector type in a Guava cache, so a type's dispatcher lives
 * until it is invalidated. register builds the dispatcher on first use for a type. It wires a new
 * FetchManagerRegistry, the shared parsing provider, the runtime context and the cache manager
 * into a ClientMessageHandler, then passes that handler to the injected factory. Only the call
 * that created the dispatcher starts it. unregister stops and evicts the entry for one type, and
 * close does the same for every cached key.
 */
package com.ixsadex.connectors.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.connectors.client.pubsub.core.ClientPubSubDispatcher;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.controller.FetchManagerRegistry;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnectorRegistry implements ConnectorRegistry<Connector>, Closeable {
  private final static Logger logger = LoggerFactory.getLogger(ClientConnectorRegistry.class);

  private final PluginParsingComponentProvider pluginParsingComponentProvider;
  /**
   * Keyed by connector.getType(), so connectors reporting the same type share one entry; no size
   * or expiry limit is set, so entries leave only through invalidate.
   */
  private final Cache<String, ClientPubSubDispatcher> connectors = CacheBuilder.newBuilder().build();
  private final Function<ClientMessageHandler, ClientPubSubDispatcher> pubSubFactory;
  private final RuntimeContext runtimeContext;
  private final CacheManager<String> cacheManager;

  public ClientConnectorRegistry(final Function<ClientMessageHandler, ClientPubSubDispatcher> pubSubFactory,
                                 PluginParsingComponentProvider pluginParsingComponentProvider,
                                 RuntimeContext runtimeContext,
                                 CacheManager<String> cacheManager) {
    this.pubSubFactory = pubSubFactory;
    this.pluginParsingComponentProvider = pluginParsingComponentProvider;
    this.runtimeContext = runtimeContext;
    this.cacheManager = cacheManager;
  }

  @Override
  public void unregister(Connector connector) {
    logger.info("Unregistering connector: {}", connector);
    // The lookup uses only the type, so whichever dispatcher was registered for that type is the
    // one stopped.
    final ClientPubSubDispatcher dispatcher = connectors.getIfPresent(connector.getType());
    if (dispatcher == null) {
      logger.warn("Unable to unregister connector; not found in registry.");
    } else {
      dispatcher.stop();
      connectors.invalidate(connector.getType());
    }
  }

  @Override
  public void register(Connector connector) {
    logger.info("Registering connector: {}", connector);

    try {
      // Cache.get runs the loader only when the key is absent, so this flag records whether this
      // particular call created the dispatcher.
      final AtomicBoolean initialRegistration = new AtomicBoolean();
      final ClientPubSubDispatcher dispatcher = connectors.get(connector.getType(), () -> {
        initialRegistration.set(true);
        // A fresh random tag is made each time a dispatcher is created for a type.
        final String tag = UUID.randomUUID().toString();
        FetchManagerRegistry fetchManagerRegistry = new FetchManagerRegistry(connector, pluginParsingComponentProvider, cacheManager);
        final ClientMessageHandler messageHandler
                = new ClientMessageHandler(tag, connector, fetchManagerRegistry, runtimeContext);
        return pubSubFactory.apply(messageHandler);
      });

      if(initialRegistration.get()) {
        // Starting happens outside the loader and only for the creating call, so a second register
        // of the same type never starts the dispatcher again.
        dispatcher.start();
      } else {
        logger.warn("Already registered connector: {}", connector);
      }

    } catch (ExecutionException e) {
      // Cache.get wraps a checked exception thrown by the loader in ExecutionException, which is
      // rethrown here unchecked with the cause kept.
      throw new RuntimeException("Error while registering connector", e);
    }
  }

  @Override
  public void close() throws IOException {
    logger.info("Closing");
    final Set<String> keys = connectors.asMap().keySet();
    keys.forEach(k -> {
      // Each dispatcher is stopped before its key is invalidated, the same order unregister uses.
      final ClientPubSubDispatcher connector = connectors.getIfPresent(k);
      connector.stop();
      connectors.invalidate(k);
    });
  }
}
