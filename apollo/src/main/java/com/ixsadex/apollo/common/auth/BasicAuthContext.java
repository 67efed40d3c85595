/*
 * Builds HTTP basic credentials from one user name and password in two forms: a Jersey client
 * feature for JAX-RS clients and an Authorization header for Apache HTTP requests.
 */
package com.ixsadex.apollo.common.auth;

import com.ixsadex.apollo.common.models.auth.AuthType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.Feature;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * {@link AuthContext} for HTTP basic authentication with a user name and password.
 */
public class BasicAuthContext extends AuthContext {

    private final String username;
    private final String password;

    public BasicAuthContext(String username, String password) {
        super(AuthType.BASIC);
        this.username = username;
        this.password = password;
    }

    @Override
    public Feature getAuthFeature() {
        return HttpAuthenticationFeature.basic(username, password);
    }

    @Override
    public Header getAuthenticationHeader(String uri, boolean refresh) {
        // The header is Base64 of "user:password" in UTF-8; user "a" with password "b" gives
        // "Basic YTpi". The uri and refresh arguments are ignored, so every call gives the same
        // header.
        String credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new BasicHeader("Authorization", "Basic " + credentials);
    }
}
