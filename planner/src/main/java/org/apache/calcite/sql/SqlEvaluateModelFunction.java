/*
 * EVALUATE_MODEL table-function operator whose result row type depends on the model being
 * evaluated. The constructor stores a map from model name to row type. During validation, the
 * static inference reaches that map through the call's operator and returns the model's registered
 * type. An unknown model or a null map falls back to a dynamic row type.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;

/**
 * A SqlEvaluateModelFunction is a node of a parse tree that represents
 * a EVALUATE_MODEL function in planner.
 */
public class SqlEvaluateModelFunction extends SqlFunction implements SqlTableFunction {

    protected static final String MODEL_NAME = "MODEL";
    protected static final String REPLICATIONS = "REPLICATIONS";
    protected static final String DEPLOYMENT_MODE = "DEPLOYMENT_MODE";
    protected static final String SOURCE_TABLE = "SOURCE_TABLE";
    protected static final String DESTINATION_TABLE = "DESTINATION_TABLE";
    protected static final String PARAM_OPTIONS = "OPTIONS";

  /**
   * Row types keyed by model name; may be null, in which case every call gets a dynamic row type.
   */
  protected Map<String, RelDataType> rowTypes = null;

  public static final SqlReturnTypeInference EVALUATE_MODEL_FUNCTION =
        SqlEvaluateModelFunction::inferRowType;

    public SqlEvaluateModelFunction(Map<String, RelDataType> rowTypes) {
        super(
                "EVALUATE_MODEL",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.CURSOR,
                null,
                new OperandMetadataImpl(),
                SqlFunctionCategory.SYSTEM);
        this.rowTypes = rowTypes;
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return EVALUATE_MODEL_FUNCTION;
    }

    /**
     * Works as a static method reference, yet reads per-instance state by casting the binding to
     * SqlCallBinding and the call's operator back to SqlEvaluateModelFunction.
     */
    private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        Map<String, RelDataType> rowTypes = ((SqlEvaluateModelFunction)((SqlCallBinding)opBinding).getCall().getOperator()).rowTypes;
        if(rowTypes != null) {
          // The model name is read from operand 0 as a string; with a map holding "m1", a call
          // naming 'm1' gets that row type, and a call naming 'm2' falls through to the dynamic
          // type.
          String modelName = opBinding.getOperandLiteralValue(0, String.class);
          if(rowTypes.get(modelName) != null) {
            return rowTypes.get(modelName);
          }
        }
        return typeFactory.builder().buildDynamic();
    }

    private static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
      OperandMetadataImpl() {
        // List order is the positional order: MODEL first, OPTIONS last.
        super(ImmutableList.of(
                    MODEL_NAME,
                    REPLICATIONS,
                    DEPLOYMENT_MODE,
                    SOURCE_TABLE,
                    DESTINATION_TABLE,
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

// End SqlEvaluateModelFunction.java
