package com.ixsadex.apollo.security;

import java.util.Collection;

/**
 * Decides whether a set of permissions grants an access request
 */
public interface Authorizer {

    Authorizer DENY_ALL = (permissions, request) -> false;

    boolean isAuthorized(Collection<GlobPermission> permissions, HttpAccessRequest request);
}
