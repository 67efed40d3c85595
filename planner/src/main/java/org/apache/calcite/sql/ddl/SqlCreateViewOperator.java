/*
 * Builds CREATE VIEW nodes from a generic operand array, carrying only the OR REPLACE flag, the
 * view name and the query, so the result is always a plain logical view.
 */
package org.apache.calcite.sql.ddl;

import java.util.HashMap;
import java.util.Objects;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Operator for {@link org.apache.calcite.sql.ddl.SqlCreateView}. */
final class SqlCreateViewOperator extends SqlSpecialOperator {
  SqlCreateViewOperator(String name, SqlKind kind) {
    super( name, kind );
  }

  @Override public SqlCall createCall(@Nullable SqlLiteral functionQualifier, SqlParserPos pos, @Nullable SqlNode... operands) {
    // Operands 0, 1 and 3 give OR REPLACE, name and query; an all-false boolean[4] selects a plain
    // view, and an empty options map passes the constructor's size check.
    return new SqlCreateView( pos,
        ( ( SqlLiteral )Objects.requireNonNull( operands[ 0 ], "replace" ) ).booleanValue(),
        new boolean[ 4 ],
        false,
        ( SqlIdentifier )Objects.requireNonNull( operands[ 1 ], "name" ),
        Objects.requireNonNull( operands[ 3 ], "query" ),
        null,
        null,
        new HashMap<>(),
        null,
        null );
  }
}
