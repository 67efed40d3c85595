package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Builds the security filter of a datasource for a user.
 */
public interface SecurityFilterComponent {

  SecurityFilter buildSecurityFilter(Subject subject);
}
