/*
 * Schema of a whole number held as a Long, with optional minimum, maximum and multipleOf, where
 * null means no constraint. SchemaGenerator uses it for int, long, short, byte, their wrappers and
 * BigInteger, and parses defaults with Long.valueOf.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IntegerType extends AnyType<Long, IntegerType> {

  @JsonProperty("minimum")
  protected Long minimum;

  @JsonProperty("maximum")
  protected Long maximum;

  @JsonProperty("exclusiveMinimum")
  protected boolean exclusiveMinimum;

  @JsonProperty("exclusiveMaximum")
  protected boolean exclusiveMaximum;

  @JsonProperty("multipleOf")
  protected Long multipleOf;

  @Override
  protected IntegerType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Integer;
  }

  public Long getMinimum() {
    return minimum;
  }

  public Long getMaximum() {
    return maximum;
  }

  /**
   * The flag is a primitive that starts false, and NON_DEFAULT keeps a false flag out of the
   * serialized schema.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getExclusiveMinimum() {
    return exclusiveMinimum;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getExclusiveMaximum() {
    return exclusiveMaximum;
  }

  public Long getMultipleOf() {
    return multipleOf;
  }
}
