/*
 * Models the input of one fetch call: the id, parent id, metadata, fields, source and target phase
 * names, fetch group, leaf flag and optional retry settings of the item being processed. It has
 * the routing fields of Candidate plus retry properties, and it is built only through the nested
 * Builder; instances keep the builder's maps by reference. It does not implement EmittedItem, so
 * it cannot be passed to a fetcher's emitter.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The input of a fetch call: an item emitted earlier (a candidate or the start of a phase) that
 * the fetcher now processes.
 */
public class FetchInput implements Fields, Metadata {

  private final String id;
  private final String parentId;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;
  private final String sourcePhase;
  private final String targetPhase;
  private final String fetchGroup;
  private final boolean leafNode;
  private final RetryProperties retryProperties;

  private FetchInput(Builder b) {
    this.id = b.id;
    this.parentId = b.parentId;
    this.metadata = b.metadata;
    this.fields = b.fields;
    this.sourcePhase = b.sourcePhase;
    this.targetPhase = b.targetPhase;
    this.fetchGroup = b.fetchGroup;
    this.leafNode = b.leafNode;
    this.retryProperties = b.retryProperties;
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  /**
   * Not an override, because the class does not implement EmittedItem.
   */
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
   * Same rule as in Candidate: null or "" gives false, and any other string gives true.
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
   * Empty unless withRetryProperties was called on the builder.
   */
  public Optional<RetryProperties> getRetryProperties() {
    return Optional.ofNullable(retryProperties);
  }

  @Override
  public String toString() {
    // Metadata, fields, the fetch group and the retry state are left out.
    return "FetchInput{id='" + id + "', parentId='" + parentId + "', sourcePhase='" + sourcePhase + "', targetPhase='" + targetPhase + "'}";
  }

  public static class Builder {

    private final String id;
    private String parentId;
    /**
     * Empty immutable defaults keep getMetadata and getFields non-null unless null is passed in.
     */
    private Map<String, Object> metadata = Collections.emptyMap();
    private Map<String, Object> fields = Collections.emptyMap();
    private String sourcePhase;
    private String targetPhase;
    private String fetchGroup;
    private boolean leafNode;
    private RetryProperties retryProperties;

    private Builder(String id) {
      this.id = id;
    }

    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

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

    /**
     * Creates a fresh RetryProperties with every value at zero, then lets the callback set them.
     * Setting maxRetries to 3 and currentRetryIndex to 1, for example, yields a present Optional
     * holding those values, while the delay stays 0.
     */
    public Builder withRetryProperties(Consumer<RetryProperties> consumer) {
      this.retryProperties = new RetryProperties();
      consumer.accept(retryProperties);
      return this;
    }

    public FetchInput build() {
      return new FetchInput(this);
    }
  }
}
