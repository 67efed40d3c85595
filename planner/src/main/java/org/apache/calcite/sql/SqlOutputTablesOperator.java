package org.apache.calcite.sql;

import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;

/**
 * {@code OUTPUT_TABLES('name', ...)}: the names of the tables a function executed with EXECUTE
 * FUNCTION writes, each a string literal that may be qualified with a schema ('s.t').
 */
public class SqlOutputTablesOperator extends SqlFunction {

    public SqlOutputTablesOperator() {
        super("OUTPUT_TABLES", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null,
                OperandTypes.repeat(SqlOperandCountRanges.from(1), OperandTypes.STRING),
                SqlFunctionCategory.SYSTEM);
    }
}
