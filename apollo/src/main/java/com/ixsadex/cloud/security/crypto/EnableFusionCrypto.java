/*
 * Annotation for a configuration class that imports CryptoConfiguration, registering its
 * conditional key store, key ring and string codec beans.
 */
package com.ixsadex.cloud.security.crypto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(CryptoConfiguration.class)
public @interface EnableFusionCrypto {
}
