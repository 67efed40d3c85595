package com.ixsadex.apollo.common.models.auth;

/**
 * How to authenticate to a search cluster.
 */
public enum AuthType {
  NONE, BASIC, KERBEROS;

  /**
   * @throws NullPointerException if the value is null
   * @throws IllegalArgumentException if the value names no type
   */
  public static AuthType forValue(String value) {
    return valueOf(value.trim().toUpperCase());
  }
}
