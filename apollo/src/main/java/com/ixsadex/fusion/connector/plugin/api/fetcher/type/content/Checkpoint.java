/*
 * Models saved state that a fetcher emits: an id, an optional parent id and a metadata map. It is
 * built through the nested Builder, which starts metadata as an empty immutable map.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;

/**
 * State a fetcher saves for the next job run, e.g. the position reached in an incremental crawl.
 */
public class Checkpoint implements EmittedItem, Metadata {

  private final String id;
  private final String parentId;
  private final Map<String, Object> metadata;

  /**
   * Keeps the builder's metadata map by reference rather than copying it.
   */
  private Checkpoint(Builder b) {
    this.id = b.id;
    this.parentId = b.parentId;
    this.metadata = b.metadata;
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  @Override
  public String getId() {
    return id;
  }

  public String getParentId() {
    return parentId;
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    // parentId is left out of this text.
    return "Checkpoint{id='" + id + "', metadata=" + metadata + '}';
  }

  public static class Builder {

    private final String id;
    private String parentId;
    private Map<String, Object> metadata = Collections.emptyMap();

    private Builder(String id) {
      this.id = id;
    }

    /**
     * Optional; if it is never called, getParentId returns null.
     */
    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    /**
     * Replaces the metadata map; passing null makes getMetadata return null.
     */
    public Builder withMetadata(Map<String, Object> metadata) {
      this.metadata = metadata;
      return this;
    }

    public Checkpoint build() {
      return new Checkpoint(this);
    }
  }
}
