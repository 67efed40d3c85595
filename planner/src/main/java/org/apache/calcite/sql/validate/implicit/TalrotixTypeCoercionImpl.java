package org.apache.calcite.sql.validate.implicit;

import org.apache.calcite.sql.validate.TalrotixSqlValidator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCallBinding;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorScope;

import java.util.ArrayList;
import java.util.List;

/** Talrotix-specific implicit type coercion. */
public class TalrotixTypeCoercionImpl extends TypeCoercionImpl {

    public TalrotixTypeCoercionImpl(RelDataTypeFactory typeFactory,
            SqlValidator validator) {
        super(typeFactory, validator);
    }

    /**
     * Returning true leaves the source column uncoerced. For example, INTEGER to DECIMAL and
     * CHARACTER to DATE are skipped. CHARACTER to INTEGER and CHARACTER to VARBINARY are not
     * skipped by this method.
     */
    protected boolean skipSourceColumnCoercion(final RelDataType sourceType, final RelDataType targetType) {
        if (!(validator instanceof TalrotixSqlValidator)) {
            // Only the TalrotixSqlValidator restricts coercion; otherwise coerce as usual
            return false;
        }

        // The type families are checked before the precisions are compared
        return (!((TalrotixSqlValidator) validator).allowsTruncateStrings() &&
                sourceType.getFamily() == SqlTypeFamily.CHARACTER &&
                targetType.getFamily() == SqlTypeFamily.CHARACTER &&
                sourceType.getPrecision() > targetType.getPrecision())
                // Don't coerce between numeric types; a lossy conversion needs an explicit CAST
                || (sourceType.getFamily() == SqlTypeFamily.NUMERIC && targetType.getFamily() == SqlTypeFamily.NUMERIC)
                // Don't coerce strings to non-numeric types, except to VARBINARY
                || (sourceType.getFamily() == SqlTypeFamily.CHARACTER && targetType.getFamily() != SqlTypeFamily.NUMERIC
                && targetType.getSqlTypeName() != SqlTypeName.VARBINARY);
    }

    /**
     * A source column for which skipSourceColumnCoercion holds keeps its own type: it is coerced
     * against a target row that takes that type, so only the other columns are cast.
     */
    @Override
    public boolean querySourceCoercion(SqlValidatorScope scope, RelDataType sourceRowType,
            RelDataType targetRowType, SqlNode query) {
        List<RelDataType> targetTypes = new ArrayList<>();
        for (int i = 0; i < targetRowType.getFieldCount(); i++) {
            RelDataType targetType = targetRowType.getFieldList().get(i).getType();
            boolean skip = i < sourceRowType.getFieldCount()
                    && skipSourceColumnCoercion(sourceRowType.getFieldList().get(i).getType(), targetType);
            targetTypes.add(skip ? sourceRowType.getFieldList().get(i).getType() : targetType);
        }
        return super.querySourceCoercion(scope, sourceRowType,
                factory.createStructType(targetTypes, targetRowType.getFieldNames()), query);
    }

    /**
     * A vector (BINARY) operand of * or / is cast to DOUBLE; TalrotixConvertletTable drops that
     * cast and calls the vector math function, whose result is a DOUBLE.
     */
    @Override
    public boolean binaryArithmeticCoercion(SqlCallBinding binding) {
        SqlKind kind = binding.getOperator().getKind();
        if ((kind == SqlKind.TIMES || kind == SqlKind.DIVIDE) && binding.getOperandCount() == 2) {
            for (int i = 0; i < 2; i++) {
                RelDataType type = binding.getOperandType(i);
                if (type.getSqlTypeName() == SqlTypeName.BINARY) {
                    // Calcite casts no binary value to a number implicitly: the cast is made here.
                    type = factory.createTypeWithNullability(factory.createSqlType(SqlTypeName.DOUBLE), type.isNullable());
                    SqlNode cast = SqlStdOperatorTable.CAST.createCall(SqlParserPos.ZERO, binding.getCall().operand(i),
                            SqlTypeUtil.convertTypeToSpec(type).withNullable(type.isNullable()));
                    binding.getCall().setOperand(i, cast);
                    updateInferredType(cast, type);
                    return true;
                }
            }
        }
        return super.binaryArithmeticCoercion(binding);
    }

    /**
     * Under lenient conformance, a string literal used where an array is expected is wrapped in a
     * json call, so '[1,2]' becomes json('[1,2]'). Only literals qualify; string columns and
     * expressions return false and are left unchanged.
     */
    @Override
    protected Boolean coerceStringToArray(
            SqlCall call,
            SqlNode operand,
            int index,
            RelDataType fromType,
            RelDataType targetType) {
        if (validator.config().conformance().allowLenientCoercion()
                && SqlTypeUtil.isString(fromType)
                && SqlTypeUtil.isArray(targetType)
                && operand instanceof SqlCharStringLiteral) {
            String arrayValueStr = ((SqlCharStringLiteral) operand).getValueAs(String.class);
            SqlNode arrayValue = TalrotixSqlOperatorTable.getRegisteredOperator("json").createCall(SqlParserPos.ZERO,
                    SqlLiteral.createCharString(arrayValueStr, SqlParserPos.ZERO));
            // This replaces the operand in the call itself, so the caller sees the json call from
            // here on.
            call.setOperand(index, arrayValue);

            // Gives the new node the array type, so later checks do not treat it as a string
            // again.
            updateInferredType(arrayValue, targetType);
            return true;
        }
        return false;
    }
}
