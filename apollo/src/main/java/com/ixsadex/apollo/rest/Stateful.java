package com.ixsadex.apollo.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose work is held by one service instance (a job): calls are dispatched to the instance
 * that holds the job, or to every instance when {@link #collectAll()} is set.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Stateful {

  /**
   * The path param naming the job; may be left empty when the method has a single path param
   */
  String param() default "";

  /**
   * The job type; the service name when empty
   */
  String type() default "";

  /**
   * Call every instance of the service and combine their results
   */
  boolean collectAll() default false;

  /**
   * Send every call of the service to the one instance registered for it
   */
  boolean redirectAll() default false;
}
