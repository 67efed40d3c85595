/*
 * Holds one exception-handler clause of a procedure body: the condition names it catches and the
 * statements it runs. A null list of either kind becomes an empty mutable list, and matchesOthers
 * reports whether any condition is OTHERS, ignoring case.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Represents an EXCEPTION WHEN ... THEN ... END block.
 * Can handle a predefined condition or OTHERS.
 */
public class SqlExceptionHandler extends SqlDdl {

    private final List<String> conditions;
    private final List<SqlNode> body;

    public SqlExceptionHandler(SqlParserPos pos, List<String> conditions, List<SqlNode> body) {
        super(new SqlSpecialOperator("EXCEPTION HANDLER", SqlKind.OTHER_DDL), pos);
        this.conditions = conditions != null ? conditions : new ArrayList<String>();
        this.body = body != null ? body : new ArrayList<SqlNode>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the body statements are operands; the condition names are plain strings and are not
        // part of the node tree.
        return ImmutableList.copyOf(this.body);
    }

    public List<String> getConditions() {
        return conditions;
    }

    public List<SqlNode> getBody() {
        return body;
    }

    public boolean matchesOthers() {
        for (String c : conditions) {
            if ("OTHERS".equalsIgnoreCase(c)) return true;
        }
        return false;
    }
}
