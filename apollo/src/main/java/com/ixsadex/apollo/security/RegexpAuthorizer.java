/*
 * Checks a request by normalizing its path and compiling each permission's glob into a regular
 * expression that must match the whole path. Permissions are tried in order, and the first one
 * that has the request's method and a matching path grants access. Null entries, such as
 * GlobPermissionZipper yields for unreadable lines, are skipped. A pattern is compiled anew on
 * each check.
 */
package com.ixsadex.apollo.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Grants a request when one of the permissions has its method and a path glob that matches the request path.
 * Each glob is turned into a regular expression over the path segments.
 */
public class RegexpAuthorizer implements Authorizer {

    @Override
    public boolean isAuthorized(Collection<GlobPermission> permissions, HttpAccessRequest request) {
        // Without permissions or without a path, access is always denied.
        if (permissions == null || request.getPath() == null) {
            return false;
        }
        String path = normalize(request.getPath());
        for (GlobPermission permission : permissions) {
            if (permission != null && permission.getMethods().contains(request.getMethod())
                && permission.getPath() != null && toPattern(permission).matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path as '/'-led segments, without empty segments and with "." and ".." resolved (the root path is "")
     */
    private static String normalize(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : Arrays.asList(path.split("/"))) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) {
                if (!segments.isEmpty()) segments.remove(segments.size() - 1);
            } else {
                segments.add(s);
            }
        }
        // Example: "/a//./b/../c/" gives "/a/c". A ".." above the root is dropped, so "/../x"
        // gives "/x".
        return segments.stream().map(s -> "/" + s).collect(Collectors.joining());
    }

    static Pattern toPattern(GlobPermission permission) {
        StringBuilder regex = new StringBuilder();
        for (String segment : permission.getPath().split("/")) {
            // Leading, doubled and trailing slashes in the glob are ignored.
            if (segment.isEmpty()) continue;
            if (segment.equals("**")) {
                regex.append("(/[^/]+)*");
            } else if (segment.startsWith("{") && segment.endsWith("}")) {
                List<String> values = permission.getParams()
                    .getOrDefault(segment.substring(1, segment.length() - 1), Collections.emptyList());
                // Values are quoted and alternated: {id} with id=[1, 2] becomes "/(\Q1\E|\Q2\E)".
                // With no values, any single segment fits.
                regex.append('/').append(values.isEmpty() ? "[^/]+"
                    : values.stream().map(Pattern::quote).collect(Collectors.joining("|", "(", ")")));
            } else {
                regex.append('/');
                // A '*' inside a segment matches any characters except '/'. "log*.txt" becomes
                // "/\Qlog\E[^/]*\Q.txt\E", and a lone "*" becomes "/[^/]*". The -1 limit keeps
                // trailing empty parts, so a final '*' is not lost.
                String[] parts = segment.split("\\*", -1);
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) regex.append("[^/]*");
                    if (!parts[i].isEmpty()) regex.append(Pattern.quote(parts[i]));
                }
            }
        }
        // A glob of "/" yields an empty pattern, which matches only the root, normalized to "".
        return Pattern.compile(regex.toString());
    }
}
