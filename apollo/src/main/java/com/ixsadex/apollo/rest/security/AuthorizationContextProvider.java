/*
 * HK2 factory that hands out a new ProxyAuthorizationContext on every provide call; dispose
 * releases nothing.
 */
package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.ProxyAuthorizationContext;

import org.glassfish.hk2.api.Factory;

public class AuthorizationContextProvider implements Factory<AuthorizationContext> {

  @Override
  public AuthorizationContext provide() {
    return new ProxyAuthorizationContext();
  }

  @Override
  public void dispose(AuthorizationContext instance) {

  }
}
