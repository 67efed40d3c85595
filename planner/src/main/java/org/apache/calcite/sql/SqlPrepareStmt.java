/*
 * Parse-tree node for a PREPARE statement that holds the statement name and the statement node to
 * prepare, both set once in the constructor. getOperandList returns null, so the two parts are
 * reached only through getStmtName and getStmt.
 */
package org.apache.calcite.sql;

import java.util.List;

import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlPrepareStmt extends SqlCall {

    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator(
            "PREPARE",
            SqlKind.OTHER);
    private final SqlIdentifier stmtName;
    private final SqlNode stmt;

    public SqlPrepareStmt( SqlParserPos pos, SqlIdentifier stmtName, SqlNode stmt)
    {
        super(pos);
        this.stmtName = stmtName;
        this.stmt = stmt;
    }

    @Override
    public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return null;
    }

    public SqlIdentifier getStmtName()
    {
        return stmtName;
    }

    public SqlNode getStmt()
    {
        return stmt;
    }
}
