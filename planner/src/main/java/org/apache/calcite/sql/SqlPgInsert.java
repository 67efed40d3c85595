/*
 * Parse-tree node for an INSERT with an on-conflict clause. It wraps the plain SqlInsert together
 * with the conflict target columns, a do-nothing flag, the update column and expression lists, and
 * an optional WHERE condition. getOperandList and setOperand share one positional order (0 insert,
 * 1 conflict columns, 2 update columns, 3 update expressions, 4 where), so a change to one must be
 * mirrored in the other.
 */
package org.apache.calcite.sql;

import java.util.List;

import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ImmutableNullableList;

/**
 * A <code>SqlPgInsert</code> is a node of a parse tree which represents an on conflict statement.
 */
public class SqlPgInsert extends SqlCall {
    /**
     * Reports SqlKind.INSERT, so code that branches on the node's kind treats it as an insert.
     */
    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("PG INSERT", SqlKind.INSERT);
    private SqlInsert sqlInsert;
    private SqlNodeList conflictColumns;
    private boolean doNothing;
    private SqlNodeList updateColumnList;
    private SqlNodeList updateExprList;
    private SqlNode whereClause;

    public SqlPgInsert(SqlParserPos pos, SqlInsert sqlInsert, SqlNodeList conflictColumns, boolean doNothing, SqlNodeList updateColumnList,
                       SqlNodeList updateExprList, SqlNode whereClause) {
        super(pos);
        this.sqlInsert = sqlInsert;
        this.conflictColumns = conflictColumns;
        this.doNothing = doNothing;
        this.updateColumnList = updateColumnList;
        this.updateExprList = updateExprList;
        this.whereClause = whereClause;
    }

    public SqlOperator getOperator() {
        return OPERATOR;
    }

    public List<SqlNode> getOperandList() {
        // doNothing is a plain boolean, not a node, so it is absent from the operand list and is
        // reachable only through isDoNothing. The null-tolerant list allows the optional parts to
        // be null.
        return ImmutableNullableList.of(sqlInsert, conflictColumns, updateColumnList, updateExprList, whereClause);
    }

    public void setOperand(int i, SqlNode operand) {
        switch (i) {
            case 0:
                sqlInsert = (SqlInsert) operand;
                break;
            case 1:
                conflictColumns = (SqlNodeList) operand;
                break;
            case 2:
                updateColumnList = (SqlNodeList) operand;
                break;
            case 3:
                updateExprList = (SqlNodeList) operand;
                break;
            case 4:
                whereClause = operand;
                break;
            default:
                // A negative index, or one of 5 or more, fails with an AssertionError carrying the
                // index.
                throw new AssertionError(i);
        }
    }


    public SqlInsert getSqlInsert() {
        return sqlInsert;
    }
    public SqlNodeList getConflictColumns() {
        return conflictColumns;
    }
    public boolean isDoNothing() {
        return doNothing;
    }
    public SqlNodeList getUpdateColumnList() {
        return updateColumnList;
    }
    public SqlNodeList getUpdateExprList() {
        return updateExprList;
    }
    public SqlNode getWhereClause() {
        return whereClause;
    }
}
