/*
 * Builds the search cluster's AuthConfig. The public method maps a null or empty path to no
 * authentication; otherwise it loads that properties file with Commons Configuration and passes it
 * to the package-private overload. The overload chooses basic, kerberos or no authentication from
 * the auth-type key and checks that the credentials the chosen type needs are present. Every
 * failure reaches the caller as a RuntimeException.
 */
package com.ixsadex.apollo.config;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.models.auth.AuthType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Reads the default search cluster's authentication settings (basic or kerberos)
// from a properties file into an AuthConfig.
public class AuthInitBootstrapProps {
  private static final Logger LOG = LoggerFactory.getLogger(AuthInitBootstrapProps.class);

  /**
   * Every key shares this prefix, for example default-search-cluster.auth-type.
   */
  private static String DEFAULT_SEARCH_CLUSTER = "default-search-cluster.";
  private static String AUTH_TYPE = DEFAULT_SEARCH_CLUSTER + "auth-type";
  private static String AUTH_USER = DEFAULT_SEARCH_CLUSTER + "auth-user";
  private static String AUTH_PASSWORD = DEFAULT_SEARCH_CLUSTER + "auth-password";
  private static String AUTH_PRINCIPAL = DEFAULT_SEARCH_CLUSTER + "auth-principal";
  private static String AUTH_KEYTAB = DEFAULT_SEARCH_CLUSTER + "auth-keytab";

  public static AuthConfig getAuthConfig(String initialBootstrapPropertiesPath) {
    if (Strings.isNullOrEmpty(initialBootstrapPropertiesPath)) {
      return AuthConfig.noAuth();
    }

    try {
      // A missing or unreadable file raises ConfigurationException, which is rethrown unchecked.
      return AuthInitBootstrapProps.getAuthConfig(new PropertiesConfiguration(initialBootstrapPropertiesPath));
    } catch (ConfigurationException ex) {
      throw new RuntimeException("Problem initializing the Auth Configuration", ex);
    }
  }

  static AuthConfig getAuthConfig(Configuration configuration) {
    AuthType authType;
    try {
      // Either exception from resolving the type string is wrapped in the same RuntimeException
      // message used for load errors.
      authType = AuthType.forValue(configuration.getString(AUTH_TYPE));
    } catch (NullPointerException | IllegalArgumentException ex) {
      throw new RuntimeException("Problem initializing the Auth Configuration", ex);
    }
    switch (authType) {
      case BASIC:
        String username = configuration.getString(AUTH_USER);
        String password = configuration.getString(AUTH_PASSWORD);
        // Both values must be non-null and non-empty. One missing value fails the whole call
        // instead of falling back to no authentication.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
          LOG.debug("Search Cluster with Basic Authentication");
          return AuthConfig.basicAuth(username, password);
        } else {
          throw new RuntimeException("initial-bootstrap-properties-path with Empty username or password.");
        }
      case KERBEROS:
        String keyTab = configuration.getString(AUTH_KEYTAB);
        String principal = configuration.getString(AUTH_PRINCIPAL);
        // The same all-or-nothing rule as basic: keytab and principal must both be set.
        if (!Strings.isNullOrEmpty(keyTab) && !Strings.isNullOrEmpty(principal)) {
          LOG.debug("Search Cluster with Kerberos Authentication");
          return AuthConfig.kerberosAuth(keyTab, principal);
        } else {
          throw new RuntimeException("initial-bootstrap-properties-path with Empty Empty keyTab or principal.");
        }
      default:
        // Any other resolved type yields no authentication.
        LOG.debug("Search Cluster Without Authentication");
        return AuthConfig.noAuth();
    }
  }
}
