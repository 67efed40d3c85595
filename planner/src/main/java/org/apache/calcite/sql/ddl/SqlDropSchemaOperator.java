/*
 * Operator that builds a SqlDropSchema from three positional operands when Calcite calls
 * createCall.
 */
package org.apache.calcite.sql.ddl;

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
 * Operator that supports {@code DROP SCHEMA} via the {@link SqlDrop}
 */
final class SqlDropSchemaOperator extends SqlSpecialOperator {
    SqlDropSchemaOperator(String name, SqlKind kind) {
        super(name, kind);
    }

    @Override
    public SqlCall createCall(@Nullable SqlLiteral functionQualifier, SqlParserPos pos,
      @Nullable SqlNode... operands) {
        // Index 2 must be the identifier. The literals at indexes 0 and 1 become the constructor's
        // ifExists and cascade arguments, in that order. A null operand throws
        // NullPointerException with the given label as its message.
        return new SqlDropSchema(pos, (SqlIdentifier) Objects.requireNonNull(operands[2], "name"),
                ((SqlLiteral) Objects.requireNonNull(operands[0], "foreign")).booleanValue(),
                ((SqlLiteral) Objects.requireNonNull(operands[1], "ifExists")).booleanValue());
    }
}
