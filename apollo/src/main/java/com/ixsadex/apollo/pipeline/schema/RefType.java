package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to a schema defined elsewhere, e.g. "#/definitions/stage"; it has no type of its own.
 */
public class RefType extends AnyType<Object, RefType> {

  @JsonProperty("$ref")
  protected String ref;

  @Override
  protected RefType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return null;
  }

  public String getRef() {
    return ref;
  }
}
