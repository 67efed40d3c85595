/*
 * Meta-annotation that activates a bean or configuration only when pulsar.enabled is explicitly
 * "false"; a missing property does not match.
 */
package com.ixsadex.pulsar.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@ConditionalOnProperty(value = "pulsar.enabled", havingValue = "false", matchIfMissing = false)
public @interface ConditionalOnPulsarDisabled {
}
