package com.ixsadex.fusion.connector.plugin.api.resource;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

/**
 * Read access to the blob store for connector plugins.
 */
public interface BlobResourceClient {

  List<BlobResource> getByType(String type);

  Optional<BlobResource> getById(String id);

  Optional<InputStream> getInputStream(String id);
}
