/*
 * Models an item to index: its id, parent and canonical ids, metadata, fields, container flag,
 * allow and deny ACL lists, and a flag for updating ACLs when an ancestor changes. It is built
 * only through the nested Builder, whose maps are filled through MapBuilder callbacks and whose
 * ACL lists grow over calls. The constructor takes the builder's lists and maps as they are,
 * without copying.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A document to index, with its fields, metadata and access control lists.
 */
public class Document implements EmittedItem, Fields, Metadata {

  private final String id;
  private final String parentId;
  private final String canonicalId;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;
  private final boolean container;
  private final List<String> acls;
  private final List<String> denyAcls;
  private final boolean updateACLsOnAncestorChange;

  /**
   * Receives the builder's own ACL lists, so two documents built from one builder share them, and
   * ACLs added to the builder after build also show up in the first document.
   */
  private Document(Builder b) {
    this.id = b.id;
    this.parentId = b.parentId;
    this.canonicalId = b.canonicalId;
    this.metadata = b.metadata;
    this.fields = b.fields;
    this.container = b.container;
    this.acls = b.acls;
    this.denyAcls = b.denyAcls;
    this.updateACLsOnAncestorChange = b.updateACLsOnAncestorChange;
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

  public String getCanonicalId() {
    return canonicalId;
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public Map<String, Object> getFields() {
    return fields;
  }

  public boolean isContainer() {
    return container;
  }

  public List<String> getAcls() {
    return acls;
  }

  public List<String> getDenyAcls() {
    return denyAcls;
  }

  public boolean isUpdateACLsOnAncestorChange() {
    return updateACLsOnAncestorChange;
  }

  @Override
  public String toString() {
    // canonicalId, the container flag and the ancestor flag are left out.
    return "Document{id='" + id + "', parentId='" + parentId + "', metadata=" + metadata + ", fields=" + fields
        + ", acls=" + acls + ", denyAcls=" + denyAcls + '}';
  }

  public static class Builder {

    private final String id;
    private String parentId;
    private String canonicalId;
    private Map<String, Object> metadata = Collections.emptyMap();
    private Map<String, Object> fields = Collections.emptyMap();
    private boolean container;
    /**
     * Start empty and are final; ACLs are only ever added, never replaced or removed.
     */
    private final List<String> acls = new ArrayList<>();
    private final List<String> denyAcls = new ArrayList<>();
    private boolean updateACLsOnAncestorChange;

    private Builder(String id) {
      this.id = id;
    }

    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder withCanonicalId(String canonicalId) {
      this.canonicalId = canonicalId;
      return this;
    }

    /**
     * Uses a fresh MapBuilder per call, so calling metadata twice keeps only the second result;
     * merge several sources within one callback.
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

    public Builder withIsContainer(boolean container) {
      this.container = container;
      return this;
    }

    /**
     * Appends, so withACLs(["a"]) followed by withACLs(["b"]) gives ["a", "b"]; duplicates are
     * kept, and a null list throws NullPointerException.
     */
    public Builder withACLs(List<String> acls) {
      this.acls.addAll(acls);
      return this;
    }

    public Builder withDenyACLs(List<String> denyAcls) {
      this.denyAcls.addAll(denyAcls);
      return this;
    }

    /**
     * A one-way switch: once it is called, the flag stays true for every document this builder
     * makes.
     */
    public Builder withUpdateACLsOnAncestorChange() {
      this.updateACLsOnAncestorChange = true;
      return this;
    }

    public Document build() {
      return new Document(this);
    }
  }
}
