package com.ixsadex.cloud.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nimbusds.jose.jwk.RSAKey;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoderJwkSupport;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.web.client.RestTemplate;

/**
 * This Configuration adds necessary beans for applying JWT parsing
 * Fusion JWT Tokens contain a list user permissions that could then
 * be converted to Spring Security GrantedAuthorities by
 * the JWTAuthzConverter bean.
 */
@Configuration
public class FusionJWTConfiguration {

    @Value("${security.oauth2.resource.jwt.key-uri:http://proxy/oauth2/jwk}")
    private String jwkSetUri;

    @Bean
    @ConditionalOnMissingBean(JwtAuthenticationConverter.class)
    public JWTAuthzConverter gatewayAuthnConverter(PermissionCache permissionCacheProvider, ObjectMapper objectMapper) {
        return new JWTAuthzConverter(permissionCacheProvider, objectMapper);
    }

    /**
     * Decodes tokens in JWT format using the configured JWK set.
     * Decoded tokens are cached until they expire to avoid decoding them again.
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(RSAKey.class)
    public JwtDecoder gatewayJwtDecoder(RestTemplate restTemplate) {
        NimbusJwtDecoderJwkSupport decoder = new NimbusJwtDecoderJwkSupport(jwkSetUri);

        // we need to make sure that we use factory that can handles service discover lookups
        decoder.setRestOperations(restTemplate);

        Cache<String, Jwt> appPermissionsCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterAccess(2, TimeUnit.MINUTES)
                .build();

        return token -> {
            Jwt value = appPermissionsCache.getIfPresent(token);
            if (value != null) {
                if (value.getExpiresAt().isAfter(Instant.now())) {
                    return value;
                } else {
                    appPermissionsCache.invalidate(token);
                }
            }

            value = decoder.decode(token);
            appPermissionsCache.put(value.getTokenValue(), value);

            return value;
        };
    }

    @LoadBalanced
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
