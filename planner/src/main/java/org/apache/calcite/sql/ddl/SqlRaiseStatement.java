/*
 * Represents a RAISE statement as a syntax node with an optional message expression, an optional
 * condition name string and a flag that marks a re-raise. Only the message, when present, is
 * reported as an operand.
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
 * RAISE statement, with an optional message expression.
 */
public class SqlRaiseStatement extends SqlDdl {
    private final SqlNode messageExpr;
    private final String conditionName;
    private final boolean reRaise;

    public SqlRaiseStatement(SqlParserPos pos, SqlNode messageExpr, String conditionName, boolean reRaise) {
        super(new SqlSpecialOperator("RAISE", SqlKind.OTHER_DDL), pos);
        this.messageExpr = messageExpr;
        this.conditionName = conditionName;
        this.reRaise = reRaise;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Builds a mutable list first because the message may be null and ImmutableList.of would
        // reject it. With no message the result is an empty list.
        List<SqlNode> all = new ArrayList<>();
        if (messageExpr != null) {
            all.add(messageExpr);
        }
        return ImmutableList.copyOf(all);
    }

    public SqlNode getMessageExpr() { return messageExpr; }
    public String getConditionName() { return conditionName; }
    public boolean isReRaise() { return reRaise; }
}
