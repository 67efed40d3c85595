/*
 * Table-function operator for graph create or alter calls, named by the caller. It declares seven
 * named parameters, accepts operands of any type, and leaves the result row type dynamic, so the
 * output columns are not fixed during validation.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

public class SqlCreateorAlterGraphFunction extends SqlFunction implements SqlTableFunction {

    /**
     * Parameter names whose order in OperandMetadataImpl fixes the positional order of the
     * arguments.
     */
    protected static final String PARAM_GRAPH_NAME = "GRAPH";
    protected static final String PARAM_DIRECT_GRAPH = "DIRECTED_GRAPH";
    protected static final String PARAM_NODES = "NODES";
    protected static final String PARAM_EDGES = "EDGES";
    protected static final String PARAM_WEIGHTS = "WEIGHTS";
    protected static final String PARAM_RESTRICTIONS = "RESTRICTIONS";
    protected static final String PARAM_OPTIONS = "OPTIONS";

  public static final SqlReturnTypeInference CREATE_GRAPH_FUNCTION =
        SqlCreateorAlterGraphFunction::inferRowType;

    public SqlCreateorAlterGraphFunction(String functionName) {
        super(
                functionName,
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return CREATE_GRAPH_FUNCTION;
    }

    /**
     * Ignores the operands entirely and builds an empty dynamic row type, so every call to this
     * function validates with the same open-ended row.
     */
    private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        return typeFactory.builder().buildDynamic();
    }

    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
      OperandMetadataImpl() {
        // List order is the positional order for unnamed arguments: GRAPH first, OPTIONS last.
        super(ImmutableList.of(
                PARAM_GRAPH_NAME,
                        PARAM_DIRECT_GRAPH,
                        PARAM_NODES,
                        PARAM_EDGES,
                        PARAM_WEIGHTS,
                        PARAM_RESTRICTIONS,
                        PARAM_OPTIONS), 1);
      }


      /**
       * Always accepts, so operand type mismatches are not reported at this stage.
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
        // Error messages show the signature only as the function name with empty parentheses.
        return opName + "()";
      }

    }
}
