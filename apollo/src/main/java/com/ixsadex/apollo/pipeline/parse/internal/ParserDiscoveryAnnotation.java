package com.ixsadex.apollo.pipeline.parse.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parser implementation; {@link #type()} is the type of the stage configs it parses with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserDiscoveryAnnotation {
  String type();
}
