/*
 * Declares the beans that link a service to the gateway. They are a remote permission cache that
 * reads roles from a configured URI, service account JWT support built on the restTemplate bean
 * and the JWT decoder, and a Feign interceptor that uses that support. The first two are skipped
 * when the application defines its own bean of that type.
 */
package com.ixsadex.cloud.security;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.web.client.RestTemplate;

@Configuration
public class GatewayIntegrationConfiguration {

    @Value("${security.api.resource.roles.uri:http://proxy/api/roles}")
    private String uri;

    @Bean
    @ConditionalOnMissingBean(PermissionCache.class)
    public RemotePermissionCache permissionProvider(@Qualifier("restTemplate") RestTemplate restTemplate,
                                          ServiceAccountJwtSupport serviceAccountJwtSupport) throws URISyntaxException {
        // A malformed roles URI property throws URISyntaxException here and fails bean creation.
        return new RemotePermissionCache(new URI(uri),
                serviceAccountJwtSupport,
                restTemplate);
    }

    @Bean
    @ConditionalOnMissingBean(ServiceAccountJwtSupport.class)
    public ServiceAccountJwtSupport serviceAccountJwtSupport(@Qualifier("restTemplate") RestTemplate restTemplate,
                                                             JwtDecoder jwtDecoder) {
        return new ServiceAccountJwtSupport(restTemplate, jwtDecoder);
    }

    /**
     * Unlike the other two, this bean has no missing-bean condition and is always registered.
     */
    @Bean
    public ServiceAccountInterceptor feignJWTClientInterceptor(
            ServiceAccountJwtSupport serviceAccountJwtSupport
    ) {
        return new ServiceAccountInterceptor(serviceAccountJwtSupport);
    }

}
