/*
 * Holds one permission: the methods it grants, a path glob, and named value lists for '{name}'
 * segments. It is read and written as JSON through the annotated constructor and getters, and as a
 * text line through GlobPermissionSerializer, which toString uses. The Builder gathers methods and
 * param values one at a time and then creates the permission. Matching the glob against request
 * paths is left to an Authorizer such as RegexpAuthorizer.
 */
package com.ixsadex.apollo.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Grants a set of HTTP methods on the paths that match a glob. In the path, '*' stands for one path segment,
 * '**' for any number of segments and '{name}' for one segment whose value is one of the values of the param 'name'
 * (any value when the param has none).
 */
public class GlobPermission {
    private final Set<HttpMethod> methods;
    private final String path;
    private final Map<String, List<String>> params;

    public GlobPermission(Set<HttpMethod> methods, String path) {
        this(methods, path, Collections.emptyMap());
    }

    @JsonCreator
    public GlobPermission(@JsonProperty("methods") Set<HttpMethod> methods,
                          @JsonProperty("path") String path,
                          @JsonProperty("params") Map<String, List<String>> params) {
        // Null methods become an empty set, so a permission read from JSON without methods grants
        // nothing. A non-null set is stored as passed.
        this.methods = methods == null ? Collections.emptySet() : methods;
        this.path = path;
        // Null params become an empty map; RegexpAuthorizer then lets every '{name}' segment match
        // any value.
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("methods")
    public Set<HttpMethod> getMethods() {
        return methods;
    }

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("params")
    public Map<String, List<String>> getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GlobPermission)) return false;
        GlobPermission that = (GlobPermission) o;
        // Sets and maps compare by content, so an EnumSet and a set read from JSON with the same
        // methods are equal; param value lists must also match in order.
        return methods.equals(that.methods) && Objects.equals(path, that.path) && params.equals(that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methods, path, params);
    }

    @Override
    public String toString() {
        return GlobPermissionSerializer.writeToString(this);
    }

    public static class Builder {
        /**
         * EnumSet keeps methods in declaration order, which is the order the serializer writes
         * them for built permissions.
         */
        private final Set<HttpMethod> methods = EnumSet.noneOf(HttpMethod.class);
        private final Map<String, List<String>> params = new LinkedHashMap<>();
        private String path;

        public Builder addMethod(HttpMethod method) {
            methods.add(method);
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder addParam(String name, String value) {
            // Repeated names append: addParam("id", "1").addParam("id", "2") gives id=[1, 2].
            params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            return this;
        }

        public GlobPermission build() {
            // Copies the method set and the name map. A builder with no methods still builds,
            // because copyOf accepts an empty set when it is an EnumSet.
            return new GlobPermission(EnumSet.copyOf(methods), path, new LinkedHashMap<>(params));
        }
    }
}
