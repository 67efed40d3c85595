package com.ixsadex.apollo.pipeline.schema;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Replaces the values of secret strings with a marker, so that they are not shown; on update the
 * marker is replaced with the stored secret again.
 */
public class RedactingSchemaVisitor extends SchemaProcessor.Visitor {

  public static final String REDACTED = "xXx-Redacted-xXx";

  @Override
  public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
    if (isSecret(value, anyType)) {
      ReflectionUtils.setValueForProperty(object, property, name, REDACTED);
    }
  }

  @Override
  public void visitMapProperty(Map<String, Object> map, String key, @Nullable Object value, AnyType anyType) {
    if (isSecret(value, anyType)) {
      map.put(key, REDACTED);
    }
  }

  private static boolean isSecret(Object value, AnyType anyType) {
    return value != null && anyType instanceof StringType && ((StringType) anyType).isEncrypted();
  }
}
