package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;

import java.util.function.Consumer;

/**
 * The part of a connector plugin that reads a datasource during a job run, emitting items to the
 * given consumer.
 */
public interface Fetcher {

  void start(StartContext context, Consumer<EmittedItem> emitter);

  void fetch(FetchContext context, Consumer<EmittedItem> emitter);

  StopResult stop(StopContext context);
}
