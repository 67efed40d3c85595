/*
 * Holds, as a mutable bean, the Pulsar connection settings for a remote plugin: whether token
 * authentication and TLS are on, and the path of the trusted certificates file.
 */
package com.ixsadex.connectors.config;

/**
 * How a remote plugin connects to Pulsar: token authentication and TLS.
 */
public class PulsarConfig {

  private boolean authenticationEnabled;
  private boolean tlsEnabled;
  /**
   * Null unless it is set; both flags default to false.
   */
  private String tlsTrustCertsFilePath;

  public boolean isAuthenticationEnabled() {
    return authenticationEnabled;
  }

  public void setAuthenticationEnabled(boolean authenticationEnabled) {
    this.authenticationEnabled = authenticationEnabled;
  }

  public boolean isTlsEnabled() {
    return tlsEnabled;
  }

  public void setTlsEnabled(boolean tlsEnabled) {
    this.tlsEnabled = tlsEnabled;
  }

  public String getTlsTrustCertsFilePath() {
    return tlsTrustCertsFilePath;
  }

  public void setTlsTrustCertsFilePath(String tlsTrustCertsFilePath) {
    this.tlsTrustCertsFilePath = tlsTrustCertsFilePath;
  }
}
