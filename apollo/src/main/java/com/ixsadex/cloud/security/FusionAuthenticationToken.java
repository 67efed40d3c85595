/*
 * Extends Spring's JWT authentication with a user id, a realm and an optional app token.
 * createFrom and wrap both read the userId and realm claims from an existing JWT token: createFrom
 * sets new authorities and an app token, while wrap keeps the original authorities. clone swaps
 * the authorities and keeps everything else. getAllPermissions gathers the glob permissions held
 * by JWTRole authorities.
 */
package com.ixsadex.cloud.security;

import com.ixsadex.apollo.security.GlobPermission;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * A class representing a Fusion User
 * <p>
 * This token carries JWT and permission information of a Fusion User
 */
public class FusionAuthenticationToken extends JwtAuthenticationToken implements NamedAuthentication {

    public static final String USER_ID_CLAIM = "userId";
    public static final String REALM_CLAIM = "realm";
    private final String realmName;
    private final String appToken;
    private final String userId;

    public FusionAuthenticationToken(Jwt jwt, String realmName) {
        super(jwt);
        this.realmName = realmName;
        this.userId = null;
        this.appToken = null;
    }

    public FusionAuthenticationToken(Jwt jwt, String userId, String realmName, Collection<? extends GrantedAuthority> authorities) {
        super(jwt, authorities);
        this.userId = userId;
        this.realmName = realmName;
        this.appToken = null;
    }

    public FusionAuthenticationToken(Jwt jwt, String userId, String realmName, Collection<? extends GrantedAuthority> authorities, String appToken) {
        super(jwt, authorities);
        this.userId = userId;
        this.realmName = realmName;
        this.appToken = appToken;
    }

    /**
     * @return the user's Fusion realm
     */
    @Override
    public String getRealmName() {
        return realmName;
    }

    /**
     * @return the id of the current user
     */
    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public FusionAuthenticationToken clone(Collection<GrantedAuthority> newList) {
        // Keeps the JWT, user id, realm and app token; only the authorities change.
        return new FusionAuthenticationToken(getToken(), userId, realmName, newList, appToken);
    }

    public static FusionAuthenticationToken createFrom(JwtAuthenticationToken original, Collection<GrantedAuthority> newList, String appToken) {
        return new FusionAuthenticationToken(
                original.getToken(),
                original.getToken().getClaimAsString(USER_ID_CLAIM),
                original.getToken().getClaimAsString(REALM_CLAIM),
                newList,
                appToken
        );
    }

    /**
     * No app token is carried, so FeignClientInterceptor forwards only the bearer JWT for a
     * wrapped token.
     */
    public static FusionAuthenticationToken wrap(JwtAuthenticationToken original) {
        return new FusionAuthenticationToken(
                original.getToken(),
                original.getToken().getClaimAsString(USER_ID_CLAIM),
                original.getToken().getClaimAsString(REALM_CLAIM),
                original.getAuthorities());
    }

    /**
     * Authorities that are not JWTRole are skipped, and permissions that several roles share are
     * collected once, according to the set's equality check.
     */
    public Set<GlobPermission> getAllPermissions() {
        return getAuthorities().stream()
                .filter(ga -> ga instanceof JWTRole)
                .map(ga -> ((JWTRole)ga).permissions)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public String getAppToken() {
        return appToken;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code come from the parent, so the user id, realm and app token play no
        // part in them.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Example: user u1 named alice in realm native prints as u1 [alice, native].
        return String.format("%s [%s, %s]", userId, getName(), realmName);
    }
}
