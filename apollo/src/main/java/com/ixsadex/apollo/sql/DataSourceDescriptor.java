/*
 * Value object naming a JDBC driver, URL and credentials, usable as a map key because equality and
 * hashing cover all four values.
 */
package com.ixsadex.apollo.sql;

import java.util.Objects;

/**
 * What a JDBC data source connects to; equal descriptors share one pooled data source
 */
public class DataSourceDescriptor {
  private final String driverClassName;
  private final String url;
  private final String username;
  private final String password;

  public DataSourceDescriptor(String driverClassName, String url, String username, String password) {
    this.driverClassName = driverClassName;
    this.url = url;
    this.username = username;
    this.password = password;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  public String getUrl() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public boolean equals(Object o) {
    // All four values take part, the password too, so descriptors that differ only by password are
    // not equal; Objects.equals treats two nulls as equal.
    if (this == o) return true;
    if (!(o instanceof DataSourceDescriptor)) return false;
    DataSourceDescriptor that = (DataSourceDescriptor) o;
    return Objects.equals(driverClassName, that.driverClassName) && Objects.equals(url, that.url)
        && Objects.equals(username, that.username) && Objects.equals(password, that.password);
  }

  @Override
  public int hashCode() {
    return Objects.hash(driverClassName, url, username, password);
  }

  @Override
  public String toString() {
    // The password is left out, so printing a descriptor does not show it.
    return "DataSourceDescriptor{driverClassName=" + driverClassName + ", url=" + url + ", username=" + username + '}';
  }
}
