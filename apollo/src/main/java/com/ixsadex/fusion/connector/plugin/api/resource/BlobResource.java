/*
 * Lets Jackson build a blob manifest from JSON through the annotated constructor; all state lives
 * in the Blob superclass, and this subclass adds no fields or behavior.
 */
package com.ixsadex.fusion.connector.plugin.api.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;

import java.util.Map;

/**
 * The manifest of a blob as connector plugins see it.
 */
public class BlobResource extends Blob {

  /**
   * The JSON property "type" feeds the blobType parameter; the other three names match their
   * parameters.
   */
  @JsonCreator
  public BlobResource(@JsonProperty("id") String id,
                      @JsonProperty("type") BlobResourceType blobType,
                      @JsonProperty("contentType") String contentType,
                      @JsonProperty("metadata") Map<String, String> metadata) {
    super(id, blobType, contentType, metadata);
  }
}
