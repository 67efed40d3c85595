/*
 * Pairs an HTTP method with a request path for an Authorizer; the path is kept as given, and
 * RegexpAuthorizer normalizes it before matching.
 */
package com.ixsadex.apollo.security;

import java.net.URI;

/**
 * A request for access to a REST path with an HTTP method
 */
public class HttpAccessRequest {
    private final HttpMethod method;
    private final String path;

    public HttpAccessRequest(HttpMethod method, String path) {
        this.method = method;
        this.path = path;
    }

    public HttpAccessRequest(HttpMethod method, URI uri) {
        // Takes only the decoded path of the URI, dropping query and fragment.
        this(method, uri.getPath());
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Prints in the same METHOD:path shape as a permission line, for example "GET:/jobs".
        return method + ":" + path;
    }
}
