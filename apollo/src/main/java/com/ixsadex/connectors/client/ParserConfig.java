package com.ixsadex.connectors.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserConfiguration;
import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Provides the parsing of the content that plugins emit: the parser stages and their factory, and the metric registry
 * the stages report to.
 */
@Import({ParserConfiguration.class, DefaultParserFactory.class, ParsingComponent.ParsingComponentFactory.class})
public class ParserConfig {

  @Bean
  public MetricRegistry parserMetricRegistry() {
    return new MetricRegistry();
  }

  @Bean
  public PluginParsingComponentProvider pluginParsingComponentProvider(ParsingComponent.ParsingComponentFactory parsingComponentFactory) {
    return new PluginParsingComponentProvider(parsingComponentFactory);
  }
}
