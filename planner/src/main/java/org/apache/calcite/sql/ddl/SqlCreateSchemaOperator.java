/*
 * Builds a SqlCreateSchema node from the three positional operands of a CREATE SCHEMA call.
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
 * Operator that builds a SqlCreateSchema from its (replace, ifNotExists, name) operands.
 */
final class SqlCreateSchemaOperator extends SqlSpecialOperator {

    SqlCreateSchemaOperator(String name, SqlKind kind) {
        super(name, kind);
    }

    /**
     * Operand 0 is the replace literal, 1 the IF NOT EXISTS literal and 2 the schema identifier. A
     * null operand fails with a NullPointerException that names it.
     */
    @Override public SqlCall createCall(@Nullable SqlLiteral functionQualifier,
                                        SqlParserPos pos,
                                        @Nullable SqlNode... operands) {
        // the replace flag is checked but SqlCreateSchema has no use for it
        ((SqlLiteral) Objects.requireNonNull(operands[0], "replace")).booleanValue();
        boolean ifNotExists = ((SqlLiteral) Objects.requireNonNull(operands[1], "ifNotExists")).booleanValue();
        return new SqlCreateSchema(pos, (SqlIdentifier) Objects.requireNonNull(operands[2], "name"),
                ifNotExists);
    }



}
