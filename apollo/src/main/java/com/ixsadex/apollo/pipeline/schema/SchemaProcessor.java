package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Walks an object along the schema of its class, showing each property (and each list and map
 * nested in it) to a visitor, which may change the values. Nested objects are walked along the
 * schema of their own class.
 */
public class SchemaProcessor {

  /**
   * Sees the properties of a walk; each kind of property it does not override is passed by.
   */
  public static class Visitor {

    public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
    }

    public void visitArray(Collection<Object> values, ArrayType arrayType) {
    }

    public void visitMapProperty(Map<String, Object> map, String key, @Nullable Object value, AnyType anyType) {
    }
  }

  private final Visitor visitor;
  private final Map<Class<?>, ObjectType> schemas = new ConcurrentHashMap<>();

  public SchemaProcessor(Visitor visitor) {
    this.visitor = visitor;
  }

  public void process(@Nullable Object object) {
    if (object != null && !(object instanceof Map)) {
      process(object, schemas.computeIfAbsent(object.getClass(), SchemaGenerator::processObject));
    }
  }

  private void process(Object object, ObjectType schema) {
    for (Map.Entry<String, AnyType> entry : schema.getProperties().entrySet()) {
      AccessibleProperty property = entry.getValue().getAccessibleProperty();
      if (property == null) {
        continue;
      }
      String name = entry.getKey();
      visitor.visitProperty(object, name, ReflectionUtils.getValueForProperty(object, property, name), property, entry.getValue());
      // the visitor may have replaced the value
      visitValue(ReflectionUtils.getValueForProperty(object, property, name), entry.getValue());
    }
  }

  @SuppressWarnings("unchecked")
  private void visitValue(@Nullable Object value, AnyType schema) {
    if (value == null) {
      return;
    }
    if (schema instanceof ArrayType && value instanceof Collection) {
      ArrayType arrayType = (ArrayType) schema;
      visitor.visitArray((Collection<Object>) value, arrayType);
      for (Object item : (Collection<Object>) value) {
        visitValue(item, arrayType.getItems());
      }
    } else if (schema instanceof ObjectType && value instanceof Map) {
      Object valueSchema = ((ObjectType) schema).getAdditionalProperties();
      if (valueSchema instanceof AnyType) {
        Map<String, Object> map = (Map<String, Object>) value;
        for (String key : new ArrayList<>(map.keySet())) {
          visitor.visitMapProperty(map, key, map.get(key), (AnyType) valueSchema);
          visitValue(map.get(key), (AnyType) valueSchema);
        }
      }
    } else if (schema instanceof ObjectType) {
      process(value);
    }
  }
}
