package com.ixsadex.apollo.common;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A JSON configuration object whose "type" property names its class.
 */
public interface JsonConfig {

  String getType();

  String getId();

  /** The type name of the class: its {@link JsonTypeName} */
  static String getType(Class<?> clazz) {
    JsonTypeName typeName = clazz.getAnnotation(JsonTypeName.class);
    if (typeName == null) {
      throw new IllegalArgumentException(clazz.getName() + " has no @JsonTypeName");
    }
    return typeName.value();
  }
}
