package com.ixsadex.apollo.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of multi-valued properties (key to list of values), with typed access to the values.
 */
public interface Context extends Map<String, List<Object>> {

  /** Replaces the values of the key by the one value */
  default void putSingle(String key, Object value) {
    List<Object> values = new ArrayList<>(1);
    values.add(value);
    put(key, values);
  }

  /** Adds a value to the values of the key */
  default void add(String key, Object value) {
    computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /** The values of the key as the given type, or null if the key is absent */
  default <T> List<T> get(String key, Class<T> clazz) {
    List<Object> values = get(key);
    if (values == null) {
      return null;
    }
    List<T> result = new ArrayList<>(values.size());
    for (Object value : values) {
      result.add(as(value, clazz));
    }
    return result;
  }

  /** The first value of the key as the given type, or null */
  default <T> T getFirst(String key, Class<T> clazz) {
    List<Object> values = get(key);
    return values == null || values.isEmpty() ? null : as(values.get(0), clazz);
  }

  default <T> T getFirstOrDefault(String key, T defaultValue, Class<T> clazz) {
    T value = getFirst(key, clazz);
    return value == null ? defaultValue : value;
  }

  /** Every value as its own key/value entry */
  default Set<Map.Entry<String, Object>> flatEntrySet() {
    Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
    for (Map.Entry<String, List<Object>> entry : entrySet()) {
      for (Object value : entry.getValue()) {
        entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
      }
    }
    return entries;
  }

  /** The value as the type; strings and numbers are converted to strings and other number types */
  static <T> T as(Object value, Class<T> clazz) {
    if (value == null || clazz.isInstance(value)) {
      return clazz.cast(value);
    }
    if (clazz == String.class) {
      return clazz.cast(String.valueOf(value));
    }
    String s = value.toString();
    if (clazz == Integer.class) {
      return clazz.cast(value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s));
    } else if (clazz == Long.class) {
      return clazz.cast(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s));
    } else if (clazz == Double.class) {
      return clazz.cast(value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s));
    } else if (clazz == Boolean.class) {
      return clazz.cast(Boolean.valueOf(s));
    }
    return clazz.cast(value);
  }
}
