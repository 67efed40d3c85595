/*
 * Schema of a decimal number held as a Double, with optional minimum, maximum and multipleOf left
 * null when unset. SchemaGenerator picks it for float, double and any other Number, such as
 * BigDecimal, that is not one of the integer types, and parses defaults with Double.valueOf.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NumberType extends AnyType<Double, NumberType> {

  @JsonProperty("minimum")
  protected Double minimum;

  @JsonProperty("maximum")
  protected Double maximum;

  @JsonProperty("exclusiveMinimum")
  protected boolean exclusiveMinimum;

  @JsonProperty("exclusiveMaximum")
  protected boolean exclusiveMaximum;

  @JsonProperty("multipleOf")
  protected Double multipleOf;

  @Override
  protected NumberType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Number;
  }

  public Double getMinimum() {
    return minimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  /**
   * Left out of the JSON while it holds false, the primitive default.
   */
  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getExclusiveMinimum() {
    return exclusiveMinimum;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean getExclusiveMaximum() {
    return exclusiveMaximum;
  }

  public Double getMultipleOf() {
    return multipleOf;
  }
}
