/*
 * Resolves a per-request AuthorizationContext from request headers in two ways: a signed JWT in
 * fusion-auth-token is tried first, and if it is absent or fails to parse or verify, the plain
 * fusion-user-* headers are read instead. The Subject from either path is paired with one static
 * RegexpAuthorizer shared by all contexts and, on the JWT path, the trimmed token. When neither
 * path finds anything, the shared DEFAULT context is returned.
 */
package com.ixsadex.apollo.rest.security;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionDeserializer;
import com.ixsadex.cloud.security.crypto.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.security.SubjectRealm;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an AuthorizationContext by parsing the request headers.
 */
@Deprecated
public class LegacyAuthorizationContextProvider implements Factory<AuthorizationContext> {
  private static final Logger logger = LoggerFactory.getLogger(LegacyAuthorizationContextProvider.class);
  private static final RegexpAuthorizer securityManager = new RegexpAuthorizer();

  private final HttpHeaders httpHeaders;
  private final KeyRingProvider keyRingProvider;

  @Inject
  public LegacyAuthorizationContextProvider(final HttpHeaders httpHeaders, final KeyRingProvider keyRingProvider) {
    this.httpHeaders = httpHeaders;
    this.keyRingProvider = keyRingProvider;
  }

  @Override
  public AuthorizationContext provide() {
    return buildAuthorizationContext(keyRingProvider, httpHeaders.getRequestHeaders());
  }

  @Override
  public void dispose(AuthorizationContext instance) {

  }

  /**
   * Carries the verified token alongside its subject so the context can keep it; on the header
   * path there is no token, leaving it null.
   */
  static class JwtResult {
    Subject subject;
    String token;

    public JwtResult(Subject subject, String token) {
      this.subject = subject;
      this.token = token;
    }
  }

  /**
   * Processes the request headers and builds an authorization context
   * @param keyRingProvider Provides the key used to verify JWT signatures
   * @param headers The HTTP request headers for authorization information
   *
   * @return the authorization context, or the default context if no authorization information is present
   */
  public static AuthorizationContext buildAuthorizationContext(final KeyRingProvider keyRingProvider, final MultivaluedMap<String, String> headers) {
    // There are two ways this is done, using JWT or with a list of headers

    JwtResult jwtResult = buildSubjectFromJwt(keyRingProvider, headers);
    Subject subject;
    String token = null;

    // A present but invalid token also gives null here, so the request falls through to the
    // header-based subject.
    if (jwtResult != null) {
      subject = jwtResult.subject;
      token = jwtResult.token;
    } else {
      subject = buildSubjectFromHttpHeaders(headers);
    }

    if (subject == null) {
      // No authorization information present, resolve to the default authorization context
      return AuthorizationContext.DEFAULT;
    }
    return new AuthorizationContext(securityManager, subject, token);
  }

  private static Subject buildSubjectFromHttpHeaders(final MultivaluedMap<String, String> headers) {
    // Returns null only when none of these three headers exist; role, realm and name headers alone
    // do not count.
    if (!headers.containsKey("fusion-user-permissions") &&
        !headers.containsKey("fusion-auth-version") &&
        !headers.containsKey("fusion-user-id")) {
      return null;
    }

    final String authzVersion = headers.getFirst("fusion-auth-version");
    // An absent version is treated like 0; any other value, e.g. 1, fails the whole request with
    // an exception.
    if (authzVersion != null && !authzVersion.equals("0")) {
      throw new RuntimeException(new StringBuilder().append("Unknown auth version ").append(authzVersion).append(", expected ").append("0").toString());
    }

    final String authzHeader = headers.getFirst("fusion-user-permissions");
    final List<GlobPermission> permissionList;

    if (authzHeader == null) {
      permissionList = Collections.emptyList();
    } else {
      try {
        // Unlike the JWT path, a malformed permissions header throws instead of being skipped.
        permissionList = GlobPermissionDeserializer.readFromString(authzHeader);
      } catch (final IOException e) {
        throw new RuntimeException("Could not parse fusion-user-permissions header value", e);
      }
    }

    String subjectId;
    if (headers.containsKey("fusion-user-id")) {
      subjectId = headers.getFirst("fusion-user-id");
    } else {
      subjectId = "anonymous";
    }

    // All values of the role header are taken, while the other headers use only their first value.
    List<String> roles = headers.containsKey("fusion-user-role-names") ?
        headers.get("fusion-user-role-names") : Collections.emptyList();

    // Realm name and type stay null when missing; the realm's extra data map starts empty.
    String realmName = headers.getFirst("fusion-user-realm-name");
    String realmType = headers.getFirst("fusion-user-realm-type");
    String principal = headers.containsKey("fusion-user-name") ? headers.getFirst("fusion-user-name") : "anonymous";

    return new Subject(subjectId, permissionList, roles, new SubjectRealm(realmType, realmName, principal, new HashMap<>()));
  }

  /*
  Builds the subject from the signed JWT in the auth token header
   */
  private static JwtResult buildSubjectFromJwt(final KeyRingProvider keyRingProvider, final MultivaluedMap<String, String> headers) {
    final String authorizationHeader = headers.getFirst("fusion-auth-token");
    if (authorizationHeader == null) {
      return null;
    }

    // Trimming lets surrounding whitespace in the header pass; the trimmed token is what the
    // context stores.
    final String token = authorizationHeader.trim();

    try {
      // parseClaimsJws checks the signature against the key ring's signing key and throws for
      // unsigned, tampered, expired or malformed tokens, which the catch turns into null.
      final Jwt jwt = Jwts
              .parser()
              .setSigningKey(keyRingProvider.get().getEncodedSigningKey())
              .parseClaimsJws(token);

      Jwts.builder().setClaims(Jwts.claims());
      final Claims claims = (Claims) jwt.getBody();

      // roles is null when the claim is missing; a claim of the wrong type throws and discards the
      // whole token.
      List<String> roles = (List<String>) claims.get("roles", List.class);
      List<GlobPermission> permissions = new ArrayList<>();
      if (claims.containsKey("permissions")) {
        ((List<String>) claims.get("permissions", List.class)).forEach(p -> {
          // A bad permission line is logged and skipped, so the subject keeps whatever permissions
          // did parse.
          try {
            permissions.add(GlobPermissionDeserializer.readFromStringLine(p));
          } catch (IOException e) {
            logger.warn("Problem parsing permissions: {}", e.getMessage());
          }
        });
      }

      // Missing realm fields read as null, and a missing data entry becomes an empty map.
      Map<String, Object> realmInfo = claims.containsKey("realm") ? claims.get("realm", Map.class) : Maps.newHashMap();
      SubjectRealm realm = new SubjectRealm((String) realmInfo.get("type"), (String) realmInfo.get("name"), (String) realmInfo.get("principal"),
              (Map<String,Object>) (realmInfo.containsKey("data") ? (Map<String, Object>) realmInfo.get("data"): Maps.newHashMap()));

      return new JwtResult(new Subject(claims.getSubject(), permissions, roles, realm), token);

    } catch (Exception e) {
      // Invalid or unverifiable token, fall back to header-based authorization
      return null;
    }
  }
}
