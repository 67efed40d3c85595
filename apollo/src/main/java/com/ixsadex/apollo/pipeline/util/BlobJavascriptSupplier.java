/*
 * Fetches the text of a JavaScript blob from an admin blob endpoint over HTTP. getJavascript first
 * turns the reference into a FusionResource. It then sends a GET through the injected RestTemplate
 * and checks two response headers against the requested blob type and the JavaScript content type.
 * If both match, it decodes the body as UTF-8. Header mismatches surface as
 * IllegalArgumentException, while HTTP status failures and body read failures are rewrapped as
 * FusionException.
 */
package com.ixsadex.apollo.pipeline.util;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import feign.FeignException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Component
public class BlobJavascriptSupplier implements ManagedJavascriptSupplier {

  private static final Logger LOG = LoggerFactory.getLogger(BlobJavascriptSupplier.class);

  private RestTemplate restTemplate;

  @Value("${fusion.protocol:http}")
  private String fusionProtocol;

  @Autowired
  public BlobJavascriptSupplier(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  @Override
  public String getJavascript(String scriptRef, String blobType) {
    FusionResource candidateResource = null;
    try {
      // A string that fromString cannot parse is treated as a bare blob id and wrapped with
      // FusionResource.blob, so the type check below only rejects references that parse as some
      // other resource type.
      candidateResource = FusionResource.fromString(scriptRef);
    } catch (IllegalArgumentException iae) {
      LOG.info(String.format("%s is not a valid Blob resource - will attempt conversion to BlobResource", scriptRef));
      candidateResource = FusionResource.blob(scriptRef);
    }

    if (!FusionResourceType.BLOB.equals(candidateResource.getType())) {
      throw new IllegalArgumentException(scriptRef + " is not a valid Blob resource.");
    }

    try {
      HttpHeaders headers = new HttpHeaders();
      headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
      HttpEntity<String> entity = new HttpEntity<String>(headers);
      ResponseEntity<Resource> response = restTemplate.exchange(fusionProtocol + "://admin/api/v1/blobs/" + candidateResource.getId(),
          HttpMethod.GET, entity, Resource.class);
      HttpHeaders header = response.getHeaders();
      // A missing fusion-blob-type header gives null, which never equals blobType, so a blob
      // without that header is rejected as well.
      if (!blobType.equals(header.getFirst("fusion-blob-type"))) {
        throw new IllegalArgumentException("The blob " + scriptRef + " is not of the appropriate blob type: " + blobType);
      } else if (!"text/javascript".equalsIgnoreCase(header.getFirst("Content-Type"))) {
        throw new IllegalArgumentException("The blob " + scriptRef + " should have ContentType of text/javascript, but had " + header.getFirst("Content-Type"));
      }

      // The body is decoded as UTF-8 whatever charset the response declares.
      return IOUtils.toString(response.getBody().getInputStream(), StandardCharsets.UTF_8.name());
    } catch (FeignException e) {
      // Status-bearing failures keep their HTTP status, mapped through ErrorType.matchToBest; the
      // header-check exceptions thrown above are not caught by these clauses and reach the caller
      // unchanged.
      throw new FusionException(ErrorType.matchToBest(e.status()), "Unable to retrieve the Blob: " + scriptRef, e);
    } catch (HttpStatusCodeException e) {
      throw new FusionException(ErrorType.matchToBest(e.getStatusCode().value()), "Unable to retrieve the Blob: " + scriptRef, e);
    } catch (IOException e) {
      // A failure while reading the body has no status, so this FusionException is built without
      // an ErrorType.
      throw new FusionException("Unable to retrieve the Blob: " + scriptRef, e);
    }
  }
}
