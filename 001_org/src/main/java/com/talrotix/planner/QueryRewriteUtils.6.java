package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.calcite.rel.hint.HintPredicates;
import org.apache.calcite.rel.hint.HintStrategyTable;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPgInsert;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlUtil;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Litmus;

/**
 * Rewrites parsed SQL trees for the planner: UNNEST expansion, DML fix-ups, INSERT ... ON CONFLICT
 * to MERGE, UPDATE target resolution and hint gathering.
 */
public class QueryRewriteUtils {
    
    /**
     * Builds the per-element expressions for an UNNEST and adds the filter
     * condition that limits the iteration index to the element count
     */
    public static void getUnnestRewrites(RelBuilder relBuilder, int iterIndex, boolean isJsonObject, 
                                         boolean withOrdinality, List<RexNode> exprs, 
                                         List<RexNode> modifiedExprs, List<RexNode> filterExprs)
    {
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        List<RexNode> predicateExprs = new ArrayList<>();

        for (RexNode originalExpr : exprs)
        {
            RexNode expr = originalExpr;
            RexNode modifiedExpr = null;
            // Check if aliased unnest, if so, then unwrap
            boolean isAsOperator = false;
            // An aliased input is unwrapped so the type checks below see the underlying operand.
            // The rewritten expressions are built from that operand.
            if ((originalExpr instanceof RexCall) && (((RexCall)originalExpr).getOperator() instanceof SqlAsOperator)) {
                isAsOperator = true;
                expr = ((RexCall)originalExpr).getOperands().get(0);
            }
            // Expressions of any family other than the ones handled here add nothing to either
            // list.
            if (expr.getType().getFamily() instanceof ArraySqlType) {
                TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) relBuilder.getCluster().getPlanner().
                                                            getContext();

                // Add rewritten expressions for array elements and lengths
                RexNode indexOp = rexBuilder.makeCall(SqlStdOperatorTable.PLUS, 
                                                      rexBuilder.makeLiteral(Integer.valueOf(1),
                                                                             rexBuilder.getTypeFactory().
                                                                                 createSqlType(SqlTypeName.INTEGER)),
                                                      rexBuilder.makeInputRef(
                                                              rexBuilder.getTypeFactory().
                                                              createSqlType(SqlTypeName.INTEGER),
                                                              iterIndex));
                if (plannerContext.getPlannerSettings().isMetadataQueryOnly())
                    indexOp = rexBuilder.makeInputRef(rexBuilder.getTypeFactory().
                                                          createSqlType(SqlTypeName.INTEGER),
                                                      iterIndex);
                // Construct get array length function
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.ARRAY_LENGTH,
                                                       expr,
                                                       rexBuilder.makeLiteral(Integer.valueOf(1),
                                                                              rexBuilder.getTypeFactory().
                                                                                  createSqlType(SqlTypeName.INTEGER))));


