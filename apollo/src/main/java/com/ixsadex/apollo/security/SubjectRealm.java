/*
 * Holds the realm type, realm name and principal a subject was authenticated with, plus a map of
 * extra data. All four fields take part in equality and hashing.
 */
package com.ixsadex.apollo.security;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The security realm a subject was authenticated in
 */
public class SubjectRealm {
    private final String type;
    private final String name;
    private final String principal;
    private final Map<String, Object> data;

    public SubjectRealm(String type, String name, String principal) {
        // The extra data defaults to an empty map.
        this(type, name, principal, Collections.emptyMap());
    }

    public SubjectRealm(String type, String name, String principal, Map<String, Object> data) {
        this.type = type;
        this.name = name;
        this.principal = principal;
        // The data map has no getter. It is stored as passed, can be null from this constructor,
        // and counts only in equals and hashCode.
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubjectRealm)) return false;
        SubjectRealm that = (SubjectRealm) o;
        return Objects.equals(type, that.type) && Objects.equals(name, that.name) &&
            Objects.equals(principal, that.principal) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, principal, data);
    }

    @Override
    public String toString() {
        // The data map is left out of this text.
        return "SubjectRealm{type=" + type + ", name=" + name + ", principal=" + principal + '}';
    }
}
