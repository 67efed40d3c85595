package org.apache.calcite.sql;

import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

/**
 * {@code INPUT_TABLES(CURSOR(...), ...)}: several tables passed as one table-function operand,
 * such as the NODES or EDGES of a graph. Each operand is a cursor; the list may be empty.
 */
public class SqlInputTablesOperator extends SqlFunction {

    public SqlInputTablesOperator() {
        super("INPUT_TABLES", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null,
                OperandTypes.VARIADIC, SqlFunctionCategory.SYSTEM);
    }

    @Override
    public boolean argumentMustBeScalar(int ordinal) {
        // Every operand is a table.
        return false;
    }
}
