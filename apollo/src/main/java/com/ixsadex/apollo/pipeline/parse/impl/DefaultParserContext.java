package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parser context held in memory.
 */
public class DefaultParserContext extends LinkedHashMap<String, List<Object>> implements ParserContext {

  public DefaultParserContext() {
  }

  /**
   * @return a copy whose value lists can change without changing the given context
   */
  public static ParserContext copyOf(ParserContext context) {
    DefaultParserContext copy = new DefaultParserContext();
    for (Map.Entry<String, List<Object>> entry : context.entrySet()) {
      copy.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
    }
    return copy;
  }
}
