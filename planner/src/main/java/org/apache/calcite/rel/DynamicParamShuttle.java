/*
 * Walks a row expression, records each dynamic parameter in the order it is met, and returns the
 * expression unchanged.
 */
package org.apache.calcite.rel;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class DynamicParamShuttle extends RexShuttle {
  private final List<RexDynamicParam> dynamicParams = new ArrayList<>();

  @Override
  public RexNode visitDynamicParam(final RexDynamicParam dynamicParam) {
    dynamicParams.add(dynamicParam);
    return dynamicParam;
  }

  /**
   * Returns the live list, so reusing one shuttle keeps adding parameters to earlier results.
   */
  public List<RexDynamicParam> getDynamicParams() {
    return dynamicParams;
  }

}
