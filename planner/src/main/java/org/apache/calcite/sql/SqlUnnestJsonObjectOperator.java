/*
 * Defines an UNNEST variant for JSON objects in which each operand yields a nullable VARCHAR(2000)
 * key column and a value column. For example, two operands give KEY_0, VALUE_0, KEY_1 and VALUE_1,
 * followed by ORDINALITY when withOrdinality is set.
 */
package org.apache.calcite.sql;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Util;

public class SqlUnnestJsonObjectOperator extends SqlUnnestOperator {
  
  public SqlUnnestJsonObjectOperator(boolean withOrdinality) {
    super(withOrdinality);
  }

  @Override public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
    final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
    final RelDataTypeFactory.Builder builder = typeFactory.builder();
    for (Integer i : Util.range(opBinding.getOperandCount())) {
      RelDataType t = opBinding.getOperandType(i);
      if (t.isStruct()) {
        // use the type of the first field of a row operand
        t = t.getFieldList().get(0).getType();
      }
      if (t.getFamily() == SqlTypeFamily.CHARACTER || t.getSqlTypeName() == SqlTypeName.ANY || t.getFamily() == SqlTypeFamily.VARIANT) {
        // The suffix is the operand's ordinal, so column names stay distinct when there are
        // several operands.
        builder.add(("KEY_" + i),SqlTypeName.VARCHAR, 2000).nullable(true);
        builder.add(("VALUE_" + i),SqlTypeName.VARCHAR, 2000).nullable(true);
      } else {
        // Operands outside the accepted types make inference fail with an unchecked exception.
        throw new RuntimeException("Invalid operands specified");
      }
    }
    if (withOrdinality) {
      builder.add(ORDINALITY_COLUMN_NAME, SqlTypeName.INTEGER);
    }
    return builder.build();
  }

  @Override
  public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
    for (Integer i : Util.range(callBinding.getOperandCount())) {
      RelDataType t = callBinding.getOperandType(i);
      if (t.isStruct()) {
        t = t.getFieldList().get(0).getType();
      }
      // Only character, ANY or VARIANT operands are accepted, not arrays. The method returns false
      // at the first mismatch and never throws.
      if (!(t.getFamily() == SqlTypeFamily.CHARACTER || t.getSqlTypeName() == SqlTypeName.ANY || t.getFamily() == SqlTypeFamily.VARIANT)) {
        return false;
      }
    }
    return true;
  }

}
