package com.ixsadex.apollo.common.objects;

import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Map;

/**
 * Presents an object given as a map (e.g. the entity of a CRUD event from another service) as an
 * {@link Entity} of a known resource type. The map holds the "id".
 */
public class MapEntityAdaptor implements Entity {

  private final Map<String, Object> map;
  private final FusionResourceType resourceType;

  public MapEntityAdaptor(Map<String, Object> map, FusionResourceType resourceType) {
    this.map = map;
    this.resourceType = resourceType;
  }

  @Override
  public String getId() {
    Object id = map.get("id");
    return id == null ? null : id.toString();
  }

  @Override
  public Map<String, Object> getAdditionalProperties() {
    return map;
  }

  public FusionResourceType getResourceType() {
    return resourceType;
  }
}
