/*
 * Parses the text form of permissions. readFromString cuts a block into lines and hands each
 * non-blank one to readFromStringLine. That method splits the line at the first ':' into a method
 * list and a rest, then splits the rest at the first '#' into the path glob and its params. Any
 * malformed line makes the whole block fail with an IOException.
 */
package com.ixsadex.apollo.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads permissions written by {@link GlobPermissionSerializer}. A method list of '*' grants every method.
 */
public class GlobPermissionDeserializer {

    /**
     * Reads permissions separated by ';' or line breaks
     */
    public static List<GlobPermission> readFromString(String value) throws IOException {
        List<GlobPermission> permissions = new ArrayList<>();
        // Runs of ';', CR and LF count as one separator, so "GET:/a;;\nPOST:/b" gives two
        // permissions.
        for (String line : value.split("[;\\r\\n]+")) {
            if (!line.trim().isEmpty()) {
                permissions.add(readFromStringLine(line));
            }
        }
        return permissions;
    }

    public static GlobPermission readFromStringLine(String line) throws IOException {
        line = line.trim();
        // The first colon ends the method list, so later colons stay in the path.
        int colon = line.indexOf(':');
        if (colon < 0) {
            throw new IOException("Permission '" + line + "' has no ':' between methods and path");
        }
        Set<HttpMethod> methods = EnumSet.noneOf(HttpMethod.class);
        for (String m : line.substring(0, colon).split(",")) {
            m = m.trim();
            // '*' adds every method, and other names are upper-cased first, so "get" reads as GET.
            // Empty names, as in "GET,,POST" or ":/a", are skipped; ":/a" therefore grants no
            // method.
            if (m.equals("*")) {
                methods.addAll(EnumSet.allOf(HttpMethod.class));
            } else if (!m.isEmpty()) {
                try {
                    methods.add(HttpMethod.valueOf(m.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown HTTP method '" + m + "' in permission '" + line + "'");
                }
            }
        }
        // Example: "GET,POST:/jobs/{id}#id=1,2" gives GET and POST, path "/jobs/{id}" and id=[1,
        // 2].
        String rest = line.substring(colon + 1);
        int hash = rest.indexOf('#');
        String path = hash < 0 ? rest : rest.substring(0, hash);
        // An empty path, as in "GET:" or "GET:#id=1", fails.
        if (path.isEmpty()) {
            throw new IOException("Permission '" + line + "' has no path");
        }
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (hash >= 0) {
            for (String param : rest.substring(hash + 1).split("&")) {
                int eq = param.indexOf('=');
                // A param needs a name before '='; "=1" and "id" both fail.
                if (eq <= 0) {
                    throw new IOException("Bad param '" + param + "' in permission '" + line + "'");
                }
                // A later param with the same name replaces the earlier one.
                params.put(param.substring(0, eq), new ArrayList<>(Arrays.asList(param.substring(eq + 1).split(","))));
            }
        }
        return new GlobPermission(methods, path, params);
    }
}
