/*
 * Builds a BlobMetadata from request headers whose names start with "fusion-blob-". It drops the
 * resourceType and subtype headers and fusion-blob-type, then stores each remaining header with
 * its prefix stripped by BlobHeaders.
 */
package com.ixsadex.apollo.common.blobs;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.hk2.api.Factory;

public class BlobMetadataProvider implements Factory<BlobMetadata> {

  private final HttpHeaders httpHeaders;

  @Inject
  BlobMetadataProvider(HttpHeaders httpHeaders) {
    this.httpHeaders = httpHeaders;
  }

  @Override
  public BlobMetadata provide() {
    BlobMetadata blobMetadata = new BlobMetadata();
    // startsWith is case-sensitive, so a header sent as Fusion-Blob-x is skipped unless the header
    // map already holds lowercase names. Only the first value of a repeated header is stored.
    httpHeaders.getRequestHeaders().entrySet().stream()
        .filter(entry -> entry.getKey().startsWith("fusion-blob-"))
        // Filter out first class fields
        .filter(entry -> !entry.getKey().equals(BlobHeaders.addPrefix("resourceType")))
        .filter(entry -> !entry.getKey().equals(BlobHeaders.addPrefix("subtype")))
        .filter(entry -> !entry.getKey().equals("fusion-blob-type"))
        .forEach(entry -> blobMetadata.put(BlobHeaders.stripPrefix(entry.getKey()),
            entry.getValue().get(0)));
    return blobMetadata;
  }

  @Override
  public void dispose(BlobMetadata instance) {

  }
}
