/*
 * Uploads and deletes models over HTTP through the supplied RestTemplate, using relative
 * "/ml-models" paths. uploadModel loads the model file through the ResourceLoader and puts it
 * under the "file" multipart part, then doUploadModel posts it with the model id and type as query
 * parameters. Both operations treat only 204 No Content as success and throw IOException with the
 * status and body for any other response that reaches the check.
 */
package com.ixsadex.fusion.ml.client;

import java.io.IOException;

import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class MLModelServiceRestClient {

  private final RestTemplate restTemplate;
  private final ResourceLoader resourceLoader;
  private final String host;

  public MLModelServiceRestClient(RestTemplate restTemplate, ResourceLoader resourceLoader, String host) {
    this.restTemplate = restTemplate;
    this.resourceLoader = resourceLoader;
    this.host = host;
  }

  /**
   * Upload a model found at the given resource location
   */
  public void uploadModel(String modelId, String modelLocation, String modelType) throws IOException {
    MultiValueMap<String, Object> body
        = new LinkedMultiValueMap<>();
    // The location is resolved by the ResourceLoader, so its prefix decides whether it comes from
    // the classpath, the file system or a URL, and a Resource value is sent as a file part.
    body.add("file", resourceLoader.getResource(modelLocation));

    doUploadModel(modelId, modelType, body);
  }

  private void doUploadModel(String modelId, String modelType, MultiValueMap<String, Object> body) throws IOException {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, Object>> requestEntity
        = new HttpEntity<>(body, headers);
    // Template variables fill in order, so modelId "m1" and type "t" expand to
    // "/ml-models?modelId=m1&type=t". By default RestTemplate throws on 4xx and 5xx, so the check
    // below meets only other codes.
    ResponseEntity<String> responseEntity = restTemplate.postForEntity("/ml-models?modelId={modelId}&type={type}", requestEntity, String.class, modelId, modelType);
    // Even 200 OK counts as a failure here.
    if (responseEntity.getStatusCode() != HttpStatus.NO_CONTENT) {
      throw new IOException("Could not upload model, status=" + responseEntity.getStatusCode() + " / " + responseEntity.getBody());
    }
  }

  /**
   * Delete a model with id
   */
  public void deleteModel(String modelId) throws IOException {

    // A null request entity sends the DELETE with no body and no extra headers.
    ResponseEntity<String> responseEntity = restTemplate.exchange("/ml-models/{modelId}", HttpMethod.DELETE, null, String.class
        , modelId);
    if (responseEntity.getStatusCode() != HttpStatus.NO_CONTENT) {
      throw new IOException("Could not delete model, status=" + responseEntity.getStatusCode() + " / " + responseEntity.getBody());
    }
  }
}
