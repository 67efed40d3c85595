/*
 * Obtains a signed JWT from a proxy's OAuth2 token endpoint, caches it, and refreshes it as it
 * nears expiry. getJwt checks the cached claims with isJwtInvalid and only then calls
 * fetchJwtFromProxy, which posts HTTP Basic credentials and reads access_token from the JSON
 * reply. The cached token, its claims and the normalized proxy address are shared state, and
 * getJwt's synchronized lock serializes access to them.
 */
package com.ixsadex.pulsar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionClientJwtSupport {
  private static final Logger log = LoggerFactory.getLogger(FusionClientJwtSupport.class);

  public static final String OAUTH_2_TOKEN_ENDPOINT = "/oauth2/token";

  private final CloseableHttpClient closeableHttpClient;
  /**
   * Cached token and its parsed claims; both are null until the first successful fetch.
   */
  private SignedJWT jwt;
  private JWTClaimsSet jwtClaimsSet;
  /**
   * Not final: fetchJwtFromProxy rewrites it in place with a scheme and the token path.
   */
  private String proxyAddress;
  private final String user;
  private final String password;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public FusionClientJwtSupport(String proxyUrl, String user, String password) {
    closeableHttpClient = HttpClientBuilder.create().build();
    this.proxyAddress = proxyUrl;
    this.user = user;
    this.password = password;
  }

  /**
   * If a refresh fetch fails but the cached token has not yet reached its expiration time, the old
   * token is returned; only a missing or expired token raises. Any failure, including a malformed
   * token, reaches the caller wrapped in FusionClientException.
   */
  public synchronized JWT getJwt() {
    try {
      if (isJwtInvalid()) {
        log.info("Refreshing the JWT for the {} user with proxy at {}", user, proxyAddress);
        long startMs = System.currentTimeMillis();
        String token = fetchJwtFromProxy();
        if (token != null) {
          jwt = SignedJWT.parse(token);
          jwtClaimsSet = jwt.getJWTClaimsSet();
          log.info("Got JWT for user {}, expires: {}", user, jwtClaimsSet.getExpirationTime());
        } else if (jwt == null || (jwtClaimsSet.getExpirationTime() != null
            && !Instant.now().isBefore(jwtClaimsSet.getExpirationTime().toInstant()))) {
          throw new IllegalStateException("Unable to obtain a JWT from proxy at " + proxyAddress);
        }
        if (log.isDebugEnabled()) {
          long diffMs = System.currentTimeMillis() - startMs;
          log.info("Took {} ms to fetch JWT for {} user from proxy", diffMs, user);
        }
      }
      return jwt;
    } catch (Exception ex) {
      throw new FusionClientException(ex);
    }
  }

  // Invalid when missing or when less than 10% of its lifetime is left
  private boolean isJwtInvalid() {
    // Example: a token issued for 3600 seconds is refreshed once fewer than 360 seconds remain.
    // With no issue time the threshold is 0, so the token is refreshed only when the remaining
    // whole seconds drop below zero.
    return jwt == null
        || jwtClaimsSet == null
        || jwtClaimsSet.getExpirationTime() == null
        || Instant.now().until(jwtClaimsSet.getExpirationTime().toInstant(), ChronoUnit.SECONDS)
            < (jwtClaimsSet.getIssueTime() == null
                ? 0
                : jwtClaimsSet
                        .getIssueTime()
                        .toInstant()
                        .until(jwtClaimsSet.getExpirationTime().toInstant(), ChronoUnit.SECONDS)
                    * 0.10);
  }

  private String fetchJwtFromProxy() {
    if (!proxyAddress.contains("://")) {
      proxyAddress = "http://" + proxyAddress;
    }

    if (!proxyAddress.endsWith(OAUTH_2_TOKEN_ENDPOINT)) {
      proxyAddress += OAUTH_2_TOKEN_ENDPOINT;
    }

    HttpPost jwtRequest = new HttpPost(proxyAddress);

    // Credentials are sent as a Basic Authorization header holding the Base64 of user:password.
    String auth = user + ":" + password;
    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
    String authHeader = "Basic " + encodedAuth;
    jwtRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);

    try (CloseableHttpResponse httpResponse = closeableHttpClient.execute(jwtRequest)) {
      log.debug("Sending request to proxy {} to get a JWT", proxyAddress);
      // A status other than 200, an I/O or parsing error, or a missing access_token field ends in
      // a null return. getJwt treats that null as a failed refresh.
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        JsonNode responseJSON = objectMapper.readTree(httpResponse.getEntity().getContent());
        return responseJSON.get("access_token").asText();
      }
    } catch (Exception ex) {
      log.warn("Failed to auth to proxy due to:", ex);
    }
    return null;
  }
}
