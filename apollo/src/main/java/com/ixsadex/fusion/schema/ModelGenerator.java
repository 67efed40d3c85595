/*
 * generate wraps a map in a JDK dynamic proxy of the model interface, whose single handler routes
 * every call. Object methods use the map for equality, hash and text, _data returns the map, and
 * default methods run their own bodies. Every other method is passed through convert with the map
 * entry under its name. convert finds the raw return class, fills a missing value from
 * annotations, then turns maps into nested proxies, numbers and strings into the target scalar,
 * names into enum constants and collections into lists, item by item. Conversion runs on every
 * call, and nothing is cached.
 */
package com.ixsadex.fusion.schema;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Makes instances of {@link Model} interfaces over plain data: each method returns the property of
 * its name, converted to its return type (nested models from nested maps), or the default of its
 * NumberSchema or BooleanSchema annotation when the data has none.
 */
public class ModelGenerator {

  private ModelGenerator() {
  }

  public static String randomId() {
    return UUID.randomUUID().toString();
  }

  @SuppressWarnings("unchecked")
  public static <T extends Model> T generate(Class<T> modelClass, Map<String, Object> data) {
    // Null data becomes an empty map, so every getter returns its default.
    Map<String, Object> values = data == null ? Collections.emptyMap() : data;
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals":
            // Compares only the data maps, so two models of different interfaces over equal maps
            // are equal.
            return args[0] instanceof Model && values.equals(((Model) args[0])._data());
          case "hashCode":
            return values.hashCode();
          default:
            // A proxy dispatches only equals, hashCode and toString from Object, so only toString
            // gets here, giving for example Settings{port=80}.
            return modelClass.getSimpleName() + values;
        }
      } else if (method.getName().equals("_data")) {
        return values;
      } else if (method.isDefault()) {
        return InvocationHandler.invokeDefault(proxy, method, args);
      }
      // Arguments are ignored; the property is looked up by the method name alone.
      return convert(values.get(method.getName()), method.getGenericReturnType(), method);
    };
    return (T) Proxy.newProxyInstance(modelClass.getClassLoader(), new Class<?>[]{modelClass}, handler);
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value, Type type, Method method) {
    // List<String> yields List, and a type that is neither a class nor a parameterized type falls
    // back to Object.
    Class<?> clazz = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                     : type instanceof Class ? (Class<?>) type : Object.class;
    // method is null for list items and for the primitive-zero fallback, so the annotation
    // defaults apply only to top-level getters.
    if (value == null && method != null) {
      SchemaAnnotations.NumberSchema number = method.getAnnotation(SchemaAnnotations.NumberSchema.class);
      SchemaAnnotations.BooleanSchema bool = method.getAnnotation(SchemaAnnotations.BooleanSchema.class);
      // NumberSchema wins when both are present; its default is a double that the branches below
      // narrow, so a default of 30 on an int getter returns 30.
      value = number != null ? (Object) number.defaultValue() : bool != null ? (Object) bool.defaultValue() : null;
    }
    // A missing nested model gives a proxy over an empty map, not null.
    if (Model.class.isAssignableFrom(clazz) && (value == null || value instanceof Map)) {
      return generate((Class<? extends Model>) clazz, (Map<String, Object>) value);
    }
    if (value == null) {
      // Primitive returns cannot be null, so boolean gets false and other primitives convert 0,
      // for example 0.0 for double; wrappers and other types get null.
      return clazz == boolean.class ? Boolean.FALSE : clazz.isPrimitive() ? convert(0, clazz, null) : null;
    }
    if (clazz == int.class || clazz == Integer.class) {
      // Numbers are narrowed, so 3.9 becomes 3, and strings are parsed, so "42" becomes 42; an
      // unparsable string throws NumberFormatException.
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    } else if (clazz == long.class || clazz == Long.class) {
      return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    } else if (clazz == double.class || clazz == Double.class) {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
    } else if (clazz == float.class || clazz == Float.class) {
      return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
    } else if (clazz == boolean.class || clazz == Boolean.class) {
      // Boolean.valueOf is true only for "true" in any case; any other text gives false.
      return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
    } else if (clazz == String.class) {
      return value.toString();
    } else if (clazz.isEnum()) {
      // The text must match a constant name exactly, or Enum.valueOf throws
      // IllegalArgumentException.
      return Enum.valueOf(clazz.asSubclass(Enum.class), value.toString());
    } else if (List.class.isAssignableFrom(clazz) && value instanceof Collection && type instanceof ParameterizedType) {
      List<Object> items = new ArrayList<>();
      for (Object item : (Collection<?>) value) {
        items.add(convert(item, ((ParameterizedType) type).getActualTypeArguments()[0], null));
      }
      return items;
    }
    // Any other type, such as a Map getter, gets the stored value unchanged.
    return value;
  }
}
