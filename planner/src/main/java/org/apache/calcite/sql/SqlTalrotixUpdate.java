package org.apache.calcite.sql;

import java.util.List;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ImmutableNullableList;

/**
 * An UPDATE with a FROM clause: {@code UPDATE target SET ... FROM fromClause WHERE ...}. The FROM
 * clause names the target table, so the rows to update are read from it.
 */
public class SqlTalrotixUpdate extends SqlUpdate {
    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("UPDATE", SqlKind.UPDATE) {
        @Override public SqlCall createCall(SqlLiteral functionQualifier, SqlParserPos pos, SqlNode... operands) {
            return new SqlTalrotixUpdate(pos, operands[0], (SqlNodeList) operands[1], (SqlNodeList) operands[2],
                    operands[3], (SqlSelect) operands[4], (SqlIdentifier) operands[5], operands[6]);
        }
    };
    private SqlNode fromClause;

    public SqlTalrotixUpdate(SqlParserPos pos, SqlNode targetTable, SqlNodeList targetColumnList,
            SqlNodeList sourceExpressionList, SqlNode condition, SqlSelect sourceSelect,
            SqlIdentifier alias, SqlNode fromClause) {
        super(pos, targetTable, targetColumnList, sourceExpressionList, condition, sourceSelect, alias);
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
        if (i == 6) {
            fromClause = operand;
        } else {
            super.setOperand(i, operand);
        }
    }

    /**
     * The source rows are those of the FROM clause rather than of the target table alone; they
     * keep the target's columns, which the FROM clause names by the update's alias.
     */
    @Override public void setSourceSelect(SqlSelect sourceSelect) {
        if (fromClause != null) {
            sourceSelect.getSelectList().set(0, SqlIdentifier.star(ImmutableList.of(getAlias().getSimple(), ""),
                    SqlParserPos.ZERO, ImmutableList.of(SqlParserPos.ZERO, SqlParserPos.ZERO)));
            sourceSelect.setFrom(fromClause);
        }
        super.setSourceSelect(sourceSelect);
    }

    /** Writes the FROM clause between the SET list and the WHERE clause. */
    @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        SqlNode condition = getCondition();
        super.setOperand(3, null);
        super.unparse(writer, leftPrec, rightPrec);
        super.setOperand(3, condition);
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
