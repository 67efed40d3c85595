/*
 * Builds access control items. Inbound and outbound link ids accumulate over calls, metadata and
 * fields are built through MapBuilder callbacks, and build passes everything to the AccessControl
 * constructor.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds {@link AccessControl} items.
 */
public class AccessControlBuilder {

  /**
   * Private constructor: the class only hosts the nested Builder.
   */
  private AccessControlBuilder() {}

  public static class Builder {

    private final String id;
    private final List<String> inbound = new ArrayList<>();
    private final List<String> outbound = new ArrayList<>();
    private Map<String, Object> metadata = Collections.emptyMap();
    private Map<String, Object> fields = Collections.emptyMap();
    private boolean leafNode;

    public Builder(String id) {
      this.id = id;
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate; a null list throws
     * NullPointerException.
     */
    public Builder addAllInbound(List<String> ids) {
      inbound.addAll(ids);
      return this;
    }

    public Builder addAllOutbound(List<String> ids) {
      outbound.addAll(ids);
      return this;
    }

    /**
     * Each call starts a fresh MapBuilder, so a second call replaces the earlier metadata instead
     * of merging into it.
     */
    public Builder metadata(Consumer<MapBuilder> consumer) {
      MapBuilder builder = new MapBuilder();
      consumer.accept(builder);
      this.metadata = builder.build();
      return this;
    }

    public Builder fields(Consumer<MapBuilder> consumer) {
      MapBuilder builder = new MapBuilder();
      consumer.accept(builder);
      this.fields = builder.build();
      return this;
    }

    public Builder withIsLeafNode(boolean leafNode) {
      this.leafNode = leafNode;
      return this;
    }

    /**
     * Without metadata or fields calls, both maps passed on are empty immutable maps, and leafNode
     * is false.
     */
    public AccessControl build() {
      return new AccessControl(id, inbound, outbound, metadata, fields, leafNode);
    }
  }
}
