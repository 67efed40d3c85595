/*
 * Holds a FOR loop of a procedure body: the loop variables, the query that feeds them and the
 * statements run for each row. A null variable or statement list becomes an empty mutable list,
 * while a null query stays null.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Represents a FOR loop over the rows of a query.
 */
public class SqlForQueryStatement extends SqlDdl {

    // Loop variables bound to the query's rows
    private final List<SqlIdentifier> variables;
    private final SqlNode query;
    private final List<SqlNode> bodyStatements;

    public SqlForQueryStatement(SqlParserPos pos, List<SqlIdentifier> variables, SqlNode query, List<SqlNode> bodyStatements) {
        super(new SqlSpecialOperator("FOR_QUERY", SqlKind.OTHER_DDL), pos);
        this.variables = variables != null ? variables : new ArrayList<SqlIdentifier>();
        this.query = query;
        this.bodyStatements = bodyStatements != null ? bodyStatements : new ArrayList<SqlNode>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The operands are the variables followed by the query when it is present; the body
        // statements are left out. For example, variables a and b with query q give [a, b, q].
        List<SqlNode> ops = new ArrayList<SqlNode>();
        ops.addAll(this.variables);
        if (this.query != null) ops.add(this.query);
        return ImmutableList.copyOf(ops);
    }

    public List<SqlIdentifier> getVariables() {
        return variables;
    }

    public SqlNode getQuery() {
        return query;
    }

    public List<SqlNode> getBodyStatements() {
        return bodyStatements;
    }
}
