/*
 * Operator form of TRUNCATE TABLE whose createCall builds a SqlTruncateTable for exactly one table
 * from its first operand. The second operand is checked but not carried over.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.checkerframework.checker.nullness.qual.Nullable;

final class SqlTruncateTableOperator extends SqlSpecialOperator {
    SqlTruncateTableOperator(String name, SqlKind kind) {
        super(name, kind);
    }

    @Override
    public SqlCall createCall(final @Nullable SqlLiteral functionQualifier,
                              final SqlParserPos pos, final @Nullable SqlNode... operands) {
        // A null operand fails here with a NullPointerException naming "name", and a
        // non-identifier fails the cast.
        SqlIdentifier name = (SqlIdentifier) Objects.requireNonNull(operands[0], "name");
        // The second operand must be a literal, even though its value is not kept
        ((SqlLiteral) Objects.requireNonNull(operands[1], "continueIdentity")).booleanValue();
        return new SqlTruncateTable(pos,
                ImmutableList.of(name));
    }

}
