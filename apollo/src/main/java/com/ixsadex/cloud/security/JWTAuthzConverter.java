/*
 * Builds Spring authorities from a decoded JWT for JwtAuthenticationConverter. It first lets the
 * PermissionCache see the token, then reads roles from the "authorities" claim. Role names given
 * as strings get their permissions from the cache, while inline JSON objects are mapped directly
 * into JWTRole. The "permissions" claim becomes one extra JWTRole with an empty name, the same
 * convention that NamedAuthentication writes and JWTAppPermissionConverter merges.
 */
package com.ixsadex.cloud.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionDeserializer;
import com.ixsadex.apollo.security.GlobPermissionZipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minidev.json.JSONObject;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.util.StringUtils;

/**
 * Converts User in token into Authentication
 */
public class JWTAuthzConverter extends JwtAuthenticationConverter {

  /**
   * Consulted for every role given by name; the constructor rejects null, so fromString's null
   * fallback is not reached through this constructor.
   */
  private final PermissionCache permissionCache;
  private ObjectMapper mapper;

  /**
   *
   * @param permissionCache cache that stores permissions of roles, must not be null
   * @param mapper Object mapper (used to unmarshall permissions).
   */
  public JWTAuthzConverter(PermissionCache permissionCache, ObjectMapper mapper){
    Objects.requireNonNull(permissionCache, "PermissionCache cannot be null");
    Objects.requireNonNull(mapper, "mapper cannot be null");
    this.permissionCache = permissionCache;
    this.mapper = mapper;
  }

  /**
   * updateVersion runs before any lookup, so a cache that tracks versions can refresh from this
   * token first. Claim values of types other than those checked below add nothing.
   */
  @Override
  protected Collection<GrantedAuthority> extractAuthorities(Jwt jwt) {

    //The actual Role -> List<Permission> is stored in Gateway, content of the authorities field is just list of roles.
    //We hydrate the object based upon Gateway info

    permissionCache.updateVersion(jwt);

    List<GrantedAuthority> roles = new ArrayList<>();

    Object authorities = jwt.getClaims().get("authorities");
    if (authorities instanceof String) {
      String authz = (String) authorities;
      if (StringUtils.hasText(authz)) {
        // A space-separated string is split into role names; for example "admin viewer" yields two
        // JWTRoles, each carrying its cached permissions.
        Arrays.stream(authz.split(" ")).map(r -> fromString(permissionCache, r)).forEach(roles::add);
      }
    } else if (authorities instanceof Collection) {
      // Elements that are neither JSONObject nor String are skipped without error.
      Collection<Object> c = (Collection<Object>) authorities;
      for (Object n: c) {
        if (n instanceof JSONObject) {
          JSONObject node = (JSONObject) n;
          roles.add(fromJson(node));
        }else if(n instanceof String) {
          String node = (String)n;
          roles.add(fromString(permissionCache, node));
        }
      }
    }

    //permissions
    Object permissions = jwt.getClaims().get("permissions");
    if (permissions instanceof String) {
      // A string value is decompressed by GlobPermissionZipper and null entries are dropped; the
      // role is added even if the resulting list is empty.
      roles.add(new JWTRole("", GlobPermissionZipper.decompress((String)permissions).stream().filter(Objects::nonNull).collect(Collectors.toList())));
    } else if (permissions instanceof List){
      // An empty list adds no role, unlike the string form above.
      if(!((List) permissions).isEmpty()){
        roles.add(new JWTRole("", ((List<String>)permissions).stream().map(this::deserializePermission).filter(Objects::nonNull).collect(Collectors.toList())));
      }
    }


    return roles;
  }

  /**
   * Returns null for a line that fails to parse, so the filter above drops it instead of failing
   * the whole token.
   */
  private GlobPermission deserializePermission(Object o) {
    try {
      return GlobPermissionDeserializer.readFromStringLine((String)o);
    } catch (IOException e) {
      return null;
    }
  }

  private GrantedAuthority fromString(PermissionCache pc, String roleName) {
    List<GlobPermission> permissions = pc != null ? pc.getPermissionsOfRole(roleName) : Collections.emptyList();
    return new JWTRole(roleName, permissions);
  }

  /**
   * Jackson builds the role through JWTRole's JsonCreator constructor from the authority and
   * permissions fields; subclasses can override this mapping.
   */
  protected GrantedAuthority fromJson(JSONObject node) {
    return mapper.convertValue(node, JWTRole.class);
  }
}
