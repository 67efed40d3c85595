/*
 * Describes a stored blob as an immutable Jackson model that fills gaps on read: a missing type
 * becomes BlobResourceType.NULL and missing metadata an empty map, so those two getters do not
 * return null. Unknown JSON properties are ignored instead of failing the read, and null fields
 * such as contentType are left out on write.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.BlobResourceType;

import java.util.Collections;
import java.util.Map;

/**
 * The manifest of a blob in the blob store: its ID (the full blob path), type, content type and
 * metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Blob implements Entity {

  private final String id;
  private final BlobResourceType blobType;
  private final String contentType;
  private final Map<String, String> metadata;

  @JsonCreator
  public Blob(@JsonProperty("id") String id,
              @JsonProperty("type") BlobResourceType blobType,
              @JsonProperty("contentType") String contentType,
              @JsonProperty("metadata") Map<String, String> metadata) {
    this.id = id;
    // Substitutes the NULL constant so code that compares blob types can do so without a null
    // check.
    this.blobType = blobType == null ? BlobResourceType.NULL : blobType;
    this.contentType = contentType;
    // Collections.emptyMap is immutable, so callers must not put entries into the map from
    // getMetadata when the input had none.
    this.metadata = metadata == null ? Collections.emptyMap() : metadata;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  public BlobResourceType getBlobType() {
    return blobType;
  }

  @JsonProperty("contentType")
  public String getContentType() {
    return contentType;
  }

  @JsonProperty("metadata")
  public Map<String, String> getMetadata() {
    return metadata;
  }
}
