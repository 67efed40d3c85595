package org.apache.calcite.sql.graph;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * A graph MATCH: the path pattern ({@link #VERTEX} calls and {@link SqlMatchEdge}s in path order) matched in
 * the graph named by {@link #getFrom()}.
 */
public class SqlMatchPattern extends SqlCall {

    /** Of kind OTHER_FUNCTION, so that the validator registers it in FROM as a query with a namespace of its own. */
    public static final SqlOperator OPERATOR = new SqlSpecialOperator("MATCH_PATTERN", SqlKind.OTHER_FUNCTION) {
        @Override
        public SqlCall createCall(SqlLiteral functionQualifier, SqlParserPos pos, SqlNode... operands) {
            return new SqlMatchPattern(pos, operands[0], (SqlNodeList) operands[1]);
        }
    };

    /** A vertex of the path: operands the alias (or null) and the list of labels. */
    public static final SqlOperator VERTEX = new SqlSpecialOperator("MATCH_VERTEX", SqlKind.OTHER) {
        @Override
        public void unparse(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
            writer.print("(");
            unparseAliasAndLabels(writer, call.operand(0), call.operand(1));
            writer.print(")");
        }
    };

    /** Unparses "alias:label|label" of a vertex or edge; the alias may be null. */
    static void unparseAliasAndLabels(SqlWriter writer, SqlNode alias, SqlNodeList labels) {
        if (alias != null) {
            alias.unparse(writer, 0, 0);
        }
        for (int i = 0; i < labels.size(); i++) {
            writer.print(i == 0 ? ":" : "|");
            labels.get(i).unparse(writer, 0, 0);
        }
    }

    private SqlNode from;
    private SqlNodeList pathPattern;

    /**
     * @param from the graph, usually its name
     * @param pathPattern the path's elements in order
     */
    public SqlMatchPattern(SqlParserPos pos, SqlNode from, SqlNodeList pathPattern) {
        super(pos);
        this.from = from;
        this.pathPattern = pathPattern;
    }

    /** The graph that is matched. */
    public SqlNode getFrom() {
        return from;
    }

    public SqlNodeList getPathPattern() {
        return pathPattern;
    }

    @Override
    public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(from, pathPattern);
    }

    @Override
    public void setOperand(int i, SqlNode operand) {
        switch (i) {
            case 0:
                from = operand;
                break;
            case 1:
                pathPattern = (SqlNodeList) operand;
                break;
            default:
                throw new AssertionError(i);
        }
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        from.unparse(writer, 0, 0);
        writer.keyword("MATCH");
        for (SqlNode element : pathPattern) {
            element.unparse(writer, 0, 0);
        }
    }
}
