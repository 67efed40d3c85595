/*
 * Holds the user id a request runs for, the user's glob permissions and role names, and an
 * optional realm. Equality and hashing cover all four fields.
 */
package com.ixsadex.apollo.security;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The user a request runs for, with the permissions and roles granted to it
 */
public class Subject {

    /**
     * The subject of requests that carry no authorization information
     */
    public static final Subject DEFAULT = new Subject("default", Collections.emptyList());

    private final String userId;
    private final List<GlobPermission> permissions;
    private final List<String> roles;
    private final SubjectRealm realm;

    public Subject(String userId, List<GlobPermission> permissions) {
        // Leaves the roles empty and the realm null. DEFAULT is built this way.
        this(userId, permissions, Collections.emptyList(), null);
    }

    public Subject(String userId, List<GlobPermission> permissions, List<String> roles, SubjectRealm realm) {
        this.userId = userId;
        // Null lists become empty lists, so the getters never return null lists. Non-null lists
        // are stored as passed, not copied.
        this.permissions = permissions == null ? Collections.emptyList() : permissions;
        this.roles = roles == null ? Collections.emptyList() : roles;
        this.realm = realm;
    }

    public String getUserId() {
        return userId;
    }

    public List<GlobPermission> getPermissions() {
        return permissions;
    }

    public List<String> getRoles() {
        return roles;
    }

    public SubjectRealm getRealm() {
        return realm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Subject)) return false;
        Subject subject = (Subject) o;
        // List equality depends on order, so the same roles in a different order make two subjects
        // unequal.
        return Objects.equals(userId, subject.userId) && Objects.equals(permissions, subject.permissions) &&
            Objects.equals(roles, subject.roles) && Objects.equals(realm, subject.realm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, permissions, roles, realm);
    }

    @Override
    public String toString() {
        // Permissions are left out of this text.
        return "Subject{userId=" + userId + ", roles=" + roles + ", realm=" + realm + '}';
    }
}
