package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * The user a security filter is built for.
 */
public class Subject {

  private final String userId;

  public Subject(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

  @Override
  public String toString() {
    return "Subject{userId='" + userId + "'}";
  }
}
