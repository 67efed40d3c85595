/*
 * Declares the blob endpoint calls as raw Feign responses so callers can check the status and read
 * the headers or stream themselves; the listing filters by resource type, and HEAD and GET address
 * one blob by id.
 */
package com.ixsadex.connectors.client.feign;

import feign.Response;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * HTTP calls to the blobs endpoint (/api/blobs of the proxy).
 */
public interface FeignBlobsClientDriver {

  @GetMapping
  Response listBlobs(@RequestParam("resourceType") String resourceType);

  @RequestMapping(method = RequestMethod.HEAD, value = "/{id}")
  Response getBlobMetadata(@PathVariable("id") String id);

  @GetMapping("/{id}")
  Response getBlob(@PathVariable("id") String id);
}
