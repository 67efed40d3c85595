/*
 * Sends a file to a Tika server with PUT to /rmeta/text and turns its JSON answer into text and
 * metadata. Each attempt takes the next endpoint from a counter shared by all calls, so an attempt
 * retried by the Failsafe policy goes to another endpoint. The answer is a list of documents. The
 * content of all of them is joined into out, while only the first entry's metadata is added to the
 * given metadata.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.tika.metadata.Metadata;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Parses files with a Tika server (its /rmeta/text endpoint): the text of the document and of its
 * embedded documents goes to the output stream, the metadata of the document into the given
 * metadata. Requests go round the endpoints and are retried by the retry policy.
 */
public class TikaServerClient {
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  private static final String CONTENT_KEY = "X-TIKA:content";

  private final List<String> endpoints;
  private final RetryPolicy retryPolicy;
  /**
   * Shared by concurrent calls, so it is atomic; it is only ever incremented.
   */
  private final AtomicInteger nextEndpoint = new AtomicInteger();

  public TikaServerClient(List<String> endpoints, RetryPolicy retryPolicy) {
    this.endpoints = endpoints;
    this.retryPolicy = retryPolicy;
  }

  /**
   * @param maxBytesReturned      the maximum number of bytes of text written to out
   * @param maxMetadataFieldBytes longer metadata values are cut
   * @param maxEmbeddedDocs       the maximum number of embedded documents parsed; -1 for no limit
   * @param cleanNonAsciiText     remove all non-ASCII characters from the text
   */
  public void parse(String resourceName, Optional<String> contentType, File file, Metadata metadata, OutputStream out,
                    long maxBytesReturned, long maxMetadataFieldBytes, long maxEmbeddedDocs, long parseTimeoutMs,
                    boolean cleanNonAsciiText) {
    HttpHeaders headers = new HttpHeaders();
    // Content-Type is sent only when the caller knows it; otherwise the server detects the type.
    contentType.ifPresent(type -> headers.set(HttpHeaders.CONTENT_TYPE, type));
    if (resourceName != null) {
      // The file name goes in Content-Disposition, encoded as UTF-8 so that non-ASCII names
      // survive.
      headers.setContentDisposition(ContentDisposition.builder("attachment").filename(resourceName, StandardCharsets.UTF_8).build());
    }
    // The server gets the write limit as well, but the output is still cut locally below.
    headers.set("writeLimit", String.valueOf(maxBytesReturned));
    // A negative value means no limit, so the header is left out.
    if (maxEmbeddedDocs >= 0) {
      headers.set("maxEmbeddedResources", String.valueOf(maxEmbeddedDocs));
    }
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    requestFactory.setReadTimeout((int) parseTimeoutMs);
    // A new template is built on each call so that this call's read timeout applies.
    RestTemplate restTemplate = new RestTemplate(requestFactory);

    String response = Failsafe.with(retryPolicy).get(() -> {
      // floorMod keeps the index valid after the counter overflows: a counter of -1 with 3
      // endpoints gives index 2.
      String endpoint = endpoints.get(Math.floorMod(nextEndpoint.getAndIncrement(), endpoints.size()));
      return restTemplate.exchange(endpoint.replaceAll("/+$", "") + "/rmeta/text", HttpMethod.PUT,
                                   new HttpEntity<>(new FileSystemResource(file), headers), String.class).getBody();
    });

    List<Map<String, Object>> documents;
    try {
      // An empty body yields no documents, so nothing is written and no metadata is added.
      documents = response == null ? Collections.emptyList() : MAPPER.readValue(response, new TypeReference<List<Map<String, Object>>>() {});
    } catch (IOException e) {
      throw new UncheckedIOException("Unreadable answer of the Tika server for " + resourceName, e);
    }
    StringBuilder text = new StringBuilder();
    for (Map<String, Object> document : documents) {
      Object content = document.get(CONTENT_KEY);
      if (content != null) {
        // A newline goes only between contents: "a" and "b" give "a\nb".
        text.append(text.length() > 0 ? "\n" : "").append(content);
      }
    }
    if (!documents.isEmpty()) {
      documents.get(0).forEach((name, value) -> {
        if (!CONTENT_KEY.equals(name)) {
          // A list value adds one metadata value per element; a single value is wrapped in a
          // one-element list.
          for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            metadata.add(name, truncate(String.valueOf(v), maxMetadataFieldBytes));
          }
        }
      });
    }
    // Removes every character outside 0 to 127.
    String body = cleanNonAsciiText ? text.toString().replaceAll("[^\\x00-\\x7F]", "") : text.toString();
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    try {
      // Writes at most maxBytesReturned bytes: with a limit of 100 and a 250-byte body, the first
      // 100 bytes are written.
      out.write(bytes, 0, (int) Math.min(maxBytesReturned, bytes.length));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String truncate(String value, long maxBytes) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // The length is measured in UTF-8 bytes, not characters: "héllo" is 6 bytes, so with a limit
    // of 10 it is returned unchanged.
    return bytes.length <= maxBytes ? value : new String(bytes, 0, (int) maxBytes, StandardCharsets.UTF_8);
  }
}
