/*
 * Obtains the authentication cookie a server sets after a SPNEGO handshake, running the handshake
 * as the authenticator's subject. Cookies are cached per scheme and authority, so all paths on a
 * server share one cookie. createOrGetKerberosCookie reads the cache and falls back to
 * refreshKerberosCookie, which always negotiates and overwrites the entry. Two threads may
 * negotiate for the same server at once, and the last write wins.
 */
package com.ixsadex.apollo.common.auth.kerberos;

import com.ixsadex.apollo.common.models.SearchCluster;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.KerberosAuthenticator;

/**
 * Negotiates (SPNEGO) the authentication cookie for the servers of a search cluster as the
 * principal of a {@link KrbAuthenticator}, and keeps one cookie per server.
 */
public class KrbCookieGenerator implements KerberosCookieGenerator {

    private final KrbAuthenticator authenticator;
    private final SearchCluster searchCluster;
    private final Map<String, String> cookies = new ConcurrentHashMap<>();

    public KrbCookieGenerator(KrbAuthenticator authenticator, SearchCluster searchCluster) {
        this.authenticator = authenticator;
        this.searchCluster = searchCluster;
    }

    @Override
    public String createOrGetKerberosCookie(String uri) throws IOException, AuthenticationException {
        String cookie = cookies.get(serverOf(uri));
        return cookie != null ? cookie : refreshKerberosCookie(uri);
    }

    @Override
    public String refreshKerberosCookie(String uri) throws IOException, AuthenticationException {
        URL url = new URL(uri);
        AuthenticatedURL.Token token = new AuthenticatedURL.Token();
        try {
            authenticator.doAs(() -> {
                // Opening and then disconnecting the connection is enough to run the handshake. It
                // fills the token that the cookie is built from.
                new AuthenticatedURL(new KerberosAuthenticator()).openConnection(url, token).disconnect();
                return null;
            });
        } catch (IOException e) {
            // doAs wraps the action's non-IO exceptions in IOException, so an
            // AuthenticationException is unwrapped here to keep its own type.
            if (e.getCause() instanceof AuthenticationException) {
                throw (AuthenticationException) e.getCause();
            }
            throw new IOException("Could not authenticate to search cluster " + searchCluster.getId() + " at " + uri, e);
        }
        // Name=value pair using AuthenticatedURL's cookie name and the token's text.
        String cookie = AuthenticatedURL.AUTH_COOKIE + "=" + token;
        cookies.put(serverOf(uri), cookie);
        return cookie;
    }

    private static String serverOf(String uri) throws IOException {
        URL url = new URL(uri);
        return url.getProtocol() + "://" + url.getAuthority();
    }
}
