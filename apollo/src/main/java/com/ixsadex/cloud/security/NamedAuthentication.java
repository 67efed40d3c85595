/*
 * An Authentication that also carries a realm and a user id, can be copied with new authorities,
 * and writes itself into a Nimbus JWT claim set. fillSpecificData splits authorities the way
 * JWTAuthzConverter reads them back.
 */
package com.ixsadex.cloud.security;

import com.ixsadex.apollo.security.GlobPermissionSerializer;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StringUtils;

public interface NamedAuthentication extends Authentication {
  String getRealmName();
  String getUserId();
  NamedAuthentication clone(Collection<GrantedAuthority> newGrantedAuthorities);

  /**
   * Empty names are filtered out of "authorities", so empty-named JWTRoles appear only through
   * their permissions, written one serialised string each.
   */
  default JWTClaimsSet.Builder fillSpecificData(JWTClaimsSet.Builder builder) {
    return builder
        .subject(getName())
        .claim("userId", getUserId())
        .claim("realm", getRealmName())
        .claim("authorities",
              getAuthorities().stream()
                  .map(GrantedAuthority::getAuthority)
                  .filter(a -> !StringUtils.isEmpty(a))
                  .collect(Collectors.toList()))
        .claim("permissions",
              getAuthorities().stream()
                .filter(a -> a instanceof JWTRole && StringUtils.isEmpty(a.getAuthority()))
                .flatMap(a -> ((JWTRole)a).permissions.stream())
                .map(GlobPermissionSerializer::writeToString)
                .collect(Collectors.toList()));
  }
}
