/*
 * Holds one emitted access control item: its id, the ids on its inbound and outbound links, a
 * metadata map, a field map and a leaf flag, all fixed at construction. Items come from the
 * constructor or from the builder that builder(id) starts. The getters return the stored lists and
 * maps themselves, so a caller holding one shares it with the item.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;

import java.util.List;
import java.util.Map;

/**
 * A node of the access control graph (a user, group or permission) with its inbound and outbound
 * links to other nodes.
 */
public class AccessControl implements EmittedItem, Fields, Metadata {

  private final String id;
  private final List<String> inbound;
  private final List<String> outbound;
  private final Map<String, Object> metadata;
  private final Map<String, Object> fields;
  private final boolean leafNode;

  public AccessControl(String id, List<String> inbound, List<String> outbound, Map<String, Object> metadata,
                       Map<String, Object> fields, boolean leafNode) {
    this.id = id;
    // The lists and maps are stored as given, with no copy and no null check.
    this.inbound = inbound;
    this.outbound = outbound;
    this.metadata = metadata;
    this.fields = fields;
    this.leafNode = leafNode;
  }

  /**
   * Starts an AccessControlBuilder.Builder seeded with the id; everything else is set through that
   * builder.
   */
  public static AccessControlBuilder.Builder builder(String id) {
    return new AccessControlBuilder.Builder(id);
  }

  @Override
  public String getId() {
    return id;
  }

  public List<String> getInbound() {
    return inbound;
  }

  public List<String> getOutbound() {
    return outbound;
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  @Override
  public Map<String, Object> getFields() {
    return fields;
  }

  public boolean isLeafNode() {
    return leafNode;
  }

  @Override
  public String toString() {
    // Leaves out metadata and the leaf flag.
    return "AccessControl{id='" + id + "', inbound=" + inbound + ", outbound=" + outbound + ", fields=" + fields + '}';
  }
}
