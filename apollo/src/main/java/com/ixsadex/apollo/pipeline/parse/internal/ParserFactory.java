/*
 * Turns parser stage configs into runtime parsers, optionally with a metric registry, and reports
 * the parser types it knows and the config class of each type.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.util.Set;

/**
 * Creates the runtime parsers of parser stage configs.
 */
public interface ParserFactory {

  RuntimeParser create(ParserStageConfig parserStageConfig);

  RuntimeParser create(ParserStageConfig parserStageConfig, MetricRegistry metricRegistry);

  Set<String> getParserTypes();

  Class<? extends ParserStageConfig> getConfigClass(String type);
}
