/*
 * Describes one delete request as an immutable value that only the nested Builder can create. A
 * new Builder starts with an empty mutable HashSet of conditions, an immutable empty query map,
 * every flag false and both depth limits at 0. Each with method sets one value and returns the
 * same builder, so calls chain in any order. build() copies the builder's current values into a
 * new item, so later builder calls do not change items already built. The conditions set and the
 * fields map are the exception: they are passed by reference and shared.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Removes a node of the access control graph, or the nodes matching a field query, and optionally
 * its links and the nodes reached through them up to a depth limit.
 */
public class DeleteAccessControlItem implements EmittedItem {

  private final String id;
  /**
   * Holds the set given to withConditions as is, or the builder's own empty HashSet.
   */
  private final Set<String> conditions;
  private final Map<String, Object> fields;
  private final boolean matchAll;
  private final boolean deleteReferenceFromInbound;
  private final boolean deleteReferenceFromOutbound;
  private final boolean deleteChildrenFromInbound;
  private final boolean deleteChildrenFromOutbound;
  private final boolean deleteInCascadeFromInbound;
  private final boolean deleteInCascadeFromOutbound;
  /**
   * Stays 0 unless withDeleteChildrenFromInbound set it; the outbound limit works the same way.
   */
  private final int inboundDepthLimit;
  private final int outboundDepthLimit;
  private final boolean skipDelete;

  /**
   * Private, so items come only from Builder.build().
   */
  private DeleteAccessControlItem(Builder b) {
    this.id = b.id;
    this.conditions = b.conditions;
    this.fields = b.fields;
    this.matchAll = b.matchAll;
    this.deleteReferenceFromInbound = b.deleteReferenceFromInbound;
    this.deleteReferenceFromOutbound = b.deleteReferenceFromOutbound;
    this.deleteChildrenFromInbound = b.deleteChildrenFromInbound;
    this.deleteChildrenFromOutbound = b.deleteChildrenFromOutbound;
    this.deleteInCascadeFromInbound = b.deleteInCascadeFromInbound;
    this.deleteInCascadeFromOutbound = b.deleteInCascadeFromOutbound;
    this.inboundDepthLimit = b.inboundDepthLimit;
    this.outboundDepthLimit = b.outboundDepthLimit;
    this.skipDelete = b.skipDelete;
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

  public Map<String, Object> getFields() {
    return fields;
  }

  public boolean isMatchAll() {
    return matchAll;
  }

  public boolean isDeleteReferenceFromInbound() {
    return deleteReferenceFromInbound;
  }

  public boolean isDeleteReferenceFromOutbound() {
    return deleteReferenceFromOutbound;
  }

  public boolean isDeleteChildrenFromInbound() {
    return deleteChildrenFromInbound;
  }

  public boolean isDeleteChildrenFromOutbound() {
    return deleteChildrenFromOutbound;
  }

  public boolean isDeleteInCascadeFromInbound() {
    return deleteInCascadeFromInbound;
  }

  public boolean isDeleteInCascadeFromOutbound() {
    return deleteInCascadeFromOutbound;
  }

  public int getInboundDepthLimit() {
    return inboundDepthLimit;
  }

  public int getOutboundDepthLimit() {
    return outboundDepthLimit;
  }

  public boolean isSkipDelete() {
    return skipDelete;
  }

  @Override
  public String toString() {
    // Shows only id, conditions and fields; no flag or depth limit appears.
    return "DeleteAccessControlItem{id='" + id + "', conditions=" + conditions + ", fields=" + fields + '}';
  }

  public static class Builder {

    private final String id;
    /**
     * A fresh set per builder, so getConditions is not null unless withConditions(null) was
     * called.
     */
    private Set<String> conditions = new HashSet<>();
    /**
     * The default map is immutable, so callers must not write to getFields() on a query-less item.
     */
    private Map<String, Object> fields = Collections.emptyMap();
    private boolean matchAll;
    private boolean deleteReferenceFromInbound;
    private boolean deleteReferenceFromOutbound;
    private boolean deleteChildrenFromInbound;
    private boolean deleteChildrenFromOutbound;
    private boolean deleteInCascadeFromInbound;
    private boolean deleteInCascadeFromOutbound;
    private int inboundDepthLimit;
    private int outboundDepthLimit;
    private boolean skipDelete;

    private Builder(String id) {
      this.id = id;
    }

    public Builder withConditions(Set<String> conditions) {
      this.conditions = conditions;
      return this;
    }

    /**
     * The query map and matchAll are set together, and this is the only place matchAll changes.
     */
    public Builder withQuery(Map<String, Object> fields, boolean matchAll) {
      this.fields = fields;
      this.matchAll = matchAll;
      return this;
    }

    public Builder withDeleteReferenceFromInbound() {
      this.deleteReferenceFromInbound = true;
      return this;
    }

    public Builder withDeleteReferenceFromOutbound() {
      this.deleteReferenceFromOutbound = true;
      return this;
    }

    /**
     * For example, withDeleteChildrenFromInbound(3) sets the flag and an inbound limit of 3, while
     * the outbound limit stays 0; a second call replaces the limit.
     */
    public Builder withDeleteChildrenFromInbound(int depthLimit) {
      this.deleteChildrenFromInbound = true;
      this.inboundDepthLimit = depthLimit;
      return this;
    }

    public Builder withDeleteChildrenFromOutbound(int depthLimit) {
      this.deleteChildrenFromOutbound = true;
      this.outboundDepthLimit = depthLimit;
      return this;
    }

    public Builder withDeleteInCascadeFromInbound() {
      this.deleteInCascadeFromInbound = true;
      return this;
    }

    public Builder withDeleteInCascadeFromOutbound() {
      this.deleteInCascadeFromOutbound = true;
      return this;
    }

    /**
     * No method sets a flag back to false, so a builder cannot undo a with call.
     */
    public Builder withSkipDeleteItem() {
      this.skipDelete = true;
      return this;
    }

    /**
     * May be called more than once; each item copies the scalar values but shares the conditions
     * set and the fields map.
     */
    public DeleteAccessControlItem build() {
      return new DeleteAccessControlItem(this);
    }
  }
}
