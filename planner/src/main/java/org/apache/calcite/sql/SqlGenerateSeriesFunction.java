package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * The {@code GENERATE_SERIES(start, stop [, step])} table function: one INTEGER column,
 * generate_series, holding start, start + step, ... up to stop; step defaults to 1. Calls whose
 * bounds are not literals are rewritten into a query before validation (QueryRewriteUtils), so
 * this function sees constant bounds.
 */
public class SqlGenerateSeriesFunction extends SqlFunction implements SqlTableFunction {
    public static final String GENERATE_SERIES_FUNCTION = "GENERATE_SERIES";
    /** The column's name; it is also the key of the series in the insert options. */
    public static final String COLUMN_NAME = "generate_series";

    protected static final String START = "START_VALUE";
    protected static final String STOP = "STOP_VALUE";
    protected static final String STEP = "STEP_VALUE";

    protected static final List<String> FUNCTION_PARAMS = ImmutableList.of(START, STOP, STEP);

    public static final SqlReturnTypeInference GENERATE_SERIES_RETURN_TYPE =
            opBinding -> opBinding.getTypeFactory().builder().add(COLUMN_NAME, SqlTypeName.INTEGER).build();

    public SqlGenerateSeriesFunction() {
        super(GENERATE_SERIES_FUNCTION, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
                new OperandMetadataImpl(), SqlFunctionCategory.SYSTEM);
    }

    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return GENERATE_SERIES_RETURN_TYPE;
    }

    /** Operand checks for GENERATE_SERIES: start and stop, and step if given, are numbers. */
    public static class OperandMetadataImpl extends SqlTalrotixUserDefinedTableFunction.AbstractOperandMetadata {
        public OperandMetadataImpl() {
            super(FUNCTION_PARAMS, 2);
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
            List<SqlNode> operands = callBinding.operands();
            for (int i = 0; i < operands.size(); i++) {
                if (operands.get(i).getKind() == SqlKind.DEFAULT) {
                    continue;
                }
                if (!SqlTypeUtil.isNumeric(callBinding.getValidator().deriveType(callBinding.getScope(), operands.get(i)))) {
                    return throwValidationSignatureErrorOrReturnFalse(callBinding, throwOnFailure);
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
            return opName + "(<NUMERIC>, <NUMERIC>[, <NUMERIC>])";
        }
    }
}
