/*
 * Gets and sets one schema property of an object through the AccessibleProperty recorded by
 * SchemaGenerator; a Map is handled by key instead, and the accessor is ignored. Writes reach a
 * field, the backing field of a getter, or a setter found by name, with numbers converted to the
 * target type first.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads and writes schema properties of objects, or the entries of maps.
 */
public class ReflectionUtils {

  private ReflectionUtils() {
  }

  public static Object getValueForProperty(Object object, AccessibleProperty property, String name) {
    if (object instanceof Map) {
      return ((Map<?, ?>) object).get(name);
    }
    AccessibleObject accessibleObject = property.getAccessibleObject();
    try {
      accessibleObject.setAccessible(true);
      if (accessibleObject instanceof Field) {
        return ((Field) accessibleObject).get(object);
      }
      // A getter paired with a backing field is read through the getter itself.
      Method getter = accessibleObject instanceof AccessibleObjectProxy
                      ? ((AccessibleObjectProxy) accessibleObject).getMethod() : (Method) accessibleObject;
      return getter.invoke(object);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot read property '" + name + "' of " + object.getClass().getName(), e);
    }
  }

  /**
   * Numbers are converted to the type of the field. A property with only a getter and no setter is
   * read-only and keeps its value.
   */
  @SuppressWarnings("unchecked")
  public static void setValueForProperty(Object object, AccessibleProperty property, String name, Object value) {
    if (object instanceof Map) {
      ((Map<String, Object>) object).put(name, value);
      return;
    }
    AccessibleObject accessibleObject = property.getAccessibleObject();
    try {
      if (accessibleObject instanceof Field || accessibleObject instanceof AccessibleObjectProxy) {
        // A getter with a backing field is written by setting that field directly.
        Field field = accessibleObject instanceof Field ? (Field) accessibleObject : ((AccessibleObjectProxy) accessibleObject).getDelegate();
        field.setAccessible(true);
        field.set(object, convert(value, field.getType()));
      } else {
        // A bare getter has no field to write; without a matching setter the call does nothing.
        Method setter = findSetter(object.getClass(), (Method) accessibleObject);
        if (setter != null) {
          setter.setAccessible(true);
          setter.invoke(object, convert(value, setter.getParameterTypes()[0]));
        }
      }
    } catch (ReflectiveOperationException e) {
      // Reflective failures, including an exception thrown by the setter, surface as
      // IllegalStateException.
      throw new IllegalStateException("Cannot set property '" + name + "' of " + object.getClass().getName(), e);
    }
  }

  private static Method findSetter(Class<?> clazz, Method getter) {
    // getApiKey gives ApiKey and isActive gives Active; the first one-argument setApiKey or
    // setActive found from the class upward is used, whatever its parameter type.
    String base = getter.getName().replaceFirst("^(get|is)", "");
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals("set" + base) && method.getParameterCount() == 1) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Only Numbers change: an Integer 5 bound for a long becomes 5L, and a Double 2.7 bound for an
   * int becomes 2 because intValue truncates; other values and target types pass through.
   */
  private static Object convert(Object value, Class<?> type) {
    if (!(value instanceof Number)) {
      return value;
    }
    Number number = (Number) value;
    if (type == int.class || type == Integer.class) {
      return number.intValue();
    } else if (type == long.class || type == Long.class) {
      return number.longValue();
    } else if (type == short.class || type == Short.class) {
      return number.shortValue();
    } else if (type == byte.class || type == Byte.class) {
      return number.byteValue();
    } else if (type == float.class || type == Float.class) {
      return number.floatValue();
    } else if (type == double.class || type == Double.class) {
      return number.doubleValue();
    }
    return value;
  }
}
