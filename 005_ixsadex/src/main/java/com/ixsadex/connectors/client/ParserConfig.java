package com.ixsadex.connectors.client;

import com.ixsadex.connectors.plugin.parsing.PluginParsingComponentProvider;

import org.apache.tika.parser.AutoDetectParser;
import org.springframework.context.annotation.Bean;

/**
 * Provides the parsing of the content that plugins emit.
 */
public class ParserConfig {

  @Bean
  public PluginParsingComponentProvider pluginParsingComponentProvider() {
    return new PluginParsingComponentProvider(new AutoDetectParser());
  }
}
