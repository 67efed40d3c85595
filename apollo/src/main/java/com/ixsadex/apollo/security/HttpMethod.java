package com.ixsadex.apollo.security;

/**
 * The HTTP methods a {@link GlobPermission} can grant
 */
public enum HttpMethod {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, PATCH
}
