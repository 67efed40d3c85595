/*
 * Models an item skipped in this run, with a set of condition strings and optional metadata, built
 * through the nested Builder. Metadata comes from a MapBuilder callback, while conditions are
 * passed as a whole set.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Marks an item as skipped in this run, so it is neither indexed nor removed.
 */
public class Skip implements EmittedItem, Metadata {

  private final String id;
  private final Set<String> conditions;
  private final Map<String, Object> metadata;

  private Skip(Builder b) {
    this.id = b.id;
    this.conditions = b.conditions;
    this.metadata = b.metadata;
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
   * Has no null check; it relies on metadata never being null, which holds because the default and
   * MapBuilder.build both supply a map.
   */
  public boolean hasMetadata() {
    return !metadata.isEmpty();
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return "Skip{id='" + id + "', conditions=" + conditions + ", metadata=" + metadata + '}';
  }

  public static class Builder {

    private final String id;
    /**
     * Starts as an empty mutable set; withConditions swaps in the caller's set, null included.
     */
    private Set<String> conditions = new HashSet<>();
    private Map<String, Object> metadata = Collections.emptyMap();

    private Builder(String id) {
      this.id = id;
    }

    public Builder withConditions(Set<String> conditions) {
      this.conditions = conditions;
      return this;
    }

    /**
     * Uses a fresh MapBuilder per call, so only the last call's entries are kept.
     */
    public Builder metadata(Consumer<MapBuilder> consumer) {
      MapBuilder builder = new MapBuilder();
      consumer.accept(builder);
      this.metadata = builder.build();
      return this;
    }

    public Skip build() {
      return new Skip(this);
    }
  }
}
