package org.apache.calcite.sql.fun;

import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SqlKIFunction extends SqlFunction {
    /**
     * Creates a <code>SqlFunction</code> for a call to a built-in function.
     *
     * @param functionName         Name of built-in function
     * @param returnTypeInference  Strategy to use for return type inference
     */
    public SqlKIFunction(String functionName,
                         @Nullable SqlReturnTypeInference returnTypeInference) {
        super(functionName,
                SqlKind.OTHER_FUNCTION,
                returnTypeInference,
                null,
                OperandTypes.or(OperandTypes.NILADIC, OperandTypes.ANY),
                SqlFunctionCategory.NUMERIC);
    }

    @Override
    public SqlSyntax getSyntax() {
        return SqlSyntax.FUNCTION;
    }

    @Override
    public boolean isDeterministic() {
        return false;
    }

    @Override
    public boolean isDynamicFunction() {
        return true;
    }

}
