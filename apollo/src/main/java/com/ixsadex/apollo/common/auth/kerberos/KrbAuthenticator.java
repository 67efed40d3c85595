/*
 * Logs in to Kerberos lazily and runs actions as the logged-in subject. doAs logs in on first use
 * and reuses that subject afterward. login can be called again to replace it, and both read or
 * write the subject under this object's lock.
 */
package com.ixsadex.apollo.common.auth.kerberos;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Logs in to Kerberos with a {@link KrbConfiguration} and runs actions as the logged-in subject.
 */
public class KrbAuthenticator {

    private final KrbConfiguration configuration;
    private Subject subject;

    public KrbAuthenticator(KrbConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Logs in again, e.g. after the tickets expired */
    public synchronized Subject login() throws IOException {
        try {
            LoginContext loginContext = new LoginContext("", null, null, configuration);
            loginContext.login();
            subject = loginContext.getSubject();
            return subject;
        } catch (LoginException e) {
            throw new IOException("Kerberos login of " + configuration.getPrincipal() + " failed", e);
        }
    }

    public <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException {
        Subject current;
        synchronized (this) {
            // The lock is held across login so that two first callers log in only once. The action
            // runs outside the lock, so callers are not serialized.
            current = subject != null ? subject : login();
        }
        try {
            return Subject.doAs(current, action);
        } catch (PrivilegedActionException e) {
            Throwable cause = e.getException();
            // Callers see the IOException the action threw, or an IOException wrapping any other
            // checked cause.
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }
}
