/*
 * Builds a parsing component for a parser configuration id. The id is looked up in the store
 * handed out by the injected provider, and the configuration it finds is passed to the injected
 * factory. The store is requested from the provider again on each lookup.
 */
package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnClass(ItemReadWriteStore.class)
public class Parsers {

  private static final Logger LOG = LoggerFactory.getLogger(Parsers.class);

  private final Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider;
  private final ParsingComponent.ParsingComponentFactory parsingComponentFactory;

  @Inject
  public Parsers(
    Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider,
    ParsingComponent.ParsingComponentFactory parsingComponentFactory) {
    this.parserStoreProvider = parserStoreProvider;
    this.parsingComponentFactory = parsingComponentFactory;
    // The guard stops the constructor from fetching the store and formatting its contents unless
    // debug logging is on.
    if( LOG.isDebugEnabled() ) {
      LOG.debug(ParsersUtility.describeParserStoreProvider(this.parserStoreProvider));
    }
  }

  public ParsingComponent getParsingComponent(final String id) {
    ItemReadStore.ItemAndVersion<ParserConfig> parsingConfigItem = parserStoreProvider.get().getItem(id);
    if (parsingConfigItem.isPresent()) {
      return parsingComponentFactory.create(parsingConfigItem.get());
    } else {
      // An unknown id fails with an unchecked exception rather than returning null.
      throw new RuntimeException("No such parsing configuration: " + id);
    }
  }

} // class
