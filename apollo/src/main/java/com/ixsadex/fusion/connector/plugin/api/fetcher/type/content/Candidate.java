/*
 * Models an item a fetcher emits for later processing: its parent, source and target phase names,
 * fetch group and flags, plus the metadata and fields it carries. Instances are made only through
 * the nested Builder, whose values the private constructor takes over one by one. The fields are
 * final, but the maps are kept by reference. FetchInput declares the same routing fields.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;

/**
 * An item found by a fetcher that is fed back as the input of a later fetch call.
 */
public class Candidate implements EmittedItem, Fields, Metadata {

  private final String id;
  private final String parentId;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;
  /**
   * Phase names are plain strings, not Phase objects, and are never checked against known phases.
   */
  private final String sourcePhase;
  private final String targetPhase;
  private final String fetchGroup;
  private final boolean leafNode;
  /**
   * Named transientItem because transient is a Java keyword.
   */
  private final boolean transientItem;

  /**
   * Takes map references from the builder without copying, so a map passed to withMetadata or
   * withFields and changed later also changes this candidate.
   */
  private Candidate(Builder b) {
    this.id = b.id;
    this.parentId = b.parentId;
    this.metadata = b.metadata;
    this.fields = b.fields;
    this.sourcePhase = b.sourcePhase;
    this.targetPhase = b.targetPhase;
    this.fetchGroup = b.fetchGroup;
    this.leafNode = b.leafNode;
    this.transientItem = b.transientItem;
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
  public Map<String, Object> getFields() {
    return fields;
  }

  public String getSourcePhase() {
    return sourcePhase;
  }

  public String getTargetPhase() {
    return targetPhase;
  }

  /**
   * True only for a non-empty name: null and "" both give false, while "g1" gives true;
   * getFetchGroup still returns null or "" as stored.
   */
  public boolean hasFetchGroup() {
    return fetchGroup != null && !fetchGroup.isEmpty();
  }

  public String getFetchGroup() {
    return fetchGroup;
  }

  public boolean isLeafNode() {
    return leafNode;
  }

  /**
   * A transient candidate is fetched but not remembered between job runs.
   */
  public boolean isTransient() {
    return transientItem;
  }

  @Override
  public String toString() {
    // Leaves out the phases, the fetch group and the flags.
    return "Candidate{id='" + id + "', parentId='" + parentId + "', metadata=" + metadata + ", fields=" + fields + '}';
  }

  public static class Builder {

    private final String id;
    private String parentId;
    /**
     * Defaults are empty immutable maps, so the getters return non-null maps unless a setter was
     * given null.
     */
    private Map<String, Object> metadata = Collections.emptyMap();
    private Map<String, Object> fields = Collections.emptyMap();
    private String sourcePhase;
    private String targetPhase;
    private String fetchGroup;
    private boolean leafNode;
    private boolean transientItem;

    private Builder(String id) {
      this.id = id;
    }

    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    /**
     * Replaces any earlier map; it does not merge.
     */
    public Builder withMetadata(Map<String, Object> metadata) {
      this.metadata = metadata;
      return this;
    }

    public Builder withFields(Map<String, Object> fields) {
      this.fields = fields;
      return this;
    }

    public Builder withSourcePhase(String sourcePhase) {
      this.sourcePhase = sourcePhase;
      return this;
    }

    public Builder withTargetPhase(String targetPhase) {
      this.targetPhase = targetPhase;
      return this;
    }

    public Builder withFetchGroup(String fetchGroup) {
      this.fetchGroup = fetchGroup;
      return this;
    }

    public Builder withIsLeafNode(boolean leafNode) {
      this.leafNode = leafNode;
      return this;
    }

    public Builder withTransient(boolean transientItem) {
      this.transientItem = transientItem;
      return this;
    }

    public Candidate build() {
      return new Candidate(this);
    }
  }
}
