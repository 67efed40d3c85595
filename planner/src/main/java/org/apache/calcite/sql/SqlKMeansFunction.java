/*
 * Declares the KMEANS table function with five named operands, the first four of them required.
 * Validation checks, in order, the operand count, that the first operand is a CURSOR call, and
 * that the second is a character literal. It then derives the row type of the cursor's query and
 * checks that each comma-separated name in that literal is a numeric column of it. K_VALUE,
 * TOLERANCE and OPTIONS get no type check here. The result's row type is dynamic.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * The {@code KMEANS} table function: k-means clustering of the numeric columns COLUMN_NAMES (a
 * comma-separated string) of INPUT_TABLE into K_VALUE clusters, to the given TOLERANCE. The
 * clusters are written to a result table whose columns the database decides, so the row type is
 * dynamic.
 */
public class SqlKMeansFunction extends SqlFunction implements SqlTableFunction {
    public static final String KMEANS_FUNCTION = "KMEANS";

    protected static final String INPUT_TABLE = "INPUT_TABLE";
    protected static final String COLUMN_NAMES = "COLUMN_NAMES";
    protected static final String K_VALUE = "K_VALUE";
    protected static final String TOLERANCE = "TOLERANCE";
    protected static final String PARAM_OPTIONS = "OPTIONS";

    /** The order fixes the operand positions that RelToEndpointConverter reads. */
    protected static final List<String> FUNCTION_PARAMS =
            ImmutableList.of(INPUT_TABLE, COLUMN_NAMES, K_VALUE, TOLERANCE, PARAM_OPTIONS);

    /**
     * An empty dynamic row type, since the clusters' columns are not known when the query is
     * validated.
     */
    public static final SqlReturnTypeInference KMEANS_RETURN_TYPE =
            opBinding -> opBinding.getTypeFactory().builder().buildDynamic();

    public SqlKMeansFunction() {
        super(KMEANS_FUNCTION, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
                new OperandMetadataImpl(), SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return KMEANS_RETURN_TYPE;
    }

    /**
     * Returns false for ordinal 0 only, so INPUT_TABLE is the one operand that may be a table.
     */
    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // Only the input table is a table.
        return ordinal != 0;
    }

    /** Operand checks for KMEANS. */
    public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        public OperandMetadataImpl() {
            // With four mandatory operands the count range is 4 to 5, and only OPTIONS may be
            // omitted.
            super(FUNCTION_PARAMS, 4);
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
            List<SqlNode> operands = callBinding.operands();
            // Compares against all five parameters, OPTIONS included. This also guards the
            // positional reads of operands 0 and 1 below.
            if (operands.size() < FUNCTION_PARAMS.size()) {
                return throwValidationSignatureErrorOrReturnFalse(callBinding, throwOnFailure);
            }
            // The input table must arrive as a CURSOR call, because its operand 0 is the query
            // whose row type is read below.
            if (operands.get(0).getKind() != SqlKind.CURSOR) {
                if (throwOnFailure) {
                    throw new RuntimeException("Parameter " + INPUT_TABLE
                            + " must be a table or sub-query supplied with INPUT_TABLE.");
                }
                return false;
            }
            SqlNode columns = operands.get(1);
            // Only a CHAR literal passes. A column number, which checkColumnOperand could
            // otherwise accept, is rejected for this parameter.
            if (!(columns instanceof SqlLiteral) || ((SqlLiteral) columns).getTypeName() != SqlTypeName.CHAR) {
                if (throwOnFailure) {
                    throw new RuntimeException("Parameter " + COLUMN_NAMES
                            + " must be a string of comma separated column names.");
                }
                return false;
            }
            // Every clustered column must be a numeric column of the input table.
            SqlNode inputTable = ((SqlCall) operands.get(0)).operand(0);
            // The row type of the cursor's query is the table that the column names are looked up
            // in.
            RelDataType inputType = SqlTypeUtil.deriveType(callBinding, inputTable);
            // The limit of -1 keeps trailing empty pieces, so a trailing comma yields one more
            // name to check. For "a, b" the pieces are "a" and " b", and " b" is trimmed to "b"
            // below.
            for (String column : ((SqlLiteral) columns).getValueAs(String.class).split(",", -1)) {
                // Wrapping each trimmed name as a character literal makes checkColumnOperand look
                // it up by name, ignoring case.
                SqlNode columnName = SqlLiteral.createCharString(column.trim(), SqlParserPos.ZERO);
                if (!checkColumnOperand(columnName, inputType, throwOnFailure, true, COLUMN_NAMES, INPUT_TABLE)) {
                    // Stops at the first column that is missing or not numeric. When
                    // throwOnFailure is true, checkColumnOperand throws instead of returning
                    // false.
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(SqlOperator op, String opName) {
            // Lists the five parameter names in order, for example "KMEANS(INPUT_TABLE,
            // COLUMN_NAMES, K_VALUE, TOLERANCE, OPTIONS)".
            return opName + "(" + String.join(", ", paramNames) + ")";
        }
    }
}