                modifiedExpr = rexBuilder.makeCall(SqlStdOperatorTable.ITEM, expr, indexOp);
                modifiedExprs.add(modifiedExpr);
            }
            else if (expr.getType().getFamily().equals(SqlTypeFamily.CHARACTER) ||
                     expr.getType().getFamily().equals(SqlTypeFamily.ANY) ||
                     expr.getType().getFamily().equals(SqlTypeFamily.VARIANT))
            {
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.JSON_LENGTH, expr));
                RelDataTypeFactory tf = rexBuilder.getTypeFactory();
                RelDataType stringType = tf.createSqlType(SqlTypeName.VARCHAR);
                RelDataType nullableStrType = tf.createTypeWithNullability(stringType, true);
                RelDataType intType = tf.createSqlType(SqlTypeName.INTEGER);

                // A JSON object adds two expressions per input and a JSON array adds one. Callers
                // that map output columns by position rely on this count.
                if (isJsonObject) {
                    // Two rewritten expressions added for each element of a json object:
                    // $A - key name
                    // $B - value
                    // {$A} expression
                    modifiedExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
                                                       expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeLiteral("keys($)."),
                                                                           rexBuilder.makeCast(nullableStrType, rexBuilder.makeInputRef(intType, iterIndex))),
                                                       rexBuilder.makeCall(TalrotixSqlOperatorTable.STRING, rexBuilder.makeNullLiteral(stringType)),
                                                       rexBuilder.makeLiteral(Integer.valueOf(0), intType));
                    modifiedExprs.add(modifiedExpr);

                    // {$B} expression
                    modifiedExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
                                                       expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                                               rexBuilder.makeLiteral("$.\""),
                                                                                               modifiedExpr),
                                                                           rexBuilder.makeLiteral("\"")),
                                                       rexBuilder.makeLiteral(Integer.valueOf(65536), intType));
                    modifiedExprs.add(modifiedExpr);
                }
                else {
                    // One rewritten expression added for each element of a json array
                    modifiedExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
                                                       expr,
                                                       rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                                                           rexBuilder.makeLiteral("$."),
                                                                           rexBuilder.makeCast(nullableStrType, rexBuilder.makeInputRef(intType, iterIndex))),
                                                       rexBuilder.makeLiteral(Integer.valueOf(65536), intType));
                    modifiedExprs.add(modifiedExpr);
                }
            }
        }

        // Add expressions for filter condition: index < GREATEST(array length, json length, ...)
        RexNode filterExpr = predicateExprs.get(0);
        if (predicateExprs.size() > 1) {
            for (int i = 1; i < predicateExprs.size(); i++) {
                // Lengths are folded left into nested GREATEST calls, so three inputs give
                // GREATEST(GREATEST(l0, l1), l2).
                filterExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("GREATEST"),
                                                 filterExpr, predicateExprs.get(i));
            }
        }

        // The ordinal column is appended after every element expression, so it is always the last
        // rewritten expression. It carries the raw zero-based index, with no one-based offset.
        if (withOrdinality) {
            // The ordinal is the non-nullable iteration index
            RelDataType intNotNull = rexBuilder.getTypeFactory()
                                         .createTypeWithNullability(rexBuilder.getTypeFactory().
                                             createSqlType(SqlTypeName.INTEGER), false);
            modifiedExprs.add(rexBuilder.makeInputRef(intNotNull, iterIndex));
        }

        // The iteration index is zero-based and runs while it is below the largest length, so with
        // lengths 3 and 5 it takes the values 0 to 4. Inputs shorter than the longest are still
        // indexed past their own end on the later rows.
        filterExprs.add(rexBuilder.makeCall(SqlStdOperatorTable.LESS_THAN,
                                            rexBuilder.makeInputRef(rexBuilder.getTypeFactory().
                                                                        createSqlType(SqlTypeName.INTEGER),
                                                                    iterIndex),
                                                                    filterExpr));

    }
    
    private static void gatherQueryEmulationStats(SqlNode sqlQuery, PlannerSettings plannerSettings) {
        HintStrategyTable stats_hint = HintStrategyTable.builder().
                hintStrategy("ki_hint_fake_row_counts", HintPredicates.SET_VAR).build();

        SqlVisitor<Void> visitor = new SqlBasicVisitor<Void>() {
                public Void visit(SqlCall node) {
                    if (node.getOperator().getKind() == SqlKind.SELECT)
                    {
                        // Only the ki_hint_fake_row_counts hint is resolved here. Hints with no
                        // key-value options are ignored.
                        List<RelHint> hints = SqlUtil.getRelHint(stats_hint, ((SqlSelect)node).getHints());
                        for (RelHint hint: hints)
                            if (!hint.kvOptions.isEmpty())
                                plannerSettings.setQueryEmulationStats(hint.kvOptions);
                    }
                    // Calling the base visitor walks the operands, so selects in subqueries, joins
                    // and set operations are checked too.
                    return super.visit(node);
                }
        };

        sqlQuery.accept(visitor);
    }

    /** 
     * Applies the query fix-ups to a query, or to the conditions, expressions and
     * sources of a DML statement. INSERT ... ON CONFLICT is rewritten to a MERGE.
     */
    public static SqlNode fixUpQueryWrapper(SqlNode sqlQuery, PlannerSettings plannerSettings,
                                       Map<String, String> connectionOptions)
    {
        // The conflict columns and the DO NOTHING flag are stored on the planner settings before
        // the statement is replaced by a MERGE, since the MERGE node no longer carries them. This
        // path returns early, so hint gathering at the end does not run for it.
        if (sqlQuery instanceof SqlPgInsert) {
            // Convert INSERT ... ON CONFLICT to SqlMerge for execution
            SqlPgInsert pgInsert = (SqlPgInsert)sqlQuery;
            // Stash the conflict column list so the merge evaluator can use them
            if (pgInsert.getConflictColumns() != null) {
                List<String> conflictColNames = new ArrayList<>();
                for (SqlNode col : pgInsert.getConflictColumns()) {
                    // Conflict columns are cast to identifiers and read as simple names, so each
                    // must be a single unqualified name.
                    conflictColNames.add(((SqlIdentifier)col).getSimple());
                }
                plannerSettings.setPgInsertConflictColumns(conflictColNames);
            }
            // Stash the do nothing action
            plannerSettings.setPgInsertDoNothing(pgInsert.isDoNothing());
            sqlQuery = rewritePgInsertToMerge(pgInsert);
            return sqlQuery;
        } else if (sqlQuery instanceof SqlInsert || sqlQuery instanceof SqlUpdate ||
                   sqlQuery instanceof SqlDelete || sqlQuery instanceof SqlMerge ) {
            // Fix up the conditions, expressions and sources of each statement type
            if (sqlQuery instanceof SqlDelete) {
                SqlDelete sqlDelete = (SqlDelete) sqlQuery;
                SqlNode condition = sqlDelete.getCondition();
                // A null result from fixUpQuery keeps the existing operand. The operand indexes
                // here follow Calcite's operand layout for each statement type: condition 1 for
                // DELETE; source list 2 and condition 3 for UPDATE; source 2 for INSERT; condition
                // 1 and source 2 for MERGE.
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlDelete.setOperand( 1, newCondition);
            }
            else if (sqlQuery instanceof SqlUpdate) {
                SqlUpdate sqlUpdate = (SqlUpdate) sqlQuery;
                if (sqlUpdate.getFromClause() != null) {
                    SqlNode fromClause = sqlUpdate.getFromClause();
                    // When a FROM clause is present, the target is matched against a FROM entry
                    // and takes its alias from there, so an alias on the target itself is
                    // rejected.
                    if (sqlUpdate.getAlias() != null) {
                        throw new RuntimeException("Alias name is not allowed for target table " + 
                                "if FROM clause is specified");
                    }
                    boolean nameMatched = QueryRewriteUtils.rewriteUpdateFromClause(fromClause, sqlUpdate);
                    if (!nameMatched) {
                        throw new RuntimeException("Target table specified must be in the FROM clause");
                    }
                }
                else {
                    // Without a FROM clause the result is ignored. The call only normalizes the
                    // target and its alias.
                    QueryRewriteUtils.rewriteUpdateTarget((SqlIdentifier)sqlUpdate.getTargetTable(),
                            sqlUpdate.getAlias(), sqlUpdate);
                }
                SqlNode condition = sqlUpdate.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlUpdate.setOperand( 3, newCondition);
                SqlNode expression = sqlUpdate.getSourceExpressionList();
                SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                if (newExpression != null) {
                    sqlUpdate.setOperand( 2, newExpression);
                }
            } else if (sqlQuery instanceof SqlInsert) {
                SqlInsert sqlInsert = (SqlInsert) sqlQuery;
                SqlNode sqlSelect = sqlInsert.getSource();
                SqlNode newSelect = fixUpQuery( sqlSelect, plannerSettings, connectionOptions);
                if (newSelect != null) 
                    sqlInsert.setOperand( 2, newSelect);
            } else if (sqlQuery instanceof SqlMerge) {
                SqlMerge sqlMerge = (SqlMerge) sqlQuery;
                SqlNode condition = sqlMerge.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null)
                    sqlMerge.setOperand( 1, newCondition);
                SqlNode source = sqlMerge.getSourceTableRef();
                SqlNode newSource = fixUpQuery(source, plannerSettings, connectionOptions);
                if (newSource != null)
                    sqlMerge.setOperand( 2, newSource);
                SqlUpdate updateCall = sqlMerge.getUpdateCall();
                if (updateCall != null) {
                    SqlNode expression = updateCall.getSourceExpressionList();
                    SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                    if (newExpression != null) {
                        updateCall.setOperand( 2, newExpression);
                    }
                }
                SqlInsert insertCall = sqlMerge.getInsertCall();
                if (insertCall != null) {
                    SqlNode insertSource = insertCall.getSource();
                    SqlNode newInsertSource = fixUpQuery(insertSource, plannerSettings, connectionOptions);
                    if (newInsertSource != null) {
                        insertCall.setOperand( 2, newInsertSource);
                    }
                }
            }
        } else {
            sqlQuery = fixUpQuery(sqlQuery, plannerSettings, connectionOptions);
        }
        // Gather query emulation stats from the hints
        gatherQueryEmulationStats( sqlQuery, plannerSettings);
        return sqlQuery;
    }


    /**
     * Rewrite INSERT ... ON CONFLICT to SqlMerge.
     *
     * The mapping is as follows:
     * - {@code INSERT INTO table (columns) source} maps to
     *   {@code MERGE INTO table USING (source) AS excluded (columns)
     *   ON table.conflictCols = excluded.conflictCols
     *   WHEN NOT MATCHED THEN INSERT (columns) VALUES (excluded.columns)}.
     * - {@code ON CONFLICT (conflictCols) DO NOTHING} produces a merge without an update clause.
     * - {@code ON CONFLICT (conflictCols) DO UPDATE SET updates} maps to
     *   {@code MERGE ... WHEN MATCHED THEN UPDATE SET updates}.
     * - For multi-column conflict targets, generates compound AND conditions in the merge
     *   ON clause (e.g. {@code table.col1 = excluded.col1 AND table.col2 = excluded.col2}).
     * - If the INSERT omits the column list ({@code INSERT INTO table SELECT ...}), or there
     *   is no conflict column list, or a WHERE clause is given, an exception is thrown.
     *
     * @param pgInsert the SqlPgInsert node to rewrite
     * @return a SqlMerge node equivalent to the input {@code INSERT ... ON CONFLICT} statement
     */
    private static SqlNode rewritePgInsertToMerge(SqlPgInsert pgInsert)
    {
        SqlParserPos pos = pgInsert.getParserPosition();
        SqlInsert insert = pgInsert.getSqlInsert();
        SqlNode targetTable = insert.getTargetTable();
        SqlNodeList insertColumns = insert.getTargetColumnList();
        SqlNode source = insert.getSource();
        SqlNodeList conflictCols = pgInsert.getConflictColumns();

        // Validate preconditions
        if (insertColumns == null || insertColumns.size() == 0) {
            throw new RuntimeException("INSERT ... ON CONFLICT requires an explicit column list");
        }
        if (conflictCols == null || conflictCols.size() == 0) {
            if (pgInsert.isDoNothing()) {
                throw new RuntimeException("ON CONFLICT DO NOTHING requires a conflict column list");
            } else {
                throw new RuntimeException("ON CONFLICT DO UPDATE requires a conflict column list");
            }
        }
        if (pgInsert.getWhereClause() != null) {
            throw new RuntimeException("WHERE clause on ON CONFLICT DO UPDATE is not yet supported");
        }

        // Create the merge 'USING' subquery: (source) AS excluded (insert_col1, insert_col2, ...)
        // The insert columns are appended as extra operands of the AS call.
        SqlIdentifier excludedId = new SqlIdentifier("excluded", pos);
        List<SqlNode> asOperands = new ArrayList<>();
        asOperands.add(source);       // subquery
        asOperands.add(excludedId);   // alias name
        // Add each insert target column as a column alias e.g. subquery AS excluded(a_col,...)
        for (SqlNode col : insertColumns) {
            SqlIdentifier colId = (SqlIdentifier)col;
            // Column aliases keep the insert column order, so the excluded columns line up with
            // the source columns by position.
            asOperands.add(new SqlIdentifier(colId.getSimple(), pos));
        }
        SqlNode mergeSource = SqlStdOperatorTable.AS.createCall(pos, asOperands);

        // Build the ON clause: table.col1 = excluded.col1 AND table.col2 = excluded.col2 ...
        List<SqlNode> conditions = new ArrayList<>();
        String tableQualifier;
        if (targetTable instanceof SqlIdentifier) {
            SqlIdentifier tableId = (SqlIdentifier)targetTable;
            // Use the last part of a possibly qualified name (e.g. schema.tablename)
            tableQualifier = tableId.names.get(tableId.names.size() - 1);
        } else {
            tableQualifier = targetTable.toString();
        }
        for (SqlNode conflictCol : conflictCols) {
            SqlIdentifier colId = (SqlIdentifier)conflictCol;
            String colName = colId.getSimple();
            SqlIdentifier leftSide  = new SqlIdentifier(
                Arrays.asList(tableQualifier, colName), pos);
            SqlIdentifier rightSide = new SqlIdentifier(
                Arrays.asList("excluded", colName), pos);
            SqlNode eq = SqlStdOperatorTable.EQUALS.createCall(pos, leftSide, rightSide);
            conditions.add(eq);
        }
        // Combine the conditions with AND when there's multiple
        SqlNode onCondition;
        if (conditions.size() == 1) {
            onCondition = conditions.get(0);
        } else {
            // Two or more conflict columns are joined with AND as a balanced tree. One column is
            // used as is.
            onCondition = createBalancedCall(SqlStdOperatorTable.AND, conditions, 0, conditions.size());
        }
        
        // Create a SqlUpdate node for the WHEN MATCHED THEN UPDATE clause
        // Note that if this is DO NOTHING, update should be null
        SqlUpdate updateCall = null;
        // A DO UPDATE reuses the ON CONFLICT SET columns and expressions unchanged, with no
        // condition or alias. DO NOTHING leaves the update null, so matched rows are left alone.
        if (!pgInsert.isDoNothing()) {
            updateCall = new SqlUpdate(pos, targetTable,
                               pgInsert.getUpdateColumnList(),
                               pgInsert.getUpdateExprList(),
                               null, null, null, null);
        }

        /* Create an insert call with the insert values */
        // Values come from the excluded alias: excluded.c0, excluded.c1, ...
        // wrapped in a ROW call inside a VALUES call.
        SqlNodeList insertValuesNodes = new SqlNodeList(pos);
        for (SqlNode col : insertColumns) {
            SqlIdentifier colId = (SqlIdentifier)col;
            // Each inserted value is read from the excluded alias by the same column name, so
            // column a is filled from excluded.a.
            insertValuesNodes.add(new SqlIdentifier(Arrays.asList("excluded", colId.getSimple()), pos));
        }
        SqlBasicCall valuesRow = (SqlBasicCall) SqlStdOperatorTable.ROW.createCall(pos, insertValuesNodes.toArray(new SqlNode[0]));
        SqlBasicCall valuesCall = (SqlBasicCall) SqlStdOperatorTable.VALUES.createCall(pos, valuesRow);

        // Empty keyword list for the insert
        SqlNodeList emptyKeywordList = new SqlNodeList(pos);
        // The insert reuses the original column list node, so its column order matches the VALUES
        // row.
        SqlInsert insertCall = new SqlInsert(pos, emptyKeywordList, targetTable, valuesCall, insertColumns);

        return new SqlMerge(pos, targetTable, onCondition, mergeSource, 
                            updateCall, insertCall, null, null);
    }


    public static SqlNode createBalancedCall(SqlOperator op, List<SqlNode> nodeList, int start, int end)
    {
        // Builds a balanced tree of binary calls, so the nesting depth is
        // log(n) rather than n for a long list of operands.
        assert start < end && end <= nodeList.size();
        // A single-element range returns the node itself and makes no call.
        if ((start + 1) == end) {
            return nodeList.get(start);
        }
        // The range is split at its midpoint, so start 0 and end 5 give mid 2, a left subtree over
        // [0, 2) and a right subtree over [2, 5). The range must be non-empty.
        int mid = ((end - start) / 2) + start;
        SqlNode leftNode = createBalancedCall(op, nodeList, start, mid);
        SqlNode rightNode = createBalancedCall(op, nodeList, mid, end);
        return op.createCall(new SqlNodeList(ImmutableList.of(leftNode, rightNode), SqlParserPos.ZERO));
    }
    
    /**
     * Checks whether the given table (and alias) names the update's target table
     * and, if so, sets the target table and its alias on the update call.
     *
     * @param identifierNode table name to match against the target table
     * @param aliasNode alias of the table, or null if none was given
     * @param updateCall Update call from which to extract the targetTable node
     * @return True if the name matches the targetTable, else false
     */
    public static boolean rewriteUpdateTarget(SqlIdentifier identifierNode,
            SqlIdentifier aliasNode, SqlUpdate updateCall) {
        if (identifierNode == null || updateCall == null) {
            return false;
        }
        SqlIdentifier targetTable = (SqlIdentifier)updateCall.getTargetTable();
        SqlIdentifier targetTableAlias = null;
        if (updateCall.getAlias() != null) {
            targetTableAlias = updateCall.getAlias();
        }
        boolean nameMatched = false;
        if (aliasNode != null) {
            // If alias and targetTableAlias is equal and
            // identifier node and targetTable exactly matches,
            // then that's a valid match, and output should have 
            // targetTable AS aliasNode
            // Alternatively, if the target table name equals the
            // alias, this is still valid
            if (targetTableAlias != null &&
                    targetTableAlias.equals(aliasNode) &&
                    targetTable.equals(identifierNode))
            {
                nameMatched = true;
            }
            // A single-part target name that equals the alias, ignoring case, also counts as a
            // match, even when the target carries no alias of its own.
            if (targetTable.names.size() == 1 && 
                    targetTable.names.get(0).equalsIgnoreCase(aliasNode.getSimple()))
            {
                nameMatched = true;
            }
        } else {
            // No alias, so stick with table name
            if (identifierNode.equalsDeep(targetTable, Litmus.IGNORE)) {
                if (targetTableAlias == null) {
                    int size = identifierNode.names.size();
                    aliasNode =
                            new SqlIdentifier(size == 1 ?
                            identifierNode.names.get(0) :
                         identifierNode.names.get(identifierNode.names.size() - 1),
                         SqlParserPos.ZERO
                         );
                    nameMatched = true;
                }
            }
        }
        if (nameMatched) {
            // On a match the target is replaced by the FROM entry's name and given that alias,
            // both cloned without parser positions.
            if (aliasNode != null) {
                updateCall.setOperand(0,
                        identifierNode.clone(SqlParserPos.ZERO));
                updateCall.setAlias(
                        (SqlIdentifier)aliasNode.clone(SqlParserPos.ZERO));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches the FROM clause depth-first, left input before right, and stops at the first table
     * or alias that names the update target.
     */
    public static boolean rewriteUpdateFromClause(SqlNode fromClause, SqlUpdate updateCall) {
        List<SqlKind> kinds = ImmutableList.of(SqlKind.JOIN, SqlKind.IDENTIFIER, SqlKind.AS);
        boolean nameMatched = false;
        SqlNode currentNode = fromClause;
        SqlNode identifierNode = null;
        SqlNode aliasNode = null;

        switch (fromClause.getKind()) {
            case JOIN: {
                SqlJoin joinNode = (SqlJoin)fromClause;
                SqlNode leftNode = joinNode.getLeft();
                SqlNode rightNode = joinNode.getRight();
                // A join where neither input is a table, alias or join cannot hold the target and
                // is rejected without descending.
                if (!leftNode.getKind().belongsTo(kinds) && !rightNode.getKind().belongsTo(kinds)) {
                    return false;
                }
                List<SqlNode> joinInputs = new ArrayList<>();
                joinInputs.add(leftNode);
                joinInputs.add(rightNode);
                for (int i = 0; i < joinInputs.size(); ++i) {
                    currentNode = joinInputs.get(i);
                    switch (currentNode.getKind()) {
                        case AS: 
                        case IDENTIFIER: 
                        case JOIN: {
                            nameMatched = rewriteUpdateFromClause(currentNode, updateCall);
                            break;
                        }
                        default:
                            break;
                    }
                    if (nameMatched) return true;
                }
                break;
            }
            case AS: 
            case IDENTIFIER: {
                if (currentNode.getKind() == SqlKind.AS) {
                    SqlCall asNode = (SqlCall)currentNode;
                    aliasNode = (SqlNode)asNode.getOperandList().get(1);
                    // An alias over a subquery leaves the identifier null, so it never matches the
                    // target.
                    if (((SqlNode)asNode.getOperandList().get(0)).getKind() == SqlKind.IDENTIFIER) {
                        identifierNode = (SqlNode)asNode.getOperandList().get(0);
                    }
                } else if (currentNode.getKind() == SqlKind.IDENTIFIER) {
                    identifierNode = currentNode;
                }

                if (identifierNode != null) {
                    nameMatched = rewriteUpdateTarget((SqlIdentifier)identifierNode,
                    (SqlIdentifier)aliasNode, updateCall);
                    if (nameMatched) return true;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return false;
    }

    public static SqlNode rewriteBiToolCustomLiteral(SqlNode literal, String prefix)
    {
        if (literal instanceof SqlCharStringLiteral &&
                ((SqlCharStringLiteral)literal).getValueAs(String.class).startsWith(prefix)) {
            String constant = ((SqlCharStringLiteral)literal).getValueAs(String.class);
            // Drops the prefix, one character after it and the final character, so with prefix fn
            // the value fn{abc} gives abc. The value must be at least two characters longer than
            // the prefix or substring throws.
            constant = constant.substring((prefix.length() + 1), (constant.length() - 1));
            return SqlLiteral.createCharString(constant, SqlParserPos.ZERO);
        }
        return literal;
    }
}
