package org.apache.calcite.sql;

import java.util.List;

import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ImmutableNullableList;

/**
 * A DELETE with a FROM clause: {@code DELETE FROM target FROM fromClause WHERE ...}. The FROM
 * clause names the target table, so the rows to delete are read from it.
 */
public class SqlTalrotixDelete extends SqlDelete {
    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("DELETE", SqlKind.DELETE) {
        @Override public SqlCall createCall(SqlLiteral functionQualifier, SqlParserPos pos, SqlNode... operands) {
            return new SqlTalrotixDelete(pos, operands[0], operands[1], (SqlSelect) operands[2],
                    (SqlIdentifier) operands[3], operands[4]);
        }
    };
    private SqlNode fromClause;

    public SqlTalrotixDelete(SqlParserPos pos, SqlNode targetTable, SqlNode condition,
            SqlSelect sourceSelect, SqlIdentifier alias, SqlNode fromClause) {
        super(pos, targetTable, condition, sourceSelect, alias);
        this.fromClause = fromClause;
    }

    public SqlNode getFromClause() {
        return fromClause;
    }

    @Override public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override public List<SqlNode> getOperandList() {
        return ImmutableNullableList.<SqlNode>builder().addAll(super.getOperandList()).add(fromClause).build();
    }

    @Override public void setOperand(int i, SqlNode operand) {
        if (i == 4) {
            fromClause = operand;
        } else {
            super.setOperand(i, operand);
        }
    }

    /** The source rows are those of the FROM clause rather than of the target table alone. */
    @Override public void setSourceSelect(SqlSelect sourceSelect) {
        if (fromClause != null) {
            sourceSelect.setFrom(fromClause);
        }
        super.setSourceSelect(sourceSelect);
    }

    /** Writes the FROM clause after the target and before the WHERE clause. */
    @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        SqlNode condition = getCondition();
        super.setOperand(1, null);
        super.unparse(writer, leftPrec, rightPrec);
        super.setOperand(1, condition);
        if (fromClause != null) {
            writer.keyword("FROM");
            SqlWriter.Frame fromFrame = writer.startList(SqlWriter.FrameTypeEnum.FROM_LIST);
            fromClause.unparse(writer, SqlJoin.OPERATOR.getLeftPrec() - 1, SqlJoin.OPERATOR.getRightPrec() - 1);
            writer.endList(fromFrame);
        }
        if (condition != null) {
            writer.keyword("WHERE");
            condition.unparse(writer, 0, 0);
        }
    }
}
