package com.ixsadex.apollo.pipeline;

import com.google.inject.TypeLiteral;

import java.util.Map;

/**
 * Stages that deal with external requests will need ways of passing along the Properties associated
 * with the message off to the side. The Context conveniently provides a way of doing this, though
 * we expect usage of this will be minimal as we ramp up on the more durable deployments. We should
 * expect re-factoring (and therefore renaming) of this interface as we eventually allow for
 * strongly typed messages as we get farther along.
 */
@Deprecated
public interface DeprecatedContext {

  @Deprecated
  Map<String, Object> getProperties();

  @Deprecated
  Object removeProperty(String name);

  @Deprecated
  <T> T removeProperty(String name, T defaultValue);

  @Deprecated
  boolean hasProperty(String propertyName);

  @Deprecated
  Object getProperty(String name);

  @Deprecated
  <T> T getProperty(String name, T defaultValue);

  @Deprecated
  <T> T getProperty(String name, Class<T> expectedClass);

  @Deprecated
  <T> T getProperty(String name, TypeLiteral<T> expectedType);

  @Deprecated
  <T> T getProperty(String name, T defaultValue, Class<T> expectedClass);

  @Deprecated
  <T> T getProperty(String name, T defaultValue, TypeLiteral<T> expectedType);

  /**
   * Set a value for the given property name.
   *
   * @param name  name of property
   * @param value the value to set under {@code name}
   */
  @Deprecated
  void setProperty(String name, Object value);

  /**
   * Overwrite this Context's properties with the given properties. This is okay because
   * each thread, starting at the time a Message enters the Topology, will have it's own
   * Context.
   *
   * @param properties a map of properties
   */
  @Deprecated
  void setProperties(Map<String, Object> properties);
}
