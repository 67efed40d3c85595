/*
 * Models a removal, either by id or by a field query with a match-all flag, plus a set of
 * condition strings and a flag to skip deleting content. Instances are built through the nested
 * Builder, where the query fields and the match mode can only be set together through withQuery.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Removes an item, or the items that match a field query, from the index and the crawl state.
 */
public class Delete implements EmittedItem {

  private final String id;
  /**
   * The builder default is an empty mutable set, not null.
   */
  private final Set<String> conditions;
  private final Map<String, Object> fields;
  private final boolean matchAll;
  /**
   * Can only be switched on, since the builder offers no way to set it back to false; it is also
   * left out of toString.
   */
  private final boolean skipContentDelete;

  private Delete(Builder b) {
    this.id = b.id;
    this.conditions = b.conditions;
    this.fields = b.fields;
    this.matchAll = b.matchAll;
    this.skipContentDelete = b.skipContentDelete;
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  @Override
  public String getId() {
    return id;
  }

  public Set<String> getConditions() {
    return conditions;
  }

  /**
   * The field query selecting the items to delete.
   */
  public Map<String, Object> getFields() {
    return fields;
  }

  /**
   * Whether all query fields must match, rather than any.
   */
  public boolean isMatchAll() {
    return matchAll;
  }

  public boolean isSkipContentDelete() {
    return skipContentDelete;
  }

  @Override
  public String toString() {
    return "Delete{id='" + id + "', conditions=" + conditions + ", fields=" + fields + ", matchAll=" + matchAll + '}';
  }

  public static class Builder {

    private final String id;
    private Set<String> conditions = new HashSet<>();
    private Map<String, Object> fields = Collections.emptyMap();
    private boolean matchAll;
    private boolean skipContentDelete;

    private Builder(String id) {
      this.id = id;
    }

    /**
     * Replaces the default set with the caller's own set, null included, rather than adding to it.
     */
    public Builder withConditions(Set<String> conditions) {
      this.conditions = conditions;
      return this;
    }

    /**
     * Sets both parts of the query at once, so a later call fully replaces an earlier one: (a=1,
     * true) followed by (b=2, false) leaves only b=2 with any-match.
     */
    public Builder withQuery(Map<String, Object> fields, boolean matchAll) {
      this.fields = fields;
      this.matchAll = matchAll;
      return this;
    }

    public Builder withSkipContentDelete() {
      this.skipContentDelete = true;
      return this;
    }

    public Delete build() {
      return new Delete(this);
    }
  }
}
