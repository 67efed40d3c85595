package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A property declared by an annotated getter whose value is stored in a field: it is read through
 * the getter and written to the field (the delegate).
 */
public class AccessibleObjectProxy extends AccessibleObject {
  private final Method method;
  private final Field delegate;

  @SuppressWarnings("deprecation")
  public AccessibleObjectProxy(Method method, Field delegate) {
    this.method = method;
    this.delegate = delegate;
  }

  public Method getMethod() {
    return method;
  }

  public Field getDelegate() {
    return delegate;
  }

  @Override
  public void setAccessible(boolean flag) {
    method.setAccessible(flag);
    delegate.setAccessible(flag);
  }

  @Override
  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    return method.getAnnotation(annotationClass);
  }

  @Override
  public Annotation[] getDeclaredAnnotations() {
    return method.getDeclaredAnnotations();
  }
}
