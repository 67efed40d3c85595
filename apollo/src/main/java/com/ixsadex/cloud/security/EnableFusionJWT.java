package com.ixsadex.cloud.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * To use the code in this lib, you need to annotate your application's Spring Boot application class with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({
        GatewayIntegrationConfiguration.class,
        FusionJWTConfiguration.class,
        WebJWTConfigurerAdapter.class,
        BasicSecurityConfig.class
})
public @interface EnableFusionJWT {
}
