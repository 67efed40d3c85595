/*
 * Adds bearer credentials to outgoing Feign requests. When the security context holds a
 * JwtAuthenticationToken, that JWT is forwarded, plus the app permission token when a
 * FusionAuthenticationToken has one. Otherwise the service account JWT is used, but only if the
 * calling thread has set a marker through setServiceAccountInContext. The marker is thread-local,
 * so callers should pair it with clearServiceAccountInContext; otherwise later work on the same
 * pooled thread keeps sending service credentials.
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

/**
 * Intercept feign calls and set JWT header from the security context
 */
public class ServiceAccountInterceptor implements RequestInterceptor {
  private static Logger log = LoggerFactory.getLogger(ServiceAccountInterceptor.class);

  /**
   * Only whether a value is present matters; the stored string itself is never read here.
   */
  private static final ThreadLocal<String> serviceAccountInContext = new ThreadLocal<>();
  private static final String AUTHORIZATION_HEADER = "Authorization";

  ServiceAccountJwtSupport jwtSupport;

  public static void setServiceAccountInContext(String serviceAccount) {
    serviceAccountInContext.set(serviceAccount);
  }
  public static void clearServiceAccountInContext() {serviceAccountInContext.remove(); }

  public ServiceAccountInterceptor(ServiceAccountJwtSupport jwtSupport) {
    this.jwtSupport = jwtSupport;
  }

  @Override
  public void apply(RequestTemplate template) {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if(authentication instanceof JwtAuthenticationToken){
      if(log.isTraceEnabled()) {
        log.trace("Authentication is an instance of JwtAuthenticationToken, applying JWT to feign request to {}", template.url());
      }
      Jwt jwt =  ((JwtAuthenticationToken)authentication).getToken();
      setAuthHeader(template, jwt);
      // Both headers go out together, so the downstream service can merge the app permissions
      // again.
      if (authentication instanceof FusionAuthenticationToken && ((FusionAuthenticationToken) authentication).getAppToken() != null) {
        template.header("x-app-permission-token", ((FusionAuthenticationToken) authentication).getAppToken());
      }
    } else {
      Jwt jwt;
      // getJwt is called only when the marker is set; if it returns null, because no key is
      // configured or the fetch failed, the request goes out without credentials.
      if(serviceAccountInContext.get() != null && (jwt = jwtSupport.getJwt()) != null) {
        if (log.isTraceEnabled()) {
          log.trace("Using service credential in feign request to {}", template.url());
        }
        setAuthHeader(template, jwt);
      } else if(log.isDebugEnabled()){
        log.debug("There is no valid authentication token set in the context. Request to {} will be anonymous", template.url());
      }
    }
  }

  private void setAuthHeader(RequestTemplate template, Jwt jwt) {
    template.header(AUTHORIZATION_HEADER, String.format("Bearer %s", jwt.getTokenValue()));
  }
}
