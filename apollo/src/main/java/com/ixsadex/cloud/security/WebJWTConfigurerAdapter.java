/*
 * Spring Security setup that is active under the "jwt" profile and only when no other
 * WebSecurityConfigurerAdapter bean exists. configure is final, so subclasses change only the
 * access rules through configureAccess, while JWT resource-server decoding and the
 * AppPermissionFilter are always installed.
 */
package com.ixsadex.cloud.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationFilter;

@Configuration
@Profile("jwt")
@ConditionalOnMissingBean(WebSecurityConfigurerAdapter.class)
public class WebJWTConfigurerAdapter extends WebSecurityConfigurerAdapter {

  @Autowired JwtAuthenticationConverter jwtAuthenticationConverter;
  @Autowired JwtDecoder jwtDecoder;

  @Override
  final protected void configure(HttpSecurity http) throws Exception {
    configureAccess(http);

    http.oauth2ResourceServer().jwt().decoder(jwtDecoder).jwtAuthenticationConverter(jwtAuthenticationConverter);

    // Placed after BearerTokenAuthenticationFilter so it runs once the bearer token has been
    // processed.
    http.addFilterAfter(new AppPermissionFilter(jwtDecoder, jwtAuthenticationConverter), BearerTokenAuthenticationFilter.class);

  }

  /**
   * By default CSRF is disabled and every request must be authenticated.
   */
  protected void configureAccess(HttpSecurity http) throws Exception {
    http.csrf().disable().authorizeRequests().anyRequest().authenticated();

  }
}
