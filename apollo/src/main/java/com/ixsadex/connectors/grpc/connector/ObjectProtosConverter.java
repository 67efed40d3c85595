/*
 * Converts maps to ObjectProtos messages and back, recursing through nested maps and lists. Any
 * Map becomes an ObjectValue with its keys turned into strings, iterables and object arrays become
 * a ListValue, and other types fall back to their toString. Reading back gives LinkedHashMap,
 * ArrayList, String, Long, Double or Boolean, so an Integer or Float sent out comes back as a Long
 * or a Double.
 */
package com.ixsadex.connectors.grpc.connector;

import com.ixsadex.fusion.proto.object.ObjectProtos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between plain Java values (maps, lists, strings, numbers, booleans) and ObjectProtos
 * values. Integral numbers travel as longs, other numbers as doubles, and null as a value with no
 * kind set.
 */
public class ObjectProtosConverter {

  private ObjectProtosConverter() {}

  public static Map<String, Object> convert(ObjectProtos.ObjectValue objectValue) {
    Map<String, Object> map = new LinkedHashMap<>();
    // The map keeps the order in which the proto map iterates its fields.
    objectValue.getFieldsMap().forEach((k, v) -> map.put(k, fromValue(v)));
    return map;
  }

  static Object fromValue(ObjectProtos.Value value) {
    switch (value.getKindCase()) {
      case STRING_VALUE:
        return value.getStringValue();
      case LONG_VALUE:
        return value.getLongValue();
      case DOUBLE_VALUE:
        return value.getDoubleValue();
      case BOOL_VALUE:
        return value.getBoolValue();
      case OBJECT_VALUE:
        return convert(value.getObjectValue());
      case LIST_VALUE:
        List<Object> list = new ArrayList<>();
        value.getListValue().getValuesList().forEach(v -> list.add(fromValue(v)));
        return list;
      // A value with no kind set, which toValue produces for null, reads back as null.
      default:
        return null;
    }
  }

  public static ObjectProtos.Value toValue(Object value) {
    ObjectProtos.Value.Builder builder = ObjectProtos.Value.newBuilder();
    if (value == null) {
      return builder.build();
    } else if (value instanceof Boolean) {
      builder.setBoolValue((Boolean) value);
    } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
      builder.setLongValue(((Number) value).longValue());
    } else if (value instanceof Number) {
      builder.setDoubleValue(((Number) value).doubleValue());
    } else if (value instanceof Map) {
      ObjectProtos.ObjectValue.Builder object = ObjectProtos.ObjectValue.newBuilder();
      ((Map<?, ?>) value).forEach((k, v) -> object.putFields(String.valueOf(k), toValue(v)));
      builder.setObjectValue(object);
    } else if (value instanceof Iterable || value instanceof Object[]) {
      Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : Arrays.asList((Object[]) value);
      ObjectProtos.ListValue.Builder list = ObjectProtos.ListValue.newBuilder();
      items.forEach(v -> list.addValues(toValue(v)));
      builder.setListValue(list);
    } else {
      // An enum, for example, is sent as its toString text and reads back as a String.
      builder.setStringValue(value.toString());
    }
    return builder.build();
  }
}
