package com.ixsadex.apollo.common.auth.kerberos;

import java.io.IOException;

import org.apache.hadoop.security.authentication.client.AuthenticationException;

/**
 * Gives the cookie that authenticates requests to a Kerberos (SPNEGO) protected server.
 */
public interface KerberosCookieGenerator {

    /** The cookie for the server of the uri, negotiated once and then reused */
    String createOrGetKerberosCookie(String uri) throws IOException, AuthenticationException;

    /** A newly negotiated cookie for the server of the uri */
    String refreshKerberosCookie(String uri) throws IOException, AuthenticationException;
}
