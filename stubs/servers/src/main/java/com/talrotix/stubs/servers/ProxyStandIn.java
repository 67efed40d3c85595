// Stand-in for the proxy (gateway) that remote clients of the search service go through, which is not rebuilt: the
// Pulsar examples and the connector plug-in app get their JWT from it (POST /oauth2/token with Basic auth ->
// {"access_token": <JWT signed with HS256, with sub, iat and exp>}) and the connector app reads blobs through it
// (GET /api/blobs?resourceType=T -> the manifests of the blobs of that type; HEAD/GET /api/blobs/{id} -> the blob's
// manifest in headers / its content, or 404). The blobs are the files of a folder, <blobs dir>/<type>/<id>.
package com.talrotix.stubs.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ProxyStandIn implements Closeable {
  static final String BLOBS = "/api/blobs";
  static final long TOKEN_SECONDS = 3600;
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Base64.Encoder JWT_BASE64 = Base64.getUrlEncoder().withoutPadding();

  private final HttpServer http;
  private final String user;
  private final String authorization;
  private final Path blobs;
  private final byte[] secret = new byte[32];

  public ProxyStandIn(int port, String user, String password, Path blobs) throws IOException {
    this.user = user;
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    this.blobs = blobs;
    new SecureRandom().nextBytes(secret);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // The token endpoint checks only the Basic header and the POST method and ignores the request
    // body, so no grant_type is needed. Its reply has no token_type, which an OAuth 2.0 token
    // response must carry; the expiry appears only in the JWT's exp claim.
    http.createContext("/oauth2/token", exchange -> {
      if (authorized(exchange, "POST")) {
        send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(Collections.singletonMap("access_token", token())));
      }
    });
    http.createContext(BLOBS, exchange -> {
      // Passing null skips the method check, so a POST, PUT or DELETE on a blob is answered as a
      // GET and changes nothing.
      if (authorized(exchange, null)) {
        blobs(exchange);
      }
    });
    http.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  @Override
  public void close() {
    http.stop(0);
  }

  /** Answers 401 (or 405 for another method than the given one) and returns false when the request may not pass */
  private boolean authorized(HttpExchange exchange, String method) throws IOException {
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"proxy\"");
      send(exchange, 401, null, null);
      return false;
    }
    if (method != null && !method.equals(exchange.getRequestMethod())) {
      send(exchange, 405, null, null);
      return false;
    }
    return true;
  }

  private String token() throws IOException {
    long now = System.currentTimeMillis() / 1000;
    Map<String, Object> claims = new LinkedHashMap<>();
    claims.put("sub", user);
    claims.put("iat", now);
    claims.put("exp", now + TOKEN_SECONDS);
    String content = JWT_BASE64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
        + "." + JWT_BASE64.encodeToString(MAPPER.writeValueAsBytes(claims));
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      return content + "." + JWT_BASE64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private void blobs(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals(BLOBS) || path.equals(BLOBS + "/")) {
      String query = exchange.getRequestURI().getQuery();
      String type = query != null && query.startsWith("resourceType=") ? query.substring("resourceType=".length()) : null;
      List<Map<String, Object>> manifests = new ArrayList<>();
      for (Path file : files()) {
        if (type == null || type.equals(typeOf(file))) {
          manifests.add(manifest(file));
        }
      }
      send(exchange, 200, "application/json", MAPPER.writeValueAsBytes(manifests));
      return;
    }
    String id = path.substring(BLOBS.length() + 1);
    Path file = files().stream().filter(f -> idOf(f).equals(id)).findFirst().orElse(null);
    if (file == null) {
      send(exchange, 404, null, null);
      return;
    }
    exchange.getResponseHeaders().set("fusion-blob-type", typeOf(file));
    send(exchange, 200, contentType(file),
        exchange.getRequestMethod().equals("HEAD") ? null : Files.readAllBytes(file));
  }

  /** The blobs: the files in the type folders of the blobs folder */
  private List<Path> files() throws IOException {
    if (!Files.isDirectory(blobs)) {
      return Collections.emptyList();
    }
    try (Stream<Path> files = Files.walk(blobs)) {
      return files.filter(f -> Files.isRegularFile(f) && blobs.relativize(f).getNameCount() > 1).sorted()
          .collect(Collectors.toList());
    }
  }

  private String typeOf(Path file) {
    return blobs.relativize(file).getName(0).toString();
  }

  private String idOf(Path file) {
    return blobs.resolve(typeOf(file)).relativize(file).toString();
  }

  private Map<String, Object> manifest(Path file) throws IOException {
    Map<String, Object> manifest = new LinkedHashMap<>();
    manifest.put("id", idOf(file));
    manifest.put("type", typeOf(file));
    manifest.put("contentType", contentType(file));
    // Metadata is always an empty object; nothing is kept beside a blob's file.
    manifest.put("metadata", Collections.emptyMap());
    return manifest;
  }

  private static String contentType(Path file) throws IOException {
    String type = Files.probeContentType(file);
    return type != null ? type : "application/octet-stream";
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
