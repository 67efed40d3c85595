package com.ixsadex.apollo.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values for the parser context sent with a request as "fusion-pc-" headers, by name without the prefix
 */
public class ParserContextAdditionalInfo extends HashMap<String, List<Object>> {
  public ParserContextAdditionalInfo(Map<String, List<Object>> values) {
    super(values);
  }
}
