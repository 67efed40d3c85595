package com.ixsadex.connectors.config;

/**
 * The proxy (gateway) a remote plugin reaches the server through, with its credentials.
 */
public class ProxyConfig {

  private String url;
  private String user;
  private String password;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
