/*
 * Runtime-retained annotation on stage classes; its type string is the key under which
 * AbstractStageFactory registers the stage and later finds it.
 */
package com.ixsadex.apollo.pipeline;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoDiscover {
  String type();
  
  /**
   * @deprecated use {@link GuiceAssistedStageFactory} and {@code assisted} Guice bindings instead.
   */
  @Deprecated
  Class<? extends StageAssistFactory> factory() default StageAssistFactory.class;
}
