/*
 * Upgrades a request's JWT authentication with app-scoped permissions before the rest of the
 * filter chain runs. When the current security context holds a JwtAuthenticationToken, the filter
 * passes that token and the raw app permission header value to a JWTAppPermissionConverter, which
 * is built once from the injected decoder and converter. Whatever the converter returns becomes
 * the new authentication. Any other authentication, or none, passes through untouched.
 */
package com.ixsadex.cloud.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;

public class AppPermissionFilter extends OncePerRequestFilter {
    /**
     * Header that carries the app permission token; FeignClientInterceptor reuses this name to
     * forward the token on downstream calls.
     */
    public static final String APP_PERMISSION_TOKEN_HEADER = "x-app-permission-token";

    private final JWTAppPermissionConverter appPermissionConverter;

    public AppPermissionFilter(JwtDecoder jwtDecoder, JwtAuthenticationConverter jwtAuthenticationConverter) {
        this.appPermissionConverter = new JWTAppPermissionConverter(jwtDecoder, jwtAuthenticationConverter);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Process app token if there is any
        SecurityContext context = SecurityContextHolder.getContext();
        if (context != null) {
            Authentication authentication = context.getAuthentication();
            if (authentication instanceof JwtAuthenticationToken) {
                JwtAuthenticationToken originalToken = (JwtAuthenticationToken) authentication;
                // The converter is called even when the header is absent, in which case getHeader
                // gives it null.
                context.setAuthentication(appPermissionConverter.processPermissionToken(originalToken, request.getHeader(APP_PERMISSION_TOKEN_HEADER)));
            }
        }

        filterChain.doFilter(request, response);
    }
}
