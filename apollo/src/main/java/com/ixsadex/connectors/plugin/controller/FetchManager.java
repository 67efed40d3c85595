/*
 * Wraps one fetcher so that start, doFetch and stop each run with the plugin's class loader as the
 * thread's context loader, restoring the previous loader afterwards. Emitted Content items pass
 * through the parsing provider, and all other items go straight to the caller's emitter. start
 * must come before doFetch for Content items, because it chooses the parsing component that the
 * wrapped emitters read. Otherwise parse receives a null component.
 */
package com.ixsadex.connectors.plugin.controller;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the fetcher of one configuration: calls it with the plugin's class loader and hands emitted
 * content through the parsing component of the job's parser config, so that only protocol items leave the plugin.
 */
public class FetchManager {

  private static final Logger logger = LoggerFactory.getLogger(FetchManager.class);

  private final Connector connector;
  private final ConnectorConfig connectorConfig;
  private final Fetcher fetcher;
  private final PluginParsingComponentProvider parsingComponentProvider;
  /**
   * Volatile so that a fetch on another thread sees the component set by the latest start.
   */
  private volatile ParsingComponent parsingComponent;

  public FetchManager(Connector connector, ConnectorConfig connectorConfig, Fetcher fetcher,
                      PluginParsingComponentProvider parsingComponentProvider) {
    this.connector = connector;
    this.connectorConfig = connectorConfig;
    this.fetcher = fetcher;
    this.parsingComponentProvider = parsingComponentProvider;
  }

  public ConnectorConfig getConnectorConfig() {
    return connectorConfig;
  }

  /**
   * Starts a job run. Every plugin instance starts its fetcher, but only the instance with
   * exclusive execution passes on what the fetcher emits at start, so the job is seeded once.
   */
  public void start(StartContext context, Consumer<EmittedItem> emitter, boolean exclusiveExecution) {
    // On a non-exclusive instance the fetcher still starts, but each start item is logged at debug
    // level and discarded.
    Consumer<EmittedItem> startEmitter = exclusiveExecution ? emitter
        : item -> logger.debug("Not the exclusive instance; dropping start item id={}", item.getId());
    // Set before fetcher.start because items emitted during start are already parsed with it. A
    // later start replaces it for every wrapped emitter.
    parsingComponent = parsingComponentProvider.get(context.getParserConfig());
    withPluginClassLoader(() -> {
      fetcher.start(context, parsing(startEmitter));
      return null;
    });
  }

  public void doFetch(FetchContext context, Consumer<EmittedItem> emitter) {
    withPluginClassLoader(() -> {
      // No exclusivity check here, so every instance forwards what its fetches emit.
      fetcher.fetch(context, parsing(emitter));
      return null;
    });
  }

  public StopResult stop(StopContext context) {
    return withPluginClassLoader(() -> fetcher.stop(context));
  }

  /**
   * parsingComponent is read when each item arrives, not when the wrapper is made.
   */
  private Consumer<EmittedItem> parsing(Consumer<EmittedItem> emitter) {
    return item -> {
      if (item instanceof Content) {
        parsingComponentProvider.parse(parsingComponent, (Content) item, emitter);
      } else {
        emitter.accept(item);
      }
    };
  }

  /**
   * The finally block restores the previous loader even when the plugin throws, so a pooled thread
   * does not keep the plugin's loader.
   */
  private <T> T withPluginClassLoader(Supplier<T> call) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(connector.getClassLoader());
    try {
      return call.get();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
