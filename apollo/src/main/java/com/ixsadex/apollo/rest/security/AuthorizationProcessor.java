package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Parses headers for authorization information and returns a {@link AuthorizationContext}
 */
public interface AuthorizationProcessor {
  AuthorizationContext process(final MultivaluedMap<String, String> headers);
}
