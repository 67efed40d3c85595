/*
 * Represents a WHILE loop as a syntax node holding a condition and the body statements. Unlike the
 * FOR node, the body is stored as given and may be null. getOperandList reports the condition
 * followed by the body.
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
 * WHILE loop statement in stored procedures.
 */
public class SqlWhileStatement extends SqlDdl {
    private final SqlNode condition;
    private final List<SqlNode> bodyStatements;

    public SqlWhileStatement(SqlParserPos pos, SqlNode condition, List<SqlNode> bodyStatements) {
        super(new SqlSpecialOperator("WHILE", SqlKind.OTHER_DDL), pos);
        this.condition = condition;
        this.bodyStatements = bodyStatements;
    }

    @Override
    public List<SqlNode> getOperandList() {
        List<SqlNode> operands = new ArrayList<>();
        // The condition is always added first, so a null condition makes ImmutableList.copyOf
        // throw NullPointerException. A null body just adds nothing.
        operands.add(condition);
        if (bodyStatements != null) {
            operands.addAll(bodyStatements);
        }
        return ImmutableList.copyOf(operands);
    }

    public SqlNode getCondition() { return condition; }
    public List<SqlNode> getBodyStatements() { return bodyStatements; }
}
