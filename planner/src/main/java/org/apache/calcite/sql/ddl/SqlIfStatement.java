/*
 * Models an IF statement with optional ELSIF and ELSE branches as a syntax node. The condition is
 * either a plain expression or, when the exists flag is set, a query. ELSIF conditions and their
 * blocks sit in two parallel lists matched by index. getOperandList reports only the chosen
 * condition and the THEN block, so the ELSIF and ELSE parts are reached only through their
 * getters.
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
 * IF THEN ELSE statement in stored procedures.
 */
public class SqlIfStatement extends SqlDdl {
    private final boolean isExistsCondition;
    // Query used as the condition when isExistsCondition is set
    private final SqlNode existsQuery;
    private final SqlNode condition;
    private final List<SqlNode> thenBlock;
    private final List<SqlNode> elsifConditions;
    /**
     * Entry i holds the statements that belong to entry i of elsifConditions.
     */
    private final List<List<SqlNode>> elsifBlocks;  // Each ELSIF block list
    private final List<SqlNode> elseBlock;

    public SqlIfStatement(
            SqlParserPos pos,
            boolean isExistsCondition,
            SqlNode existsQuery,
            SqlNode condition,
            List<SqlNode> thenBlock,
            List<SqlNode> elsifConditions,
            List<List<SqlNode>> elsifBlocks,
            List<SqlNode> elseBlock) {
        super(new SqlSpecialOperator("IF", SqlKind.OTHER_DDL), pos);
        this.isExistsCondition = isExistsCondition;
        this.existsQuery = existsQuery;
        this.condition = condition;
        this.thenBlock = thenBlock;
        // Null ELSIF lists become empty lists, so hasElsifBlocks can call isEmpty without a null
        // check. thenBlock and elseBlock are stored as given and may be null.
        this.elsifConditions = elsifConditions != null ? elsifConditions : new ArrayList<SqlNode>();
        this.elsifBlocks = elsifBlocks != null ? elsifBlocks : new ArrayList<List<SqlNode>>();
        this.elseBlock = elseBlock;
    }

    @Override
    public List<SqlNode> getOperandList() {
        List<SqlNode> operands = new ArrayList<>();
        // The exists query is used only when the flag is set and the query is non-null. If the
        // flag is set but the query is null, the plain condition is used instead. With neither
        // present, no condition operand is added.
        if (isExistsCondition && existsQuery != null) {
            operands.add(existsQuery);
        } else if (condition != null) {
            operands.add(condition);
        }
        // ArrayList.addAll throws NullPointerException if thenBlock is null.
        operands.addAll(thenBlock);
        return ImmutableList.copyOf(operands);
    }

    public boolean isExistsCondition() { return isExistsCondition; }
    public SqlNode getExistsQuery() { return existsQuery; }
    public SqlNode getCondition() { return condition; }
    public List<SqlNode> getThenBlock() { return thenBlock; }
    public List<SqlNode> getElsifConditions() { return elsifConditions; }
    public List<List<SqlNode>> getElsifBlocks() { return elsifBlocks; }
    public List<SqlNode> getElseBlock() { return elseBlock; }

    public boolean hasElsifBlocks() {
        // Tests only the conditions list, not elsifBlocks.
        return !elsifConditions.isEmpty();
    }

    public boolean hasElseBlock() {
        return elseBlock != null && !elseBlock.isEmpty();
    }
}
