package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Type;

/**
 * A schema property of a Java class: its name and the field, getter or {@link AccessibleObjectProxy}
 * that holds its value.
 */
public class AccessibleProperty {
  private final String name;
  private final AccessibleObject accessibleObject;
  private final Type genericType;

  public AccessibleProperty(String name, AccessibleObject accessibleObject, Type genericType) {
    this.name = name;
    this.accessibleObject = accessibleObject;
    this.genericType = genericType;
  }

  public String getName() {
    return name;
  }

  public AccessibleObject getAccessibleObject() {
    return accessibleObject;
  }

  public Type getGenericType() {
    return genericType;
  }
}
