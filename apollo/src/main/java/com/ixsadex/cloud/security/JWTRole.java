package com.ixsadex.cloud.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.security.GlobPermission;

import java.util.List;
import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * Representation of the Role, containing Authority and List of permissions
 * To be used as a {@link GrantedAuthority}
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class JWTRole implements GrantedAuthority {

  /**
   * The authority (name of role / role id)
   */
  public String authority;

  /**
   * List of permissions associated with the role
   */
  public List<GlobPermission> permissions;

  /**
   * Empty constructor, needed for deserialization
   *
   */
  public JWTRole(){
  }

  /**
   * @param authority String -> Name/id of the role
   * @param permissions List of permissions associated with the role
   */
  @JsonCreator
  public JWTRole(@JsonProperty(value="authority") String authority, @JsonProperty(value="permissions") List<GlobPermission> permissions){
    this.authority = authority;
    this.permissions = permissions;
  }

  @Override
  public String getAuthority() {
    return authority;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JWTRole)) return false;
    JWTRole jwtRole = (JWTRole) o;
    return Objects.equals(authority, jwtRole.authority) &&
        Objects.equals(permissions, jwtRole.permissions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(authority, permissions);
  }

  @Override
  public String toString() {
    return authority;
  }
}
