package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.List;

import javax.inject.Provider;

import org.apache.commons.collections.CollectionUtils;

public class ParsersUtility {

  /**
   * Describes the given provider, the {@code ItemReadWriteStore<ParserConfig>} it provides and the
   * ParserConfigs enclosed in that store, by their hash codes and string forms.
   *
   * A null provider, a null store or a store without ParserConfigs is tolerated; a shorter
   * human-readable text indicating that case is returned instead.
   *
   * @param aParserStoreProvider the provider of the parser config store; may be null
   * @return a human-readable description of the provider and its store
   */
  public static String describeParserStoreProvider(
    final Provider<ItemReadWriteStore<ParserConfig>> aParserStoreProvider) {
    if (null == aParserStoreProvider) {
      return "Provider.hashCode=[null]";
    }
    ItemReadWriteStore<ParserConfig> itemReadWriteStore = aParserStoreProvider.get();
    if ( null == itemReadWriteStore ) {
      return String.format("Provider.hashCode=[%s]", aParserStoreProvider.hashCode());
    }
    List<ParserConfig> parserConfigList = itemReadWriteStore.getItems();
    if( CollectionUtils.isEmpty(parserConfigList) ) {
      return String.format("Provider.hashCode=[%s] ItemReadWriteStore.hashCode=[%s] numberOfparserConfigs=[null or 0]",
        aParserStoreProvider.hashCode(),
        itemReadWriteStore.hashCode()
      );
    }
    StringBuilder sb = new StringBuilder();
    parserConfigList.stream()
      .peek( i -> i.toString() )
      .forEach( i -> sb.append("[").append(i).append("]") )
    ;
    return String.format("Provider.hashCode=[%s] ItemReadWriteStore.hashCode=[%s] numberOfParserConfigs=[%d] enclosedConfigs=[%s]",
      aParserStoreProvider.hashCode(),
      itemReadWriteStore.hashCode(),
      itemReadWriteStore.listItems().size(),
      sb.toString()
    );
  } // describeParserStoreProvider

} // class
