/*
 * Secures the web endpoints with HTTP basic authentication while the jwt profile is not active and
 * no other WebSecurityConfigurerAdapter bean is defined.
 */
package com.ixsadex.cloud.security;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

/**
 * Without the "jwt" profile, requests are authenticated with HTTP basic authentication.
 */
@Configuration
@Profile("!jwt")
@ConditionalOnMissingBean(WebSecurityConfigurerAdapter.class)
public class BasicSecurityConfig extends WebSecurityConfigurerAdapter {

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // Every request must be authenticated, and CSRF protection is turned off, so POST, PUT and
    // DELETE requests need no CSRF token.
    http.csrf().disable().authorizeRequests().anyRequest().authenticated().and().httpBasic();
  }
}
