/*
 * FILTER_BY_STRING table-function operator whose output row type copies its input. Inference scans
 * the operands in order, unwrapping named arguments. The first CURSOR call, or the cursor inside
 * an INPUT_TABLES call, supplies the query whose derived type is returned. With no such operand,
 * the row type stays dynamic.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeUtil;

public class SqlFilterByStringFunction extends SqlFunction implements SqlTableFunction {

  /**
   * Parameter names; their positional order is set by the list in OperandMetadataImpl, not by this
   * declaration order.
   */
  protected static final String MODE = "MODE";
  protected static final String TABLE_NAME = "TABLE_NAME";
  protected static final String VIEW_NAME = "VIEW_NAME";
  protected static final String EXPRESSION = "EXPRESSION";
  protected static final String PARAM_OPTIONS = "OPTIONS";
  protected static final String COLUMN_NAMES = "COLUMN_NAMES";

  public static final SqlReturnTypeInference FILTER_BY_STRING_FUNCTION =
        SqlFilterByStringFunction::inferRowType;

    public SqlFilterByStringFunction() {
        super(
                "FILTER_BY_STRING",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return FILTER_BY_STRING_FUNCTION;
    }

    private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
      List<SqlNode> operands = ((SqlCallBinding)(opBinding)).operands();
      SqlNode cursorOperand = null;
      if(operands != null && operands.size() > 0) {
        for(int i = 0; i < operands.size(); ++i) {
          SqlNode operand =  operands.get(i);
          // A named argument such as TABLE_NAME => x is unwrapped to x before it is inspected.
          if(operand.getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
            operand = ((SqlCall)operand).getOperandList().get(0);
          }
          // For INPUT_TABLES its first operand is taken as the cursor; a bare CURSOR call is used
          // as is.
          if(SqlUtil.isCallTo(operand, TalrotixSqlOperatorTable.INPUT_TABLES)) {
            cursorOperand = ((SqlCall)operand).getOperandList().get(0);
          } else if(SqlUtil.isCallTo(operand, SqlStdOperatorTable.CURSOR)) {
            cursorOperand = operand;
          }
          // The first cursor found wins, e.g. INPUT_TABLES(CURSOR(SELECT a, b FROM t)) yields the
          // row type (a, b) of that query; later operands are not examined.
          if(cursorOperand != null) {
            // The cast assumes the first operand of INPUT_TABLES is a call.
            SqlCall cursorCall = (SqlCall) cursorOperand;
            SqlNode query = cursorCall.operand(0);
            return SqlTypeUtil.deriveType((SqlCallBinding)opBinding, query);
          }
        }
      }
      // no cursor operand found, the row type is left dynamic
      return typeFactory.builder().buildDynamic();
    }

    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
      OperandMetadataImpl() {
        // List order is the positional order: TABLE_NAME first, OPTIONS last.
        super(ImmutableList.of(
                    TABLE_NAME,
                    VIEW_NAME,
                    EXPRESSION,
                    MODE,
                    COLUMN_NAMES,
                    PARAM_OPTIONS), 1);
      }


      /**
       * Always accepts, so operand types are not checked at this stage.
       */
      @Override public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
        return true;
      }

      @Override
      public boolean isFixedParameters() {
        return true;
      }

      @Override
      public String getAllowedSignatures(SqlOperator op, String opName) {
        return opName + "()";
      }

    }
}
