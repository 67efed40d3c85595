/*
 * Schema of a true or false value; it adds no constraints to the JSON type boolean.
 */
package com.ixsadex.apollo.pipeline.schema;

public class BooleanType extends AnyType<Boolean, BooleanType> {

  @Override
  protected BooleanType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Boolean;
  }
}
