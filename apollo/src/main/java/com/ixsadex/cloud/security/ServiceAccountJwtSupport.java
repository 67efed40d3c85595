package com.ixsadex.cloud.security;

import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Refresh service account credentials, and parse it using JWT parser. The key is specified with service-account-key config parameter
 * It connects to the proxy and provides its credentials (service-account-key) to fetch JWT.
 */
@Component
public class ServiceAccountJwtSupport {

  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private RestTemplate restTemplate;
  private JwtDecoder jwtDecoder;

  private Jwt jwt;

  @Value("${spring.application.name:unknown}")
  private String serviceName;

  @Value("${proxy_address:proxy:6764}")
  private String proxyAddress;

  @Value("${service-account-key:invalid}")
  private String serviceAccountKey;

  @Autowired
  public ServiceAccountJwtSupport(RestTemplate restTemplate, JwtDecoder jwtDecoder) {
    this.restTemplate = restTemplate;
    this.jwtDecoder = jwtDecoder;
  }

  /**
   * Get JWT from Gateway via proxy
   * @return null if external request is disabled by setting service-account-key field in the config to "invalid"
   */
  public synchronized Jwt getJwt() {
    if ("invalid".equals(serviceAccountKey)) {
      return null;
    }
    // We fetch a new token if less than 10% of the whole JWT token validity period is left
    if (jwt == null // nothing loaded yet
        || jwt.getExpiresAt() == null // no expiry known, fetch again
        || jwt.getIssuedAt() == null // no issue time known, fetch again
        || (Instant.now().until(jwt.getExpiresAt(), ChronoUnit.SECONDS) < 0.1 * (jwt.getIssuedAt().until(jwt.getExpiresAt(), ChronoUnit.SECONDS))))   // about to expire JWT, should try to get a new one
    {
      // Fetching JWT synchronously, so this blocks while the proxy is not reachable.
      log.debug("Refreshing the JWT for the {} service with proxy at {}", serviceName, proxyAddress);
      long startMs = System.currentTimeMillis();
      String token = fetchJwtFromProxy(serviceName, proxyAddress, serviceAccountKey, restTemplate);
      if (token != null) {
        jwt = jwtDecoder.decode(token);
        log.debug("Got Service Account JWT for service {}, expires: {}", serviceName, jwt.getExpiresAt());
      } else if (jwt != null && jwt.getExpiresAt() != null && !Instant.now().isBefore(jwt.getExpiresAt())) {
        jwt = null;
      }
      if (log.isDebugEnabled()) {
        long diffMs = System.currentTimeMillis() - startMs;
        log.debug("Took {} ms to fetch JWT for {} service from proxy", diffMs, serviceName);
      }
    }
    return jwt;
  }


  /**
   * Invalidate the token off cycle before it expires, so that the next call to {@link #getJwt()} fetches a new one.
   */
  public synchronized void invalidateToken() {
      jwt = null;
  }

  /**
   * Create Service Account JWT token by communicating with proxy. The proxy will contact Gateway to create JWT
   * @param serviceName Name of service for which token is created
   * @param proxyAddress Address of the proxy server. Will be prefixed with "http://" if it does not contain ://
   * @param serviceAccountKey A secret known by the proxy server registered for the serviceName service
   * @param restTemplate REST client to use
   * @return the token, or null if it could not be obtained
   */
  public static String fetchJwtFromProxy(String serviceName, String proxyAddress, String serviceAccountKey, RestTemplate restTemplate) {
    String requestBody = String.format("{\"service\":\"%s\",\"serviceAccountKey\":\"%s\"}", serviceName, serviceAccountKey);

    if(!proxyAddress.contains("://")) {
      proxyAddress = "http://"+proxyAddress;
    }

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    try {
      URL url = new URL(proxyAddress + "/api/internal");
      RequestEntity<String> entity = new RequestEntity<>(requestBody, headers, HttpMethod.POST, url.toURI());

      log.debug("Sending request to proxy {} to get the service account JWT", url);
      ResponseEntity<String> response = restTemplate.exchange(entity, String.class);

      HttpHeaders responseHeaders = response.getHeaders();
      if (!response.getStatusCode().is2xxSuccessful()) {
        log.warn("Failed to get the service account JWT from the Gateway due to: {}, {}",
              response.getStatusCode(), response.getBody());
        return null;
      }
      List<String> cookies = responseHeaders.get("set-cookie");
      Optional<String> jwt = cookies.stream()
          .map(c -> c.split("=", 2))
          .filter(c -> c[0].equals("id") && c.length == 2)
          .map(c -> c[1].split(";", 2)[0]).findFirst();
      if (!jwt.isPresent()) {
        return null;
      }
      log.debug("Proxy returned the query service account token");
      return jwt.get();
    } catch (HttpStatusCodeException ee) {
      log.warn("Failed to get the service account JWT from the Gateway due to: {}, {}",
            ee.getRawStatusCode(), ee.getResponseBodyAsString());
    } catch (Throwable exc) {
      log.warn("Failed to auth to proxy due to: ", exc);

    }
    return null;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setProxyAddress(String proxyAddress) {
    this.proxyAddress = proxyAddress;
  }

  public void setServiceAccountKey(String serviceAccountKey) {
    this.serviceAccountKey = serviceAccountKey;
  }
}
