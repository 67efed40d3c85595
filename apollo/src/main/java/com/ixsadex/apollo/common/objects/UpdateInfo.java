/*
 * Holds an immutable who-and-when pair for the last change to an entity; both strings are stored
 * as given, null included, and the getters return them unchanged.
 */
package com.ixsadex.apollo.common.objects;

/**
 * Who last updated an entity, and when (ISO-8601 instant).
 */
public class UpdateInfo {

  public static final String UPDATED_BY = "updatedBy";
  public static final String UPDATED_ON = "updatedOn";

  private final String updatedBy;
  private final String updatedOn;

  public UpdateInfo(String updatedBy, String updatedOn) {
    this.updatedBy = updatedBy;
    this.updatedOn = updatedOn;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public String getUpdatedOn() {
    return updatedOn;
  }
}
