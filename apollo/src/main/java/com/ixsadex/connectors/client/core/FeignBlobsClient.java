/*
 * Turns raw Feign responses from the blobs endpoint into blob manifests and content streams. A
 * listing parses the JSON body as a list of BlobResource, a manifest is rebuilt from the headers
 * of a HEAD call, and content is returned as the open response body. A 404 on manifest or content
 * gives an empty Optional; any other non-2xx status closes the response and raises
 * IllegalStateException through checkOk.
 */
package com.ixsadex.connectors.client.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.connectors.client.feign.FeignBlobsClientDriver;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResource;

import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads blobs and their manifests through the blobs endpoint.
 */
public class FeignBlobsClient {

  /**
   * The prefixed type header; its value goes to the manifest's type instead of its metadata.
   */
  private static final String TYPE_HEADER = BlobHeaders.addPrefix("type");

  private final FeignBlobsClientDriver driver;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public FeignBlobsClient(FeignBlobsClientDriver driver) {
    this.driver = driver;
  }

  public List<BlobResource> getBlobsByType(String resourceType) {
    // try-with-resources closes the response once the body has been parsed or an exception leaves
    // the block.
    try (Response response = driver.listBlobs(resourceType)) {
      checkOk(response, resourceType);
      return objectMapper.readValue(response.body().asInputStream(),
          objectMapper.getTypeFactory().constructCollectionType(List.class, BlobResource.class));
    } catch (IOException e) {
      throw new UncheckedIOException("Error reading the blobs of type " + resourceType, e);
    }
  }

  /**
   * The manifest of the blob, built from the headers of a HEAD request; empty if there is no such blob.
   */
  public Optional<BlobResource> getBlobManifest(String id) {
    try (Response response = driver.getBlobMetadata(id)) {
      if (response.status() == 404) {
        return Optional.empty();
      }
      checkOk(response, id);
      Map<String, String> metadata = new HashMap<>();
      Map<String, Object> manifest = new HashMap<>();
      // Only the first value of each header is kept. Headers for the type, Content-Type:
      // text/plain and one other prefixed header give type, contentType and a one-entry metadata
      // map whose key is the lowercased header name with the prefix stripped.
      response.headers().forEach((name, values) -> {
        String value = first(values);
        if (TYPE_HEADER.equalsIgnoreCase(name)) {
          manifest.put("type", value);
        } else if ("content-type".equalsIgnoreCase(name)) {
          manifest.put("contentType", value);
        } else if (name.toLowerCase().startsWith(BlobHeaders.PREFIX)) {
          metadata.put(BlobHeaders.stripPrefix(name.toLowerCase()), value);
        }
      });
      manifest.put("id", id);
      manifest.put("metadata", metadata);
      // Jackson maps the plain map onto BlobResource, so these keys must match its properties.
      return Optional.of(objectMapper.convertValue(manifest, BlobResource.class));
    }
  }

  /**
   * The content of the blob, which the caller closes; empty if there is no such blob.
   */
  public Optional<InputStream> getBlob(String id) {
    // The response is not closed on success, because the returned stream reads from its body and
    // closing that stream is left to the caller.
    Response response = driver.getBlob(id);
    try {
      if (response.status() == 404) {
        response.close();
        return Optional.empty();
      }
      checkOk(response, id);
      return Optional.of(response.body().asInputStream());
    } catch (IOException e) {
      // No stream reaches the caller when asInputStream fails, so the response is closed here.
      response.close();
      throw new UncheckedIOException("Error reading blob " + id, e);
    }
  }

  private static String first(Collection<String> values) {
    // An empty list of values gives null, which is then stored as that header's value.
    return values.isEmpty() ? null : values.iterator().next();
  }

  private static void checkOk(Response response, String what) {
    // Only 2xx statuses pass; a 304, or a 404 from the listing call, fails here.
    if (response.status() < 200 || response.status() >= 300) {
      response.close();
      throw new IllegalStateException("Blob request for " + what + " failed: " + response.status() + " " + response.reason());
    }
  }
}
