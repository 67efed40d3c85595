/*
 * Defines the GENERATE_EMBEDDINGS table function, whose result rows are the input table's columns
 * followed by one BINARY column for each named embedding input column. During validation the
 * nested operand metadata checks the call's shape: at least six operands, a cursor first, and a
 * character literal second, after which the DIMENSIONS operand goes to checkNumericOperand. Row
 * type inference then reads the same operand positions to build the output row.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

public class SqlGenerateEmbeddingsFunction extends SqlFunction implements SqlTableFunction {
  public static final String GENERATE_EMBEDDINGS_FUNCTION = "GENERATE_EMBEDDINGS";

  protected static final String MODEL_NAME = "MODEL_NAME";
  protected static final String TABLE = "EMBEDDING_TABLE";
  protected static final String EMBEDDING_INPUT_COLUMNS = "EMBEDDING_INPUT_COLUMNS";
  protected static final String EMBEDDING_OUTPUT_COLUMNS = "EMBEDDING_OUTPUT_COLUMNS";
  protected static final String DIMENSIONS = "DIMENSIONS";
  protected static final String PARAM_OPTIONS = "PARAMS";

  /**
   * Operand ordinals follow this order: 0 table, 1 input columns, 2 output columns, 4 dimensions;
   * the shown code never reads ordinals 3 and 5.
   */
  protected static List<String> FUNCTION_PARAMS = ImmutableList.of(TABLE, EMBEDDING_INPUT_COLUMNS, EMBEDDING_OUTPUT_COLUMNS, MODEL_NAME, DIMENSIONS, PARAM_OPTIONS);

  public SqlGenerateEmbeddingsFunction() {
    super(GENERATE_EMBEDDINGS_FUNCTION, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
        new OperandMetadataImpl(), SqlFunctionCategory.SYSTEM);
  }

  @Override
  public SqlOperandMetadata getOperandTypeChecker() {
    return (SqlOperandMetadata) super.getOperandTypeChecker();
  }

  public static final SqlReturnTypeInference FUNCTION_RETURN_TYPE = SqlGenerateEmbeddingsFunction::inferRowType;

  @Override public SqlReturnTypeInference getRowTypeInference() {
    return FUNCTION_RETURN_TYPE;
  }

  /**
   * Only ordinal 0, the table cursor, may be a relation; every other operand must be scalar.
   */
  @Override public boolean argumentMustBeScalar(int ordinal) {
    return ordinal != 0;
  }

  private static RelDataType inferRowType(SqlOperatorBinding opBinding) {
    RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
    RelDataTypeFactory.Builder builder = typeFactory.builder();
    SqlCallBinding callBinding = (SqlCallBinding) opBinding;
    List<SqlNode> operands = callBinding.operands();

    // Add input table fields
    SqlNode embeddingsInput = ((SqlCall) operands.get(0)).getOperandList().get(0);
    // Operand 0 is a CURSOR call, so its first operand is the query whose derived row type
    // supplies the pass-through fields.
    RelDataType embeddingsInputType = SqlTypeUtil.deriveType(callBinding, embeddingsInput);
    for (RelDataTypeField field : embeddingsInputType.getFieldList()) {
      builder.add(field);
    }

    // Add generated embeddings column.
    List<String> colNames = new ArrayList<String>();
    List<String> outColNames = new ArrayList<String>();
    if (operands.get(1) instanceof SqlLiteral) {
      String inputColumnNames = ((SqlLiteral) operands.get(1)).getValueAs(String.class);
      // Spaces around commas are stripped, so ' a , b ' gives [a, b].
      colNames = Arrays.asList(inputColumnNames.trim().split("\\s*,\\s*"));
    }
    if (operands.get(2) instanceof SqlLiteral) {
      String outputColumnNames = ((SqlLiteral) operands.get(2)).getValueAs(String.class);
      // This split keeps spaces, so 'x, y' yields 'x' and ' y' as column names.
      outColNames = Arrays.asList(outputColumnNames.split(","));
    }
    // Output names are optional, but when given there must be exactly one per input name.
    if (!outColNames.isEmpty() && colNames.size() != outColNames.size()) {
      throw new RuntimeException("Input and out column names size doesn't match");
    }

    // Get dimensions value
    Integer dimensions = 1024;
    // The width falls back to 1024 when operand 4 is not a literal, and is then used as the BINARY
    // precision.
    if (operands.get(4) instanceof SqlLiteral) {
      dimensions = ((SqlLiteral) operands.get(4)).getValueAs(Integer.class);
    }

    int index = 0;
    // Output names are paired with input names by position; inputs a,b with no output names give
    // a_embedding and b_embedding.
    for (String colName : colNames) {
      if (!outColNames.isEmpty()) {
        builder.add(outColNames.get(index), SqlTypeName.BINARY, dimensions);
      } else {
        builder.add(colName + "_embedding", SqlTypeName.BINARY, dimensions);
      }
      index++;
    }
    RelDataType rowType = builder.build();
    return rowType;
  }

  public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
    public OperandMetadataImpl() {
      super(FUNCTION_PARAMS, 2);
    }

    @Override public boolean checkOperandTypes(
        SqlCallBinding callBinding,
        boolean throwOnFailure) {
      List<SqlNode> operands = callBinding.operands();

      // function signature should match
      if (operands.size() < FUNCTION_PARAMS.size()) {
        // Any call with fewer than six operands fails the signature check.
        return throwValidationSignatureErrorOrReturnFalse(callBinding, throwOnFailure);
      }

      // This requires the CURSOR form that inferRowType later unwraps.
      if (operands.get(0).getKind() != SqlKind.CURSOR) {
        if (throwOnFailure) {
          throw new RuntimeException("Parameter " + TABLE + " must be a table or sub-query supplied with INPUT_TABLE.");
        }
        return false;
      }

      // Only a CHAR literal for the input columns leads on to the DIMENSIONS check; the output
      // column and model name operands are not checked here.
      if (operands.get(1) instanceof SqlLiteral
          && ((SqlLiteral) operands.get(1)).getTypeName() == SqlTypeName.CHAR) {
        return checkNumericOperand(operands.get(4), throwOnFailure, DIMENSIONS);
      } else {
        if (throwOnFailure) {
          throw new RuntimeException("Parameter " + EMBEDDING_INPUT_COLUMNS + " must be a string of comma "
              + "separated column names.");
        }
        return false;
      }
    }

    @Override public boolean isFixedParameters() {
      return true;
    }

    @SuppressWarnings("deprecation")
    @Override public String getAllowedSignatures(SqlOperator op, String opName) {
      // The reported signature is the function name followed by empty parentheses.
      return opName + "()";
    }
  }
}
