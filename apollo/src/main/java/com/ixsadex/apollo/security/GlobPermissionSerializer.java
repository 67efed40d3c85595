package com.ixsadex.apollo.security;

import java.util.stream.Collectors;

/**
 * Writes a permission as a line {@code METHOD,METHOD:path} followed by {@code #name=value,value&name=value}
 * when it has params; read back by {@link GlobPermissionDeserializer}.
 */
public class GlobPermissionSerializer {

    public static String writeToString(GlobPermission permission) {
        StringBuilder sb = new StringBuilder();
        sb.append(permission.getMethods().stream().map(Enum::name).collect(Collectors.joining(",")));
        sb.append(':').append(permission.getPath());
        if (!permission.getParams().isEmpty()) {
            sb.append('#');
            sb.append(permission.getParams().entrySet().stream()
                .map(e -> e.getKey() + "=" + String.join(",", e.getValue()))
                .collect(Collectors.joining("&")));
        }
        return sb.toString();
    }
}
