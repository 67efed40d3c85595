package com.ixsadex.apollo.common.models;

/**
 * HTTP method of a {@link CallParams} call.
 */
public enum CallMethod {
  GET, POST, PUT, DELETE, HEAD;

  public String toHttpString() {
    return name();
  }
}
