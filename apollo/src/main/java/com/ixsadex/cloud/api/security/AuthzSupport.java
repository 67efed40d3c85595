/*
 * Decides whether the current caller may perform an HTTP method on a path, using the permissions
 * carried by an authenticated JWT. getAuthorizationContext builds a Subject from the JWTRole
 * authorities and the token's "permissions" claim and pairs it with a shared RegexpAuthorizer.
 * Callers without an authenticated JWT get a deny-all context. checkAuthorized turns a refused
 * check into a FORBIDDEN FusionException, and filterEntityList keeps only the entities whose GET
 * path is permitted. While the "basic" Spring profile is active, isAuthorized returns true without
 * consulting any context.
 */
package com.ixsadex.cloud.api.security;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Authorizer;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionDeserializer;
import com.ixsadex.apollo.security.HttpAccessRequest;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.security.SubjectRealm;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;
import com.ixsadex.cloud.security.JWTRole;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
public class AuthzSupport {
  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * One RegexpAuthorizer instance is reused by every context built for an authenticated JWT.
   */
  private Authorizer authorizer;
  /**
   * The environment is read on each check, so the profile test always uses the currently active
   * profiles.
   */
  private Environment env;

  @Autowired
  public AuthzSupport(Environment env) {
    this.authorizer = new RegexpAuthorizer();
    this.env = env;
  }

  public void checkAuthorized(String method, String path) {
    checkAuthorized(httpAccessRequest(method, path));
  }

  /**
   * The context is rebuilt from the current security context on every call, so the check follows
   * whatever authentication is bound to the calling thread.
   */
  public void checkAuthorized(HttpAccessRequest httpAccessRequest) {
    AuthorizationContext authorizationContext = getAuthorizationContext();
    if (!isAuthorized(httpAccessRequest, authorizationContext)) {
      // A refused GET on "/apps" produces the message "GET access to /apps not granted".
      throw new FusionException(ErrorType.FORBIDDEN,httpAccessRequest.getMethod()+" access to "+httpAccessRequest.getPath()+" not granted");
    }
  }

  /**
   * The context is taken as a parameter so that callers checking many requests, such as
   * filterEntityList, can build it only once.
   */
  public boolean isAuthorized(HttpAccessRequest httpAccessRequest, AuthorizationContext authorizationContext){
    if(isBasicProfileActive()){
      // authorization is disabled on basic profile
      return true;
    }

    if(log.isTraceEnabled()) {
      log.trace("Checking if {} has permission to {}", authorizationContext.getSubject(), httpAccessRequest);
    }

    return authorizationContext.isAuthorized(httpAccessRequest);
  }

  private HttpAccessRequest httpAccessRequest(String method, String path){
    try {
      // The method string is resolved with HttpMethod.valueOf, so it must exactly name one of its
      // values. The path must already be a valid URI: an unencoded "/a b" fails here.
      return new HttpAccessRequest(HttpMethod.valueOf(method), new URI(path));
    } catch (URISyntaxException e) {
      throw new FusionException("Failed to convert path " + path + " into a URI due to: " + e);
    }
  }

  /**
   * Each entity is checked as a GET on the path plus its encoded id, so path "/collections" and id
   * "my coll" become "/collections/my%20coll". Entities that are refused are dropped and the
   * remaining order is kept.
   */
  public <E extends Entity> List<E> filterEntityList(List<E> items, String path){
    AuthorizationContext authorizationContext = getAuthorizationContext();

    return items.stream()
            .filter(e -> isAuthorized(
                    httpAccessRequest("GET", path+"/"+UriUtils.encodePathSegment(e.getId(), "UTF-8")),
                    authorizationContext))
            .collect(Collectors.toList());
  }

  /**
   * Gets an {@link AuthorizationContext} out of {@link SecurityContextHolder} when available.
   *
   * @return authorization context; a deny-all context for unauthenticated requests
   */
  public AuthorizationContext getAuthorizationContext() {
    // This returns before the security context is read, so basic mode works even with no
    // authentication present.
    if(isBasicProfileActive()){
      // authorization is disabled on basic profile
      return AuthorizationContext.DEFAULT;
    }

    Authentication auth = SecurityContextHolder.getContext().getAuthentication();

    // Other authentication types, and tokens that are not authenticated, fall through to the
    // anonymous deny-all context at the end.
    if (auth instanceof JwtAuthenticationToken && auth.isAuthenticated()) {
      JwtAuthenticationToken jwt = (JwtAuthenticationToken)auth;
      // A JWTRole with null permissions contributes an empty list, so the flatMap never receives
      // null.
      List<GlobPermission> perms =
          jwt.getAuthorities()
              .stream()
              .filter(ga -> ga instanceof JWTRole)
              .map(ga -> {
                JWTRole jwtRole = (JWTRole) ga;
                return jwtRole.permissions != null ? jwtRole.permissions : new LinkedList<GlobPermission>();
              })
              .flatMap(Collection::stream)
              .collect(Collectors.toList());

      // check permissions claimed directly in the JWT
      List<String> jwtPerms = jwt.getToken().getClaimAsStringList("permissions");
      // Claim entries are parsed one at a time. Entries that cannot be parsed come back as null
      // and are skipped, and the rest are added after the role permissions.
      if(jwtPerms != null && !jwtPerms.isEmpty()) {
        jwtPerms.stream()
            .map(this::deserializePermission)
            .filter(Objects::nonNull)
            .forEach(perms::add);
      }

      if(log.isTraceEnabled()) {
        log.trace("{} has permissions {}", auth.getName(), perms);
      }

      // Both realm fields are fixed to "none" and the subject is named after the token principal,
      // with no extra entries.
      SubjectRealm subjectRealm = new SubjectRealm("none", "none", jwt.getName());
      return new AuthorizationContext(authorizer, new Subject(jwt.getName(), perms, Collections.emptyList(), subjectRealm));
    }

    // The subject has no permissions, and the DENY_ALL authorizer refuses every request anyway.
    return new AuthorizationContext(Authorizer.DENY_ALL, new Subject("anonymous", Collections.emptyList()));
  }

  /**
   * Helper which parses objects as permissions.
   *
   * @return GlobPermission or null if object is not a permission string.
   */
  private GlobPermission deserializePermission(Object o){
    try {
      // A parse IOException is swallowed, and the method returns null so the caller's nonNull
      // filter drops the entry.
      return GlobPermissionDeserializer.readFromStringLine((String)o);
    } catch (IOException e) {
      // ignore
    }
    return null;
  }

  /**
   * Checks whether basic profile is active.
   *
   * @return true if basic profile is active.
   */
  private boolean isBasicProfileActive(){
    // The profile match is an exact, case-sensitive comparison with "basic".
    return Arrays.asList(env.getActiveProfiles()).contains("basic");
  }
}
