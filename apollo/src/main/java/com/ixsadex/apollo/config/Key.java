/*
 * Runtime annotation on methods, parameters or fields; ConfigurationDeserializer reads its
 * non-empty value as an absolute configuration key for that property.
 */
package com.ixsadex.apollo.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate {@link com.ixsadex.apollo.config.ConfigurationObject}s
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface Key {
  String value();
}
