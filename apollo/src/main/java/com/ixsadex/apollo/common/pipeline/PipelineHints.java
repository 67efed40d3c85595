package com.ixsadex.apollo.common.pipeline;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * The type hints ("type_&lt;type&gt;") of field values by their Java type.
 */
public class PipelineHints {

  private PipelineHints() {
  }

  /** The hints of a value's type; none for a type without a hint */
  public static Set<String> getHints(Object value) {
    String hint = null;
    if (value instanceof String || value instanceof Character) {
      hint = "type_string";
    } else if (value instanceof Long) {
      hint = "type_long";
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      hint = "type_integer";
    } else if (value instanceof Double || value instanceof BigDecimal) {
      hint = "type_double";
    } else if (value instanceof Float) {
      hint = "type_float";
    } else if (value instanceof Boolean) {
      hint = "type_boolean";
    } else if (value instanceof Date) {
      hint = "type_date";
    } else if (value instanceof byte[]) {
      hint = "type_binary";
    }
    return hint == null ? Collections.emptySet() : Collections.singleton(hint);
  }
}
