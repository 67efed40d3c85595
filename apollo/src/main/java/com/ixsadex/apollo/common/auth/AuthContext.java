/*
 * Models how a client authenticates to a search cluster, with the auth type fixed at construction
 * and subclasses supplying a client Feature and request headers. createAuthContext reads the
 * cluster's AuthConfig and picks the subclass. Basic needs a username and password, and NONE needs
 * nothing. Kerberos needs a keytab and principal and chains a configuration, an authenticator and
 * a cookie generator.
 */
package com.ixsadex.apollo.common.auth;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.auth.kerberos.KrbAuthenticator;
import com.ixsadex.apollo.common.auth.kerberos.KrbConfiguration;
import com.ixsadex.apollo.common.auth.kerberos.KrbCookieGenerator;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.auth.AuthConfig;
import com.ixsadex.apollo.common.models.auth.AuthType;

import java.io.IOException;
import java.io.Serializable;

import javax.ws.rs.core.Feature;

import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstraction for Auth in Systems and clients
 * */
public abstract class AuthContext implements Serializable {

    private static Logger LOG = LoggerFactory.getLogger(AuthContext.class);
    
    private final AuthType authType;

    public AuthContext(AuthType authType) {
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Provide proper Feature to be used while creating a client instance
     */
    public abstract Feature getAuthFeature();

    /**
     * Provide an authentication header for the given uri, optionally refreshing it.
     */
    public abstract Header getAuthenticationHeader(String uri, boolean refresh) throws IOException, AuthenticationException;

    /**
     * Delegates with refresh false, so a subclass can hand back what it already holds instead of
     * fetching a new header.
     */
    public Header getAuthenticationHeader(String uri) throws IOException, AuthenticationException {
        return getAuthenticationHeader(uri, false);
    }

    /**
     * Compares from the constant side, so a null auth type yields false rather than an exception.
     */
    public boolean isKerberos() {
        return AuthType.KERBEROS.equals(authType);
    }
    
    /**
     * Create an AuthContext for a given SearchCluster
     * @return - apt instance of {@link AuthContext}
     */
    public static AuthContext createAuthContext(SearchCluster searchCluster) {
        // A null AuthConfig fails with NullPointerException on the next line, and a null auth type
        // fails at the switch, because switching on a null enum throws.
        AuthConfig authConfig = searchCluster.getAuthConfig();
        LOG.debug("Creating AuthContext with {}", authConfig.getAuthType());
        switch (authConfig.getAuthType()) {
            case BASIC:
                // Null and empty strings are both rejected, so the factory throws rather than
                // build a context with a missing credential.
                if(!Strings.isNullOrEmpty(authConfig.getUsername()) && !Strings.isNullOrEmpty(authConfig.getPassword())) {
                    return new BasicAuthContext(authConfig.getUsername(), authConfig.getPassword());
                } else {
                    throw new IllegalArgumentException("Basic Authentication; username and/or password can not be empty");
                }

            case KERBEROS:
                if(!Strings.isNullOrEmpty(authConfig.getKeyTab()) && !Strings.isNullOrEmpty(authConfig.getPrincipal())) {
                    // Wraps the configuration in an authenticator and then in a cookie generator;
                    // the generator also receives the whole SearchCluster.
                    return new KerberosAuthContext(
                            new KrbCookieGenerator(new KrbAuthenticator(new KrbConfiguration(authConfig.getKeyTab(), authConfig.getPrincipal())), searchCluster));
                } else {
                    throw new IllegalArgumentException("Kerberos Authentication; keyTab and/or principal can not be empty");
                }

            case NONE:
                return new NoAuthContext();
        }

        // should never come here
        return new NoAuthContext();
    }


}
