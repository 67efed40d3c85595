/*
 * Each constant serializes through @JsonValue as its lowercase JSON schema name, so Array is
 * written as array.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The JSON schema types.
 */
public enum SchemaTypes {
  String("string"), Integer("integer"), Number("number"), Boolean("boolean"), Object("object"), Array("array");

  /**
   * Qualified because the constants String, Integer, Boolean and Object hide the java.lang names
   * here.
   */
  private final java.lang.String name;

  SchemaTypes(java.lang.String name) {
    this.name = name;
  }

  @JsonValue
  public java.lang.String getName() {
    return name;
  }
}
