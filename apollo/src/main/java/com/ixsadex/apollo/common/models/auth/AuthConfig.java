/*
 * Holds the credentials for a search cluster as an immutable value, with one static factory for
 * each kind that leaves the other kinds' fields null. Jackson reads it through the package-private
 * annotated creator and writes only the non-null fields, so a basic config carries no keyTab or
 * principal keys. The type is never null, because a missing authType becomes NONE.
 */
package com.ixsadex.apollo.common.models.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The credentials for a search cluster: none, a user name and password (basic), or a keytab and
 * principal (Kerberos).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthConfig {

  private final AuthType authType;
  private final String username;
  private final String password;
  private final String keyTab;
  private final String principal;

  @JsonCreator
  AuthConfig(@JsonProperty("authType") AuthType authType,
             @JsonProperty("username") String username,
             @JsonProperty("password") String password,
             @JsonProperty("keyTab") String keyTab,
             @JsonProperty("principal") String principal) {
    // Defaulting here also covers JSON without authType, so for example {} reads as no-auth.
    this.authType = authType == null ? AuthType.NONE : authType;
    this.username = username;
    this.password = password;
    this.keyTab = keyTab;
    this.principal = principal;
  }

  public static AuthConfig noAuth() {
    return new AuthConfig(AuthType.NONE, null, null, null, null);
  }

  public static AuthConfig basicAuth(String username, String password) {
    return new AuthConfig(AuthType.BASIC, username, password, null, null);
  }

  public static AuthConfig kerberosAuth(String keyTab, String principal) {
    return new AuthConfig(AuthType.KERBEROS, null, null, keyTab, principal);
  }

  @JsonProperty("authType")
  public AuthType getAuthType() {
    return authType;
  }

  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  @JsonProperty("keyTab")
  public String getKeyTab() {
    return keyTab;
  }

  @JsonProperty("principal")
  public String getPrincipal() {
    return principal;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AuthConfig)) return false;
    AuthConfig that = (AuthConfig) o;
    // Enum values compare by identity, and the password takes part, so two configs with the same
    // user but different passwords are not equal.
    return authType == that.authType && Objects.equals(username, that.username) && Objects.equals(password, that.password)
        && Objects.equals(keyTab, that.keyTab) && Objects.equals(principal, that.principal);
  }

  @Override
  public int hashCode() {
    return Objects.hash(authType, username, password, keyTab, principal);
  }

  @Override
  public String toString() {
    // The password and keyTab are left out, so neither is printed when this config, or a search
    // cluster that holds it, is turned into a string.
    return "AuthConfig{authType=" + authType + ", username='" + username + "', principal='" + principal + "'}";
  }
}
