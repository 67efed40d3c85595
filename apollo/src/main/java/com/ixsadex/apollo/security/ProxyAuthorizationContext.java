/*
 * Lets one injected AuthorizationContext answer for whichever request the calling thread serves.
 * Each public method looks up the context bound to the thread at that moment and forwards the call
 * to it. When no context is bound, calls go to AuthorizationContext.DEFAULT, whose authorizer
 * grants every request.
 */
package com.ixsadex.apollo.security;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Stands for the context bound to the current thread (see {@link AuthorizationContextThreadLocal}) at the time of
 * each call, so it can be injected before the request's context is known.
 */
public class ProxyAuthorizationContext extends AuthorizationContext {

    public ProxyAuthorizationContext() {
        // The DENY_ALL authorizer and default subject passed here are never read, since every
        // public method of the superclass is overridden below.
        super(Authorizer.DENY_ALL, Subject.DEFAULT);
    }

    private static AuthorizationContext current() {
        // Looked up on each call, so two calls on this proxy see different contexts if the
        // thread's binding changes between them.
        return AuthorizationContextThreadLocal.getOrDefault();
    }

    @Override
    public Subject getSubject() {
        return current().getSubject();
    }

    @Override
    public boolean hasNewToken() {
        return current().hasNewToken();
    }

    @Override
    public String getNewToken() {
        return current().getNewToken();
    }

    @Override
    public String getNewToken2() {
        return current().getNewToken2();
    }

    @Override
    public boolean isAuthorized(HttpAccessRequest request) {
        return current().isAuthorized(request);
    }

    @Override
    public boolean isAuthorized(Collection<GlobPermission> permissions, HttpAccessRequest request) {
        return current().isAuthorized(permissions, request);
    }

    @Override
    public boolean isAuthorized(HttpMethod method, String path) {
        return current().isAuthorized(method, path);
    }

    @Override
    public boolean isAuthorized(FusionResource resource) {
        // The call is forwarded whole, so the delegate's own overloads run the check, not this
        // proxy's.
        return current().isAuthorized(resource);
    }

    @Override
    public boolean isAuthorized(Class<?> resourceClass, String methodName, Object... pathArgs) {
        return current().isAuthorized(resourceClass, methodName, pathArgs);
    }

    @Override
    public MultivaluedMap<String, String> toStringHeaders() {
        return current().toStringHeaders();
    }

    @Override
    public String toString() {
        return current().toString();
    }
}
