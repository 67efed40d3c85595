package com.ixsadex.apollo.common.auth;

import com.ixsadex.apollo.common.auth.kerberos.KerberosCookieGenerator;
import com.ixsadex.apollo.common.auth.kerberos.KrbAuthenticationFeature;
import com.ixsadex.apollo.common.models.auth.AuthType;

import java.io.IOException;

import javax.ws.rs.core.Feature;

import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AuthContext} implementation for Kerberos Auth type.<br>
 * Provides a Feature to be used with target system/client
 */
public class KerberosAuthContext extends AuthContext {

    private static Logger LOG = LoggerFactory.getLogger(KerberosAuthContext.class);
    
    private KerberosCookieGenerator kerberosCookieGenerator;

    public KerberosAuthContext(KerberosCookieGenerator kerberosCookieGenerator) {
        super(AuthType.KERBEROS);
        this.kerberosCookieGenerator = kerberosCookieGenerator;
    }

    @Override
    public Feature getAuthFeature() {
        return new KrbAuthenticationFeature(kerberosCookieGenerator);
    }

    /**
     * Provide a Cookie header carrying the Kerberos cookie for the given uri,
     * refreshing the cookie when requested.
     */
    @Override
    public Header getAuthenticationHeader(String uri, boolean refresh) throws IOException, AuthenticationException {
        LOG.debug(String.format("Get Authentication Header from [%s] refresh [%s]", uri, refresh));

        String krbCookie = null;
        if (refresh)
            krbCookie = kerberosCookieGenerator.refreshKerberosCookie(uri);
        else
            krbCookie = kerberosCookieGenerator.createOrGetKerberosCookie(uri);

        return new BasicHeader("Cookie", krbCookie);
    }
}
