package com.ixsadex.apollo.pipeline.parse.internal;

import com.ixsadex.apollo.pipeline.parse.api.Parser;

import java.util.HashMap;
import java.util.Map;

import org.apache.tika.client.TikaProcessPool;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ScopeMetadata;
import org.springframework.context.annotation.ScopeMetadataResolver;

/**
 * What {@link DefaultParserFactory} needs: the parser classes marked with {@link ParserDiscoveryAnnotation} as beans
 * (a new one for each stage, as each is initialized with its stage config), the map of them by parser type, and
 * the Tika process pool the forking Tika parser parses with.
 */
@Configuration
@ComponentScan(basePackages = "com.ixsadex.apollo.pipeline.parse.impl", useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(ParserDiscoveryAnnotation.class), scopeResolver = ParserConfiguration.Prototypes.class)
public class ParserConfiguration {

  @Bean
  public Map<String, Class<? extends Parser>> parserClasses(ListableBeanFactory beanFactory) {
    Map<String, Class<? extends Parser>> parserClasses = new HashMap<>();
    for (String name : beanFactory.getBeanNamesForAnnotation(ParserDiscoveryAnnotation.class)) {
      Class<?> parserClass = beanFactory.getType(name);
      parserClasses.put(parserClass.getAnnotation(ParserDiscoveryAnnotation.class).type(), parserClass.asSubclass(Parser.class));
    }
    return parserClasses;
  }

  @Bean
  public TikaProcessPool tikaProcessPool() {
    return new TikaProcessPool();
  }

  public static class Prototypes implements ScopeMetadataResolver {
    @Override
    public ScopeMetadata resolveScopeMetadata(BeanDefinition definition) {
      ScopeMetadata metadata = new ScopeMetadata();
      metadata.setScopeName(BeanDefinition.SCOPE_PROTOTYPE);
      return metadata;
    }
  }
}
