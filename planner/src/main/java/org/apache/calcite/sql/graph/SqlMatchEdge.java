package org.apache.calcite.sql.graph;

import java.util.Arrays;
import java.util.List;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * An edge of a graph MATCH path pattern: {@code -[alias:label|...]->} (OUT),
 * {@code <-[...]-} (IN) or {@code -[...]-} (BOTH, either direction).
 */
public class SqlMatchEdge extends SqlCall {

    /** The direction in which the edge is followed, from the vertex before it in the path. */
    public enum EdgeDirection {
        IN,
        OUT,
        BOTH
    }

    public static final SqlOperator OPERATOR = new SqlSpecialOperator("MATCH_EDGE", SqlKind.OTHER);

    private SqlIdentifier alias;
    private SqlNodeList labels;
    private final EdgeDirection direction;

    /**
     * @param alias the edge variable, or null
     * @param labels the labels the edge may have; empty for any label
     */
    public SqlMatchEdge(SqlParserPos pos, SqlIdentifier alias, SqlNodeList labels, EdgeDirection direction) {
        super(pos);
        this.alias = alias;
        this.labels = labels;
        this.direction = direction;
    }

    public SqlIdentifier getAlias() {
        return alias;
    }

    public SqlNodeList getLabels() {
        return labels;
    }

    public EdgeDirection getDirection() {
        return direction;
    }

    @Override
    public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return Arrays.asList(alias, labels);
    }

    @Override
    public void setOperand(int i, SqlNode operand) {
        switch (i) {
            case 0:
                alias = (SqlIdentifier) operand;
                break;
            case 1:
                labels = (SqlNodeList) operand;
                break;
            default:
                throw new AssertionError(i);
        }
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.print(direction == EdgeDirection.IN ? "<-[" : "-[");
        SqlMatchPattern.unparseAliasAndLabels(writer, alias, labels);
        writer.print(direction == EdgeDirection.OUT ? "]->" : "]-");
    }
}
