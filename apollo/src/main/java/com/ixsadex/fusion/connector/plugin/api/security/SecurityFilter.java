package com.ixsadex.fusion.connector.plugin.api.security;

import java.util.Map;

/**
 * A query filter that limits search results to the documents a user may see, with the named
 * clauses the filter refers to.
 */
public class SecurityFilter {

  private final String filter;
  private final Map<String, String> nestedClauses;

  public SecurityFilter(String filter, Map<String, String> nestedClauses) {
    this.filter = filter;
    this.nestedClauses = nestedClauses;
  }

  public String getFilter() {
    return filter;
  }

  public Map<String, String> getNestedClauses() {
    return nestedClauses;
  }
}
