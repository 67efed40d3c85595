package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Unified transaction data format for tracking CRUD transactions to the administrative
 * objects supported by Fusion Administrative REST API.
 *
 * Field Summary:
 * <ul>
 *<li> objectId - ID of the object affected by this transaction
 *<li> type - Enumerated type of CRUD action
 *<li> fusionResourceType - ResourceType of the object affected
 *<li> context - (optional) A set of supplemental tags for further transaction specification
 *<li> entity - (optional) A Map of the object entity created, can be partial or full entity
 *<li> links - (optional) Links related to the affected object
 *<li> origin - identifier for the source of the event, defaults to {@link #ADMIN_ORIGIN}
 *</ul>
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FusionCrudEvent {

  public static final String ADMIN_ORIGIN = "admin";

  /** Topic to publish all Fusion-Admin CRUD Transactions */
  public static final String TOPIC_PUBLISH_TO_ADMIN = "_fusion_crud_events_external";

  public enum EVENT_TYPE {DELETE, UPDATE, CREATE}

  private final String objectId;
  private final EVENT_TYPE type;
  private final FusionResourceType fusionResourceType;
  private final Map<String, String> context;
  private final Map<String, Object> entity;
  private final List<Link> links;
  private final String origin;

  @JsonCreator
  public FusionCrudEvent(
      @JsonProperty("objectId") String objectId,
      @JsonProperty("eventType") EVENT_TYPE type,
      @JsonProperty("resourceType") FusionResourceType fusionResourceType,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("entity") Map<String, Object> entity,
      @JsonProperty("links") List<Link> links,
      @JsonProperty("origin") String origin
  ) {
    this.objectId = objectId;
    this.type = type;
    this.fusionResourceType = fusionResourceType;
    this.context = context == null ? new HashMap<>() : new HashMap<>(context);
    this.entity = entity == null ? new HashMap<>() : new HashMap<>(entity);
    this.links = links == null ? new LinkedList<>() : new LinkedList<>(links);
    this.origin = origin == null ? ADMIN_ORIGIN : origin;
  }

  public FusionCrudEvent(
      @JsonProperty("objectId") String objectId,
      @JsonProperty("eventType") EVENT_TYPE type,
      @JsonProperty("resourceType") FusionResourceType fusionResourceType,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("entity") Map<String, Object> entity,
      @JsonProperty("links") List<Link> links
  ) {
    this.objectId = objectId;
    this.type = type;
    this.fusionResourceType = fusionResourceType;
    this.context = context == null ? new HashMap<>() : new HashMap<>(context);
    this.entity = entity == null ? new HashMap<>() : new HashMap<>(entity);
    this.links = links == null ? new LinkedList<>() : new LinkedList<>(links);
    this.origin = ADMIN_ORIGIN;
  }

  @JsonProperty("objectId") public String getObjectId() { return objectId; }
  @JsonProperty("eventType") public EVENT_TYPE getType() { return type; }
  @JsonProperty("resourceType") public FusionResourceType getFusionResourceType() { return fusionResourceType; }
  @JsonProperty("context") public Map<String, String> getContext() { return context; }
  @JsonProperty("entity") public Map<String, Object> getEntity() { return entity; }
  @JsonProperty("links") public List<Link> getLinks() { return links; }
  @JsonProperty("origin") public String getOrigin() { return origin; }

  @Override
  public String toString() {
    return "FusionCrudEvent{" +
        "objectId='" + objectId + '\'' +
        ", type=" + type +
        ", fusionResourceType=" + (fusionResourceType == null ? "null" : fusionResourceType.getName()) +
        ", context=" + context +
        ", entity=" + entity +
        ", links=" + links +
        ", origin=" + origin +
        '}';
  }
}
