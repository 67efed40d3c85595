package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandMetadata;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;

/**
 * A user-defined table function registered in the database. Its operands are, by position, the
 * parameter map (PARAMS), the input tables (INPUT_TABLES), the output tables (OUTPUT_TABLES) and
 * the options map (OPTIONS); omitted ones become DEFAULT. Its row type is the one the database
 * reports, or dynamic when it reports none.
 */
public class SqlTalrotixUserDefinedTableFunction extends SqlFunction implements SqlTableFunction {
    protected static final String PARAM_PARAMS = "PARAMS";
    protected static final String PARAM_INPUT_TABLES = "INPUT_TABLE_NAMES";
    protected static final String PARAM_OUTPUT_TABLES = "OUTPUT_TABLE_NAMES";
    protected static final String PARAM_OPTIONS = "OPTIONS";

    private final RelDataType rowType;

    public SqlTalrotixUserDefinedTableFunction(String name, RelDataType rowType) {
        super(name, SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
                new OperandMetadataImpl(), SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        this.rowType = rowType;
    }

    @Override
    public SqlOperandMetadata getOperandTypeChecker() {
        return (SqlOperandMetadata) super.getOperandTypeChecker();
    }

    @Override
    public SqlReturnTypeInference getRowTypeInference() {
        return opBinding -> rowType != null ? rowType : opBinding.getTypeFactory().builder().buildDynamic();
    }

    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // The input tables are tables; the other operands are scalars.
        return ordinal != 1;
    }

    /** Operand metadata of a user-defined table function: every operand is accepted. */
    private static class OperandMetadataImpl extends AbstractOperandMetadata {
        OperandMetadataImpl() {
            super(ImmutableList.of(PARAM_PARAMS, PARAM_INPUT_TABLES, PARAM_OUTPUT_TABLES, PARAM_OPTIONS), 0);
        }

        @Override
        public boolean checkOperandTypes(SqlCallBinding callBinding, boolean throwOnFailure) {
            return true;
        }

        @Override
        public boolean isFixedParameters() {
            return true;
        }

        @Override
        public String getAllowedSignatures(SqlOperator op, String opName) {
            return opName + "(" + String.join(", ", paramNames) + ")";
        }
    }

    /**
     * Base of the operand metadata of the table functions: named parameters of type ANY, the
     * first mandatoryParamCount of them required, and checks for column, numeric and boolean
     * operands. An omitted optional parameter is passed as DEFAULT, which every check accepts.
     */
    public abstract static class AbstractOperandMetadata implements SqlOperandMetadata {
        protected final List<String> paramNames;
        protected final int mandatoryParamCount;

        protected AbstractOperandMetadata(List<String> paramNames, int mandatoryParamCount) {
            this.paramNames = ImmutableList.copyOf(paramNames);
            this.mandatoryParamCount = mandatoryParamCount;
            if (mandatoryParamCount < 0 || mandatoryParamCount > paramNames.size()) {
                throw new IllegalArgumentException("mandatoryParamCount " + mandatoryParamCount
                        + " out of range for " + paramNames.size() + " parameters");
            }
        }

        @Override
        public SqlOperandCountRange getOperandCountRange() {
            return SqlOperandCountRanges.between(mandatoryParamCount, paramNames.size());
        }

        @Override
        public List<RelDataType> paramTypes(RelDataTypeFactory typeFactory) {
            return Collections.nCopies(paramNames.size(), typeFactory.createSqlType(SqlTypeName.ANY));
        }

        @Override
        public List<String> paramNames() {
            return paramNames;
        }

        @Override
        public Consistency getConsistency() {
            return Consistency.NONE;
        }

        /** The parameters after the mandatory ones are optional, so a call may leave them out. */
        @Override
        public boolean isOptional(int i) {
            return i >= mandatoryParamCount && i < paramNames.size();
        }

        protected boolean throwValidationSignatureErrorOrReturnFalse(SqlCallBinding callBinding,
                boolean throwOnFailure) {
            if (throwOnFailure) {
                throw callBinding.newValidationSignatureError();
            }
            return false;
        }

        private static boolean fail(boolean throwOnFailure, String message) {
            if (throwOnFailure) {
                throw new RuntimeException(message);
            }
            return false;
        }

        private static boolean isDefault(SqlNode operand) {
            return operand == null || operand.getKind() == SqlKind.DEFAULT;
        }

        /**
         * Checks that operand names a column of table, by name (a string literal, matched
         * ignoring case) or by 1-based position (a numeric literal).
         *
         * @param mustBeNumeric whether the column must have a numeric type
         * @param paramName the parameter's name, for the message
         * @param tableParamName the name of the table parameter, for the message
         */
        protected boolean checkColumnOperand(SqlNode operand, RelDataType table, boolean throwOnFailure,
                boolean mustBeNumeric, String paramName, String tableParamName) {
            if (isDefault(operand)) {
                return true;
            }
            RelDataTypeField field = null;
            if (operand instanceof SqlLiteral && ((SqlLiteral) operand).getTypeName() == SqlTypeName.CHAR) {
                field = table.getField(((SqlLiteral) operand).getValueAs(String.class), false, false);
            } else if (operand instanceof SqlNumericLiteral && ((SqlNumericLiteral) operand).isInteger()) {
                int columnNumber = ((SqlLiteral) operand).getValueAs(Integer.class);
                if (columnNumber >= 1 && columnNumber <= table.getFieldCount()) {
                    field = table.getFieldList().get(columnNumber - 1);
                }
            } else {
                return fail(throwOnFailure, paramName + " parameter must be a column name or a column number");
            }
            if (field == null) {
                return fail(throwOnFailure, "Column " + operand + " of parameter " + paramName
                        + " is not in " + tableParamName);
            }
            if (mustBeNumeric && !SqlTypeUtil.isNumeric(field.getType())) {
                return fail(throwOnFailure, paramName + " parameter must be a numeric column of "
                        + tableParamName);
            }
            return true;
        }

        /** Checks that operand is a number (a numeric literal, possibly negated). */
        protected boolean checkNumericOperand(SqlNode operand, boolean throwOnFailure, String paramName) {
            if (isDefault(operand)) {
                return true;
            }
            SqlNode value = operand;
            if ((value.getKind() == SqlKind.MINUS_PREFIX || value.getKind() == SqlKind.PLUS_PREFIX)
                    && value instanceof SqlCall) {
                value = ((SqlCall) value).operand(0);
            }
            if (value instanceof SqlNumericLiteral) {
                return true;
            }
            return fail(throwOnFailure, paramName + " parameter must be a number");
        }

        /** Checks that operand is a boolean: TRUE/FALSE, 0/1 or the string 'true'/'false'. */
        protected boolean checkBooleanOperand(SqlNode operand, boolean throwOnFailure, String paramName) {
            if (isDefault(operand)) {
                return true;
            }
            if (operand instanceof SqlLiteral) {
                SqlLiteral literal = (SqlLiteral) operand;
                if (literal.getTypeName() == SqlTypeName.BOOLEAN || literal.getTypeName() == SqlTypeName.DECIMAL) {
                    return true;
                }
                if (literal.getTypeName() == SqlTypeName.CHAR) {
                    String value = literal.getValueAs(String.class);
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        return true;
                    }
                }
            }
            return fail(throwOnFailure, paramName + " parameter must be a boolean");
        }
    }
}
