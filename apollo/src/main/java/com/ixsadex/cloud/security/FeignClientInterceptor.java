/*
 * Copies the caller's credentials onto outgoing Feign requests. When the current authentication is
 * a JWT token, its raw value is sent as a Bearer Authorization header. A Fusion token that also
 * carries an app token forwards it in the header that AppPermissionFilter reads. Any other
 * authentication leaves the request without credentials.
 */
package com.ixsadex.cloud.security;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

@Deprecated
public class FeignClientInterceptor implements RequestInterceptor {
    private static Logger log = LoggerFactory.getLogger(FeignClientInterceptor.class);

    private static final String AUTHORIZATION_HEADER = "Authorization";

    @Override
    public void apply(RequestTemplate template) {
        // With the default thread-local holder, this sees a user only when the Feign call runs on
        // the thread that handles the incoming request.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken) {
            log.trace("Authentication is an instance of JwtAuthenticationToken, applying JWT to feign request template");
            Jwt jwt = ((JwtAuthenticationToken) authentication).getToken();
            template.header(AUTHORIZATION_HEADER, String.format("Bearer %s", jwt.getTokenValue()));

            if (authentication instanceof FusionAuthenticationToken) {
                if (((FusionAuthenticationToken) authentication).getAppToken() != null) {
                    template.header(AppPermissionFilter.APP_PERMISSION_TOKEN_HEADER, ((FusionAuthenticationToken) authentication).getAppToken());
                }
            }
        } else {
            log.debug("There is no valid authentication token set in the context. Request will be anonymous");
        }
    }
}
