/*
 * Describes a list schema: the schema of its items and optional bounds on how many items it holds,
 * written to JSON as items, minItems and maxItems. The typed factories all go through of, which
 * sets only items and leaves both counts null; SchemaGenerator instead builds the type directly
 * and fills items from the collection's element type.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The schema of a list; its default value is a collection or a single item.
 */
public class ArrayType extends AnyType<Object, ArrayType> {

  @JsonProperty("items")
  protected AnyType items;

  @JsonProperty("minItems")
  protected Integer minItems;

  @JsonProperty("maxItems")
  protected Integer maxItems;

  @Override
  protected ArrayType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Array;
  }

  public AnyType getItems() {
    return items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public Integer getMaxItems() {
    return maxItems;
  }

  /**
   * The typed factories differ only in the item schema they accept; each returns an array with
   * just items set.
   */
  private static ArrayType of(AnyType items) {
    ArrayType array = new ArrayType();
    array.items = items;
    return array;
  }

  public static ArrayType createStringArray(StringType items) {
    return of(items);
  }

  public static ArrayType createIntegerArray(IntegerType items) {
    return of(items);
  }

  public static ArrayType createNumberArray(NumberType items) {
    return of(items);
  }

  public static ArrayType createBooleanArray(BooleanType items) {
    return of(items);
  }

  public static ArrayType createObjectArray(ObjectType items) {
    return of(items);
  }

  public static ArrayType createRefArray(RefType items) {
    return of(items);
  }
}
