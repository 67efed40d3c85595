/*
 * Two keywords, DISTINCT and ALL, each convertible to a SQL symbol literal at a given parser
 * position.
 */
package org.apache.calcite.sql.graph.util;

import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.parser.SqlParserPos;

public enum GQLReturnKeyword {
    DISTINCT,
    ALL;
    public SqlLiteral symbol(SqlParserPos pos) {
        return SqlLiteral.createSymbol(this, pos);
    }
}
