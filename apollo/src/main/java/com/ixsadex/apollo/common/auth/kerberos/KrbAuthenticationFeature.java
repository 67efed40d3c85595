/*
 * Adds a Kerberos cookie to outgoing JAX-RS client requests. Configuring the feature registers a
 * request filter, and that filter asks the cookie generator for the cookie of each request's URI
 * before the request is sent.
 */
package com.ixsadex.apollo.common.auth.kerberos;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;

import org.apache.hadoop.security.authentication.client.AuthenticationException;

/**
 * Client feature that adds the Kerberos authentication cookie to each request.
 */
public class KrbAuthenticationFeature implements Feature {

    private final KerberosCookieGenerator cookieGenerator;

    public KrbAuthenticationFeature(KerberosCookieGenerator cookieGenerator) {
        this.cookieGenerator = cookieGenerator;
    }

    @Override
    public boolean configure(FeatureContext context) {
        context.register(new CookieFilter());
        return true;
    }

    private class CookieFilter implements ClientRequestFilter {
        @Override
        public void filter(ClientRequestContext request) throws IOException {
            try {
                // The cookie goes in as a Cookie header. AuthenticationException is wrapped in
                // IOException because filter may only throw IOException.
                request.getHeaders().add(HttpHeaders.COOKIE, cookieGenerator.createOrGetKerberosCookie(request.getUri().toString()));
            } catch (AuthenticationException e) {
                throw new IOException("Kerberos authentication to " + request.getUri() + " failed", e);
            }
        }
    }
}
