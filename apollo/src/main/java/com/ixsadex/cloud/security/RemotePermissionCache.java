/*
 * Keeps a role-to-permissions map fetched from a remote roles endpoint and refreshes it when a
 * token carries a newer permissions_vs value. updateVersion uses double-checked locking on the
 * volatile version, so one thread fetches while the others wait. The map is replaced as a whole,
 * and the version advances only after a 2xx response. getPermissionsOfRole reads the current map
 * without locking and returns an empty list for unknown roles or before the first load.
 */
package com.ixsadex.cloud.security;

import com.ixsadex.apollo.security.GlobPermission;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.AbstractOAuth2Token;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation of PermissionCache that fetches permissions of given role from Gateway
 */
public class RemotePermissionCache implements PermissionCache {

  private final URI uri;
  private Logger logger = LoggerFactory.getLogger(RemotePermissionCache.class);
  private ServiceAccountJwtSupport serviceAccountJwtSupport;
  private RestTemplate client;
  /**
   * The highest permission version loaded so far; it starts at 0, so the first token with a
   * positive version triggers a fetch.
   */
  private volatile long currentVS;
  /**
   * Null until the first successful refresh; it is afterwards replaced, never modified.
   */
  private Map<String, List<GlobPermission>> cache;

  /**
   *
   * @param rolesUri URI of Gateway endpoint that can be used to get roles
   * @param serviceAccountJwtSupport Service Account support to fetch the service account token
   * @param client REST Client to be used to communicate with the Gateway
   */
  public RemotePermissionCache(URI rolesUri, ServiceAccountJwtSupport serviceAccountJwtSupport, RestTemplate client) {
    this.serviceAccountJwtSupport = serviceAccountJwtSupport;
    this.client = client;
    this.uri = rolesUri;
  }

  @Override
  public void updateVersion(Jwt jwt) {
    Object permissionVersion = jwt.getClaims().get(PermissionCache.PERMISSION_VERSION_CLAIM);
    // Only a Long claim triggers a refresh; an absent claim or any other type leaves the cache
    // untouched.
    if(permissionVersion instanceof Long) {
      long version = ((Long)permissionVersion).longValue();

      // The unlocked check keeps the common path free of locking; the repeated check inside the
      // lock stops a waiting thread from fetching again after another thread has already loaded
      // this version.
      if( currentVS < version) {
        synchronized(this) {
          if (currentVS < version){
            try {
              logger.debug("Updating permissions cache. New version: {}, old {}", version, currentVS);
              ResponseEntity<JWTRole[]> response = client.exchange(uri, HttpMethod.GET, createRequestFromToken(jwt), JWTRole[].class);

              if(response.getStatusCode().is2xxSuccessful()){
                HashMap<String,List<GlobPermission>> roleHashMap = new HashMap<>();
                for(JWTRole r : response.getBody()){
                  // If the response lists the same authority twice, the later entry wins.
                  roleHashMap.put(r.getAuthority(), r.permissions);
                }

                this.cache = Collections.unmodifiableMap(roleHashMap);
                // The version advances only here, so after an error status or an exception the old
                // version remains and the next token carrying the newer version retries.
                this.currentVS = version;
              } else{
                logger.error("Received error during permissions refresh: {}, {}", response.getStatusCode(), response.getBody());
              }
            } catch (Exception e) {
              // Failures are logged and swallowed, so token conversion continues with the previous
              // map.
              logger.error("Unable to refresh permissions cache", e);
            }

          }
        }
      }
    }
  }

  @Override
  public List<GlobPermission> getPermissionsOfRole(String role) {
    List<GlobPermission> permissions = null;
    if(cache != null){
      permissions = cache.get(role);
    }else{
      logger.warn("Permissions' cache has not been initialized");
    }

    // A null result from either branch becomes an empty list, so callers never receive null.
    if(permissions == null) {
      logger.warn("Role {} is unknown", role);
      return Collections.emptyList();
    } else {
      return permissions;
    }
  }

  /**
   * Prefers the service account JWT; when getJwt returns null, for example when the key is
   * configured as "invalid", the incoming token's own value is sent instead.
   */
  private HttpEntity<Object> createRequestFromToken(Jwt jwt) {
    HttpHeaders headers = new HttpHeaders();

    String token = Optional.ofNullable(serviceAccountJwtSupport.getJwt()).map(AbstractOAuth2Token::getTokenValue).orElse(jwt.getTokenValue());
    String authHeaderValue = "Bearer " + token;
    headers.set("Authorization", authHeaderValue);
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    return new HttpEntity<>(headers);
  }
}
