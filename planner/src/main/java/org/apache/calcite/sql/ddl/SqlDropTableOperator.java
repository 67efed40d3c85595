/*
 * Operator that builds a single-table SqlDropTable from positional operands when Calcite calls
 * createCall.
 */
package org.apache.calcite.sql.ddl;

import java.util.Collections;
import java.util.Objects;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Operator that supports {@code DROP TABLE} via the {@link SqlDrop}
 */
final class SqlDropTableOperator extends SqlSpecialOperator {
    SqlDropTableOperator(String name, SqlKind kind) {
        super(name, kind);
    }

    @Override
    public SqlCall createCall(@Nullable SqlLiteral functionQualifier, SqlParserPos pos,
      @Nullable SqlNode... operands) {
        // Operand 0 is the IF EXISTS literal and operand 1 the one table name. Cascade is always
        // false, so the options map gets "cascade" set to "false".
        return new SqlDropTable(pos, (SqlLiteral) Objects.requireNonNull(operands[0], "ifExists"),
                Collections.singletonList((SqlIdentifier) Objects.requireNonNull(operands[1], "name")), false);
    }
}
