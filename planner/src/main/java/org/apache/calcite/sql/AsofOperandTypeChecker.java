/*
 * Checks the operand types of an ASOF call. The call needs at least four operands: either a
 * datetime pair followed by two intervals, or four numeric operands, plus an optional fifth symbol
 * operand. checkOperandTypes uses the first operand's type to pick the datetime branch or the
 * numeric branch. Each failing check goes through fail, which throws or returns false depending on
 * throwOnFailure.
 */
package org.apache.calcite.sql;

import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Static;

public class AsofOperandTypeChecker implements SqlOperandTypeChecker {

  public AsofOperandTypeChecker() {
  }

  @Override public boolean checkOperandTypes(
      SqlCallBinding callBinding,
      boolean throwOnFailure) {
    int argCount = callBinding.getOperandCount();
    // Fewer than four operands are rejected before any operand type is read, so the later
    // getOperandType calls for indexes 0 to 3 stay in range.
    if (argCount<4) {
      if (throwOnFailure) {
        throw callBinding.newValidationError(
            Static.RESOURCE.invalidArgCount("ASOF", 4));
      }
      return false;
    }

    // A DATE, TIME, TIMESTAMP or TIMESTAMP_WITH_LOCAL_TIME_ZONE first operand requires the same
    // kinds for the second operand and interval types for the third and fourth; e.g. (ts, ts,
    // INTERVAL '1' HOUR, INTERVAL '5' MINUTE) passes.
    if(isDateOrTimestamp(callBinding, 0)) {
      if(!isDateOrTimestamp(callBinding, 1)){
        return fail(callBinding, throwOnFailure, "Second argument of ASOF must be of DATETIME family");
      }
      if(!SqlTypeFamily.DATETIME_INTERVAL.getTypeNames().contains(callBinding.getOperandType(2).getSqlTypeName())
          || !SqlTypeFamily.DATETIME_INTERVAL.getTypeNames().contains(callBinding.getOperandType(3).getSqlTypeName())){
        return fail(callBinding, throwOnFailure, "Third and Fourth argument of ASOF must be of INTERVAL family");
      }
    }else{
      // Any other first operand lands here, where all four operands must be in the NUMERIC family,
      // so (1, 2, 3, 4) passes and ('a', 2, 3, 4) fails.
      if(!callBinding.getOperandType(0).getFamily().equals(SqlTypeFamily.NUMERIC)){
        return fail(callBinding, throwOnFailure, "First argument of ASOF must be of DATETIME or NUMERIC family");
      }
      if(!callBinding.getOperandType(1).getFamily().equals(SqlTypeFamily.NUMERIC)){
        return fail(callBinding, throwOnFailure, "Second argument of ASOF must be of NUMERIC family");
      }
      if(!callBinding.getOperandType(2).getFamily().equals(SqlTypeFamily.NUMERIC) || !callBinding.getOperandType(3).getFamily().equals(SqlTypeFamily.NUMERIC)){
        return fail(callBinding, throwOnFailure, "Third and Fourth argument of ASOF must be of NUMERIC family");
      }
    }
    // Of the operands after the fourth, only the fifth is checked; its type must be SYMBOL, which
    // the message names as MIN/MAX.
    if(argCount > 4){
      if(!callBinding.getOperandType(4).getSqlTypeName().equals(SqlTypeName.SYMBOL)){
        return fail(callBinding, throwOnFailure, "Fifth argument of ASOF must be MIN/MAX");
      }
    }

    return true;
  }

  private boolean isDateOrTimestamp(SqlCallBinding callBinding, int i){
    SqlTypeName type = callBinding.getOperandType(i).getSqlTypeName();
    return (type == SqlTypeName.DATE ||
        type == SqlTypeName.TIME ||
        type == SqlTypeName.TIMESTAMP ||
        type == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
  }

  private boolean isBooleanOrInteger(SqlCallBinding callBinding, int i){
    SqlTypeName type = callBinding.getOperandType(i).getSqlTypeName();
    return (type == SqlTypeName.BOOLEAN || SqlTypeName.INT_TYPES.contains(type));
  }

  /**
   * Returning false lets callers write return fail(...); with throwOnFailure set, it throws a
   * RuntimeException carrying msg instead.
   */
  private boolean fail(SqlCallBinding callBinding, boolean throwOnFailure, String msg){
    if(throwOnFailure) throw new RuntimeException(msg);
    return false;
  }

  @Override public SqlOperandCountRange getOperandCountRange() {
    return SqlOperandCountRanges.from(2);
  }

  @Override public String getAllowedSignatures(SqlOperator op,
      String opName) {
    return opName
        + "(<DATE|TIMESTAMP>, <DATE|TIMESTAMP>[, <BOOLEAN|INTEGER>...])";
  }

  @Override public Consistency getConsistency() {
    return Consistency.NONE;
  }

  @Override public boolean isOptional(int i) {
    return i >= 4;
  }
}
