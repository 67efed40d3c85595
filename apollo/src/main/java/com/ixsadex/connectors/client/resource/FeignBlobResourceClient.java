/*
 * Adapts FeignBlobsClient to the BlobResourceClient interface that connector plugins use, passing
 * each call through unchanged, so a missing blob gives an empty Optional and other failed calls
 * throw.
 */
package com.ixsadex.connectors.client.resource;

import com.ixsadex.connectors.client.core.FeignBlobsClient;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

/**
 * Gives connector plugins access to the blob store over HTTP.
 */
public class FeignBlobResourceClient implements BlobResourceClient {

  private final FeignBlobsClient blobsClient;

  public FeignBlobResourceClient(FeignBlobsClient blobsClient) {
    this.blobsClient = blobsClient;
  }

  @Override
  public List<BlobResource> getByType(String type) {
    return blobsClient.getBlobsByType(type);
  }

  @Override
  public Optional<BlobResource> getById(String id) {
    return blobsClient.getBlobManifest(id);
  }

  @Override
  public Optional<InputStream> getInputStream(String id) {
    // The returned stream keeps the HTTP response open until the plugin closes it.
    return blobsClient.getBlob(id);
  }
}
