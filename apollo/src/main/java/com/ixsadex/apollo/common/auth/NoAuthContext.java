package com.ixsadex.apollo.common.auth;

import com.ixsadex.apollo.common.models.auth.AuthType;

import javax.ws.rs.core.Feature;

import org.apache.http.Header;

/**
 * {@link AuthContext} of a search cluster without authentication: the client feature enables
 * nothing and requests get no authentication header.
 */
public class NoAuthContext extends AuthContext {

    public NoAuthContext() {
        super(AuthType.NONE);
    }

    @Override
    public Feature getAuthFeature() {
        return context -> false;
    }

    @Override
    public Header getAuthenticationHeader(String uri, boolean refresh) {
        return null;
    }
}
