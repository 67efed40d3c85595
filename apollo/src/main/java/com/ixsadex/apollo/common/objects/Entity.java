package com.ixsadex.apollo.common.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * An administrative object with an ID, as handled by the CRUD resources and item stores.
 */
public interface Entity {

  String getId();

  /**
   * Properties of the entity beyond its own fields (e.g. "links" added to responses).
   *
   * @throws UnsupportedOperationException if the entity has no such properties
   */
  @JsonIgnore
  default Map<String, Object> getAdditionalProperties() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " has no additional properties");
  }

  /** Records the last user to update the entity and when, for entities with additional properties */
  default void addUpdateInfo(UpdateInfo updateInfo) {
    try {
      Map<String, Object> properties = getAdditionalProperties();
      properties.put(UpdateInfo.UPDATED_BY, updateInfo.getUpdatedBy());
      properties.put(UpdateInfo.UPDATED_ON, updateInfo.getUpdatedOn());
    } catch (UnsupportedOperationException e) {
      // this kind of entity keeps no update info
    }
  }
}
