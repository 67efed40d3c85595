/*
 * Rewrites parsed SQL trees and Calcite logical plans so that later validation and execution
 * stages receive forms they can handle. On the SQL side, fixUpQueryWrapper sends each
 * query-bearing part of an INSERT, UPDATE, DELETE or MERGE, or a whole query, through fixUpQuery.
 * Its shuttle replaces PG catalog calls, casts, BI-tool marker literals and table functions, and a
 * follow-up step creates the external tables that some of those functions were swapped for. On the
 * plan side, preProcessRel removes subqueries and correlation, getOptimizedRel drives a fixed
 * sequence of HEP subprograms through executePlan and ends in optimizeJoins, and postProcessRel
 * runs that pipeline again over the stored scalar-subquery plans. State shared between these steps
 * lives in the planner context, cast to TalrotixPlannerContext: recursive views, the
 * scalar-subquery map, the final row type and the schema used to find SYSTEM.ITER. The static
 * enableViz flag is read by both hepPlan and executePlan.
 */
package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.midadex.protocol.CreateTableExternalResponse;
import com.midadex.protocol.ShowModelResponse;
import com.midadex.protocol.generate_sql_internal_response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.calcite.DataContexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.ViewExpanders;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.visualizer.RuleMatchVisualizer;
import org.apache.calcite.rel.TalrotixRelValditiyChecker;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.UncollectJson;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.hint.HintPredicates;
import org.apache.calcite.rel.hint.HintStrategyTable;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalRepeatUnion;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.FilterToMatchRule;
import org.apache.calcite.rel.rules.FixAggregateProjectFieldOrder;
import org.apache.calcite.rel.rules.HyperGraph;
import org.apache.calcite.rel.rules.JoinToTalrotixMultiJoinRule;
import org.apache.calcite.rel.rules.TalrotixFilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.TalrotixMaterializeRemoteQueryVisitor;
import org.apache.calcite.rel.rules.TalrotixSemiJoinRule;
import org.apache.calcite.rel.rules.TalrotixStarSemiJoinReductionRule;
import org.apache.calcite.rel.rules.OrListRewriteRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.TalrotixRexExecutorImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexExecutor;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.sql.SqlAsOperator;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInputTablesOperator;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJdbcDataTypeName;
import org.apache.calcite.sql.SqlJdbcFunctionCall;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLambda;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPgInsert;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnnestOperator;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.SqlUtil;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlArrayValueConstructor;
import org.apache.calcite.sql.fun.SqlCursorConstructor;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.fun.SqlQuantifyOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlShuttle;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.RelFieldTrimmer;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.GraphNodeReplacer;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Litmus;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Static;
import org.apache.calcite.util.TimestampString;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that run Calcite HEP rule programs over logical plans and rewrite parsed SQL
 * trees before validation. The planning phases are driven by the planner context, which must be a
 * TalrotixPlannerContext for every entry point that casts it.
 */
public class QueryRewriteUtils {

    /**
     * Process-wide debugging switch read by hepPlan and executePlan. When true, each HEP run
     * attaches a RuleMatchVisualizer and writes its output to a fixed log directory once
     * findBestExp returns. Because the field is static and mutable, setting it affects every
     * planning thread at once, and every run writes under the same file name prefix.
     */
    public static boolean enableViz = false;

    /**
     * Convenience overload that fixes the match order to TOP_DOWN. The order only matters when
     * followPlanChanges is true, because the main overload sets a match order just in its
     * rule-collection branch; with false, each rule becomes a separate instruction and the order
     * argument is not used.
     */
    public static RelNode hepPlan(RelNode basePlan,
        boolean followPlanChanges,
        RelMetadataProvider mdProvider,
        RexExecutor executorProvider,
        RelTraitSet targetTraits,
        RelOptRule... rules) {
        return hepPlan(basePlan,
            followPlanChanges,
            mdProvider,
            executorProvider,
            HepMatchOrder.TOP_DOWN,
            targetTraits,
            rules);
    }

    /**
     * Builds a one-off HEP program from the given rules and runs it to a fixed point over
     * basePlan, returning the rewritten root. followPlanChanges picks the program shape. True puts
     * all rules into one collection under the given order, so they are tried together at each
     * vertex until none fires. False adds each rule as its own instruction, so one rule runs to
     * completion before the next one starts, in array order. The new HEP planner reuses the
     * context of basePlan's cluster planner, so rules running in it can reach the same planner
     * context.
     */
    public static RelNode hepPlan(RelNode basePlan,
        boolean followPlanChanges,
        RelMetadataProvider mdProvider,
        RexExecutor executorProvider,
        HepMatchOrder order,
        RelTraitSet targetTraits,
        RelOptRule... rules) {
        // Instructions run in the order they are added, so the match limit added next governs the
        // rule instructions added after it.
        HepProgramBuilder programBuilder = new HepProgramBuilder();

        // Limit match iterations when JOIN_PUSH_TRANSITIVE_PREDICATES is the only rule
        if (rules.length == 1 &&
                rules[0].equals(CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES)) {
            // The cap of 500 matches applies only when JOIN_PUSH_TRANSITIVE_PREDICATES is the one
            // and only rule; passed together with any other rule, it runs with no cap.
            programBuilder.addMatchLimit(500);
        }

        if (followPlanChanges) {
             programBuilder.addMatchOrder(order);
             programBuilder =
                 programBuilder.addRuleCollection(ImmutableList.copyOf(
                     rules));
        } else {
            for (RelOptRule r : rules) {
                programBuilder.addRuleInstance(r);
            }
        }

        HepPlanner planner = new HepPlanner(
            programBuilder.build(),
            basePlan.getCluster().getPlanner().getContext());

        // A non-null executor goes onto both the cluster's planner and the new HEP planner, so
        // constant reduction inside these rules and any later work on the cluster planner use the
        // same executor. Null leaves the cluster planner's current executor in place.
        if (executorProvider != null) {
            basePlan.getCluster().getPlanner().setExecutor(executorProvider);
            planner.setExecutor(executorProvider);
        }

        planner.setRoot(basePlan);
        // Trait sets are compared by reference, so an equal but distinct instance still triggers
        // changeTraits; the target is simplified before it is requested.
        if (basePlan.getTraitSet() != targetTraits) {
            planner.changeTraits(basePlan, targetTraits.simplify());
        }

        // The visualizer must be attached before findBestExp so that it records rule matches as
        // they fire; its file is written only after planning completes.
        RuleMatchVisualizer viz = null;
        if (enableViz) {
            viz = new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
            viz.attachTo(planner);
        }
        RelNode optimizedRelNode = planner.findBestExp();
        if (viz != null) {
            viz.writeToFile();
        }

        return optimizedRelNode;
    }

    /**
     * Creates a HepProgram subprogram with a single rule set and the specified
     * match order.
     *
     * This helper method reduces boilerplate when building multi-phase
     * optimization pipelines. Instead of:
     * <pre>
     * programBuilder.addSubprogram(HepProgram.builder()
     *     .addMatchOrder(HepMatchOrder.TOP_DOWN)
     *     .addRuleCollection(ImmutableList.copyOf(rules))
     *     .build());
     * </pre>
     *
     * Write:
     * <pre>
     * programBuilder.addSubprogram(
     *     subprogram(HepMatchOrder.TOP_DOWN, rules));
     * </pre>
     *
     * For rules defined as List&lt;RelOptRule&gt;, use the overload that
     * accepts a List parameter.
     *
     * @param order The match order for rule application (TOP_DOWN, BOTTOM_UP,
     *              etc.)
     * @param rules The rules to include in this subprogram
     * @return A configured HepProgram subprogram ready for addSubprogram()
     */
    private static HepProgram subprogram(HepMatchOrder order,
                                         RelOptRule... rules) {
        // ImmutableList.copyOf rejects null elements, so a null entry in rules fails here with a
        // NullPointerException while the program is built, not later during planning.
        return HepProgram.builder()
            .addMatchOrder(order)
            .addRuleCollection(ImmutableList.copyOf(rules))
            .build();
    }

    /**
     * Creates a HepProgram subprogram with a single rule set and the specified
     * match order.
     *
     * Overload for List&lt;RelOptRule&gt; - see the varargs version for full
     * documentation.
     *
     * @param order The match order for rule application
     * @param rules The rules to include in this subprogram
     * @return A configured HepProgram subprogram
     */
    private static HepProgram subprogram(HepMatchOrder order,
                                         List<RelOptRule> rules) {
        // Same construction as the varargs overload; the list is copied, so later changes to the
        // caller's list do not reach the built subprogram.
        return HepProgram.builder()
            .addMatchOrder(order)
            .addRuleCollection(ImmutableList.copyOf(rules))
            .build();
    }

    /**
     * Creates a HepProgram subprogram with a limited number of rule match
     * iterations.
     *
     * @param limit The maximum number of rule match iterations
     * @param order The match order for rule application
     * @param rules The rules to include in this subprogram
     * @return A configured HepProgram subprogram with a match limit
     */
    private static HepProgram subprogramWithLimit(int limit,
                                                  HepMatchOrder order,
                                                  RelOptRule... rules) {
        // The limit instruction sits before the match order and the rule collection inside this
        // subprogram, so it caps the matches of this subprogram's rules only, not those of sibling
        // subprograms in the enclosing program.
        return HepProgram.builder()
            .addMatchLimit(limit)
            .addMatchOrder(order)
            .addRuleCollection(ImmutableList.copyOf(rules))
            .build();
    }

    /**
     * Creates a HepProgram subprogram with a limited number of rule match
     * iterations.
     *
     * @param limit The maximum number of rule match iterations
     * @param order The match order for rule application
     * @param rules The rules to include in this subprogram
     * @return A configured HepProgram subprogram with a match limit
     */
    private static HepProgram subprogramWithLimit(int limit,
                                                  HepMatchOrder order,
                                                  List<RelOptRule> rules) {
        // List form of subprogramWithLimit; the list is copied into an immutable one when the
        // subprogram is built.
        return HepProgram.builder()
            .addMatchLimit(limit)
            .addMatchOrder(order)
            .addRuleCollection(ImmutableList.copyOf(rules))
            .build();
    }

    /**
     * Executes a HepProgram on a RelNode and returns the optimized result,
     * with optional visualization.
     *
     * @param programBuilder The HepProgramBuilder with configured subprograms
     * @param basePlan The input RelNode to optimize
     * @param executor Optional RexExecutor (can be null)
     * @return The optimized RelNode
     */
    private static RelNode executePlan(HepProgramBuilder programBuilder,
                                       RelNode basePlan,
                                       RexExecutor executor) {
        // The HEP planner shares the cluster planner's context, which keeps TalrotixPlannerContext
        // reachable from rules running inside it.
        HepPlanner planner = new HepPlanner(
            programBuilder.build(),
            basePlan.getCluster().getPlanner().getContext());

        // Every call to executePlan in this class passes null, so the cluster planner keeps the
        // executor installed earlier, such as the TalrotixRexExecutorImpl set by preProcessRel and
        // getOptimizedRel. When an executor is given, both planners receive it, as in hepPlan.
        if (executor != null) {
            basePlan.getCluster().getPlanner().setExecutor(executor);
            planner.setExecutor(executor);
        }

        // The rewritten plan comes back from findBestExp; callers must use that return value,
        // which is what every caller here assigns back to rel.
        planner.setRoot(basePlan);

        // Optional visualization for debugging
        if (enableViz) {
            // Same visualizer flow as in hepPlan, returning early so the file is written after
            // planning and before the result is handed back.
            RuleMatchVisualizer viz =
                new RuleMatchVisualizer("/opt/midadex/sql/logs/", "calcite_viz");
            viz.attachTo(planner);
            RelNode result = planner.findBestExp();
            viz.writeToFile();
            return result;
        }

        return planner.findBestExp();
    }

    /**
     * Normalizes a freshly converted logical plan before optimization, in an order where each step
     * relies on the one before: subqueries are removed, the validity checker rejects invalid
     * trees, correlated JSON unnesting is rewritten, the decorrelator runs (twice when leftover
     * correlates had to be flattened), remaining JSON unnesting is expanded, and aggregate
     * semi-join reduction runs if enabled. It then records SQL text for each recursive CTE step in
     * the planner context. Throws RuntimeException when the checker counts invalid nodes or when
     * any LogicalCorrelate survives all passes.
     */
    public static RelNode preProcessRel(
            RelNode rel,
            TalrotixSchema rootSchema,
            PlannerSettings plannerSettings) {
        // The planner context must be a TalrotixPlannerContext, or this cast throws
        // ClassCastException; here it is read only for the recursive-view map filled at the end.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) rel.getCluster()
            .getPlanner().getContext();
        // Installs an executor with an empty data context on the cluster planner, so constant
        // reduction in the rules below evaluates expressions without any query-time values.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));

        // SUBQUERY REMOVAL EXSISTS,IN,SCALAR_QUERY,SOME,ALL
        HepProgramBuilder preProcess = new HepProgramBuilder();
        preProcess.addSubprogram(
            subprogram(HepMatchOrder.TOP_DOWN,
                       TalrotixRuleSets.SUBQUERY_REMOVAL_RULES));
        // Subquery removal runs before anything else, so the validity check and the decorrelation
        // passes, which look only at relational nodes such as LogicalCorrelate, see subqueries in
        // their relational form.
        rel = executePlan(preProcess, rel, null);
        // One RelBuilder over the plan's cluster, created with no schema, serves both decorrelator
        // runs and the UncollectJson rewrites, so every node they build shares the same cluster
        // and RexBuilder.
        final RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(rel.getCluster(), null);

        // Check rel validity before decorrelation
        TalrotixRelValditiyChecker valditiyChecker = new TalrotixRelValditiyChecker();
        // Runs the validity check on the subquery-free tree; any invalid node count above zero
        // aborts planning with the checker's own message before decorrelation starts.
        valditiyChecker.go(rel);
        if (valditiyChecker.getInvalidCount() > 0) {
            throw new RuntimeException(valditiyChecker.getErrorMessage());
        }

        // Before decorrelation, transform correlated JSON_EACH/JSON_ARRAY_ELEMENTS
        // to uncorrelated form that RelDecorrelator can handle
        rel = decorrelateUncollectJson(rel, relBuilder);

        // Run RelDecorrelator first on the fully-formed tree,
        // then flatten any remaining correlated joins that couldn't be decorrelated
        rel = RelDecorrelator.decorrelateQuery(rel, relBuilder);

        // After initial decorrelation, check for remaining correlates
        if (hasRemainingCorrelates(rel)) {
            // Flatten INNER EXISTS correlates to SEMI joins
            rel = flattenInnerExistsCorrelate(rel);

            // after flattening, check if any became uncorrelated
            // then convert to plain JOIN and re-run decorrelator
            rel = removeUncorrelatedCorrelates(rel);

            // re-run decorrelator for any newly exposed correlates
            rel = RelDecorrelator.decorrelateQuery(rel, relBuilder);
        }

        // Expand any remaining correlated UncollectJson that RelDecorrelator couldn't handle
        rel = expandRemainingUncollectJson(rel, relBuilder);

        // If still has correlates after all attempts, the query has complex
        // correlated subqueries that cannot be decorrelated
        if (hasRemainingCorrelates(rel)) {
            // Reached when correlation survived the first decorrelation, the EXISTS flattening,
            // the second decorrelation and the UncollectJson expansion; the plan is rejected
            // rather than passed on with correlates in it.
            throw new RuntimeException(
                "Complex correlated sub-queries are not supported");
        }

        // Apply aggregate semi-join reduction if enabled
        if (plannerSettings.isUseAggregateSemiJoinReduction()) {
            // Runs only when the setting is enabled, and after all decorrelation, so these rules
            // see plain joins instead of correlates.
            HepProgramBuilder aggSemiReduction = new HepProgramBuilder();
            aggSemiReduction.addSubprogram(
                subprogram(HepMatchOrder.TOP_DOWN,
                           TalrotixRuleSets.AGGREGATE_SEMI_JOIN_REDUCTION_RULES));
            rel = executePlan(aggSemiReduction, rel, null);
        }

        // capture the recursive views after expanding
        Map<Pair<String, RelDataType>, String> recursiveViews = plannerContext.getRecursiveViews();
        // Visitor that fills the shared recursive-view map. Calling super.visit first walks the
        // union's inputs, so nested recursive unions are recorded before the one enclosing them.
        // Each entry is keyed by the transient table's qualified name and row type and maps to SQL
        // text for the recursive step; a second union with the same name and row type overwrites
        // the earlier text. The map belongs to the planner context, so later stages see these
        // entries after preProcessRel returns.
        RelShuttleImpl recursiveViewsVisitor = new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalRepeatUnion relNode) {
                super.visit(relNode);
                String withItemName = relNode.getTransientTable().getQualifiedName().toString();
                RelDataType relDataType = relNode.getTransientTable().getRowType();

                // Calcite dialect with the double quote as identifier quote character; the same
                // dialect object both drives the converter and renders the statement text.
                final SqlDialect dialect = new CalciteSqlDialect(
                    SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(SqlDialect.DatabaseProduct.CALCITE)
                        .withIdentifierQuoteString("\""));
                RelToSqlConverter converter = new RelToSqlConverter(dialect);
                // Input 1 of the repeat union is its iterative part; the text is generated from
                // the first child of that input.
                String qualifiedQuery = converter.visitRoot(relNode.getInput(1).getInput(0))
                    .asStatement().toSqlString(dialect).getSql();
                // strip the root catalog/schema qualifiers
                qualifiedQuery = qualifiedQuery.replaceAll("\"KINETICA\".\"ROOT\".", "");
                recursiveViews.put(new Pair<>(withItemName, relDataType), qualifiedQuery);
                // The node is returned as it is; the visitor only collects, and the result of
                // accept below is discarded.
                return relNode;
            }
        };
        rel.accept(recursiveViewsVisitor);
        return rel;
    }

    /**
     * Checks if the relational tree still contains LogicalCorrelate nodes.
     */
    private static boolean hasRemainingCorrelates(RelNode rel) {
        // A one-element array lets the anonymous shuttle set a flag that the enclosing method
        // reads afterwards. The override does not descend into a correlate's inputs, since one hit
        // already decides the answer, but the default traversal still walks the rest of the tree.
        final boolean[] found = {false};
        rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                found[0] = true;
                return correlate;
            }
        });
        return found[0];
    }

    /**
     * Post-flattening check: detect LogicalCorrelate nodes where the correlation
     * variable no longer appears on the right side, and convert them to plain
     * LogicalJoin with TRUE condition.
     */
    private static RelNode removeUncorrelatedCorrelates(RelNode rel) {
        // Rewrites bottom-up: both inputs of a correlate are visited before the correlate itself,
        // so a nested correlate has already been turned into a join when its parent checks which
        // correlation variables its right side still uses.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);
                CorrelationId corId = correlate.getCorrelationId();
                // getVariablesUsed collects the correlation ids that newRight reads. If this
                // correlate's own id is absent, right rows no longer depend on the current left
                // row, so a join with a TRUE condition gives the same rows.
                Set<CorrelationId> usedCorrels =
                    RelOptUtil.getVariablesUsed(newRight);

                if (!usedCorrels.contains(corId)) {
                    // Correlation no longer used in right side
                    // → convert to plain LogicalJoin with TRUE condition
                    RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();
                    // LEFT keeps left rows that meet an empty right side, INNER pairs each left
                    // row with each right row, and SEMI or ANTI with a TRUE condition keep or drop
                    // all left rows depending only on whether the right side is empty.
                    JoinRelType joinType;
                    switch (correlate.getJoinType()) {
                        case LEFT:
                            joinType = JoinRelType.LEFT;
                            break;
                        case INNER:
                            joinType = JoinRelType.INNER;
                            break;
                        case SEMI:
                            joinType = JoinRelType.SEMI;
                            break;
                        case ANTI:
                            joinType = JoinRelType.ANTI;
                            break;
                        // Every other join type becomes INNER.
                        default:
                            joinType = JoinRelType.INNER;
                            break;
                    }
                    // The new join carries no hints and an empty variable set, since no
                    // correlation id remains to declare.
                    return LogicalJoin.create(newLeft, newRight,
                        ImmutableList.of(),
                        rexBuilder.makeLiteral(true),
                        ImmutableSet.of(),
                        joinType);
                }

                // Returning the same instance when nothing changed lets callers of the shuttle
                // detect no change by reference and avoids rebuilding the nodes above.
                if (newLeft == correlate.getLeft()
                    && newRight == correlate.getRight()) {
                    return correlate;
                }
                // A changed input forces a new correlate; it keeps the correlation id, required
                // columns and join type, while hints are not carried over.
                return LogicalCorrelate.create(newLeft, newRight,
                    ImmutableList.of(),
                    correlate.getCorrelationId(),
                    correlate.getRequiredColumns(),
                    correlate.getJoinType());
            }
        });
    }

    /**
     * Flatten INNER EXISTS LogicalCorrelate nodes to SEMI joins.
     *
     * Specifically handles the pattern:
     *   LogicalCorrelate(INNER, ...)
     *     Right = LogicalAggregate(group=[{0}])           -- 1 group key
     *       Input = LogicalProject([literal], ...)        -- 1 output field
     *         Input = LogicalFilter(condition, ...)       -- the EXISTS predicate
     *
     * Extracts equality conditions where one side references the correlation
     * variable and the other references a filter input field. Converts to:
     *   LogicalJoin(left, filterInput, cond, SEMI)
     */
    private static RelNode flattenInnerExistsCorrelate(RelNode rel) {
        // Handles nested correlates bottom-up, visiting both inputs first. For an INNER correlate
        // whose right side has the Aggregate-Project-Filter shape, the Aggregate and Project are
        // dropped and the Filter's input, narrowed by the conjuncts that are not join keys,
        // becomes the right side of a SEMI join. Anything that does not match is rebuilt unchanged
        // over the visited inputs.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // only handle INNER join type
                if (correlate.getJoinType() != JoinRelType.INNER) {
                    // Non-INNER correlates are only copied when an input changed, so LEFT, SEMI
                    // and ANTI correlates keep their shape for the second decorrelation pass.
                    if (newLeft != correlate.getLeft()
                        || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(),
                            ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                // check if right (after recursion) is Agg(Project(Filter))
                final RelNode right = newRight;
                if (!(right instanceof LogicalAggregate)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalAggregate agg = (LogicalAggregate) right;
                // must be group-only with no aggregate calls
                if (agg.getGroupCount() != 1
                    || agg.getAggCallList().size() != 0) {
                    // A single group key with no aggregate calls is the DISTINCT shape this
                    // pattern expects; any real aggregation keeps the correlate.
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // get the project below agg
                RelNode aggInput = agg.getInput();
                if (!(aggInput instanceof LogicalProject)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalProject proj = (LogicalProject) aggInput;
                // single output field (SELECT 1)
                if (proj.getProjects().size() != 1) {
                    // The one projected column is not inspected further; a SEMI join returns only
                    // left fields, so its value is not carried into the result.
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // get the filter below project
                RelNode projInput = proj.getInput();
                if (!(projInput instanceof LogicalFilter)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalFilter filter = (LogicalFilter) projInput;
                RexNode condition = filter.getCondition();
                CorrelationId corId = correlate.getCorrelationId();

                RelNode filterInput = filter.getInput();

                // decompose condition into conjunctions
                List<RexNode> joinConditions = new ArrayList<>();
                List<RexNode> remainingConditions = new ArrayList<>();
                // Right-side references in the new condition are offset by the left width. For
                // example, with a 3-field left input, filter-input field 1 becomes $4 in the join
                // condition, while the correlation field index is used as it is against the left
                // input.
                int leftFieldCount = newLeft.getRowType().getFieldCount();
                RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();

                List<RexNode> conjunctions =
                    RelOptUtil.conjunctions(condition);
                for (RexNode conj : conjunctions) {
                    // Each conjunct is tested on its own. A match returns {leftFieldIndex,
                    // filterInputFieldIndex}; every other conjunct, including non-equal
                    // comparisons and equalities between two plain columns, stays on the right
                    // side as a filter.
                    int[] extracted = extractCorrelatedEquiCondition(
                        conj, corId, leftFieldCount);
                    if (extracted != null) {
                        // Builds left.$k = right.$(leftFieldCount + m), with each side typed from
                        // its own input's row type rather than from the original comparison.
                        joinConditions.add(rexBuilder.makeCall(
                            SqlStdOperatorTable.EQUALS,
                            rexBuilder.makeInputRef(
                                newLeft.getRowType().getFieldList()
                                    .get(extracted[0]).getType(),
                                extracted[0]),
                            rexBuilder.makeInputRef(
                                filterInput.getRowType().getFieldList()
                                    .get(extracted[1]).getType(),
                                leftFieldCount + extracted[1])));
                    } else {
                        remainingConditions.add(conj);
                    }
                }

                // need at least one correlated equi-condition
                if (joinConditions.isEmpty()) {
                    // Without any correlated equality the SEMI join would have no key, so the
                    // correlate is kept for the later passes.
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // build the join condition
                RexNode joinCond = RexUtil.composeConjunction(
                    rexBuilder, joinConditions);

                // build the right side (filterInput with remaining conditions)
                RelNode semiJoinRight = filterInput;
                // The SEMI join condition is the AND of all key equalities. Non-key conjuncts are
                // reapplied in a new filter over the filter input so that only rows meeting them
                // can match; when none remain, the filter input is used directly as the right
                // side.
                if (!remainingConditions.isEmpty()) {
                    semiJoinRight = LogicalFilter.create(filterInput,
                        RexUtil.composeConjunction(rexBuilder,
                            remainingConditions));
                }

                // keep the correlate if the right side contains a non-equi join
                if (TalrotixSemiJoinRule.containsNonEquiJoin(semiJoinRight)) {
                    // When containsNonEquiJoin reports a non-equi join inside the new right side,
                    // no SEMI join is built and the correlate is rebuilt over the visited inputs
                    // instead.
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // create SEMI join
                return LogicalJoin.create(
                    newLeft, semiJoinRight,
                    ImmutableList.of(),
                    joinCond,
                    ImmutableSet.of(),
                    JoinRelType.SEMI);
            }

            // Shared fallback for every mismatch above: it reuses the original correlate when
            // neither input changed, so the shuttle reports no change, and otherwise rebuilds it
            // with the same id, required columns and join type.
            private RelNode rebuildCorrelate(LogicalCorrelate original,
                                             RelNode newLeft,
                                             RelNode newRight) {
                if (newLeft != original.getLeft()
                    || newRight != original.getRight()) {
                    return LogicalCorrelate.create(newLeft, newRight,
                        ImmutableList.of(),
                        original.getCorrelationId(),
                        original.getRequiredColumns(),
                        original.getJoinType());
                }
                return original;
            }

            /**
             * Tries to extract an equi-join condition from the given condition
             * where one side is a FieldAccess on the correlation variable and
             * the other is an InputRef.
             *
             * @return [corrFieldIndex, filterInputFieldIndex] or null
             */
            private int[] extractCorrelatedEquiCondition(
                RexNode node, CorrelationId corId, int leftFieldCount) {
                // Only calls to the standard EQUALS operator qualify; any other comparison returns
                // null, and the conjunct stays in the right-side filter.
                if (!(node instanceof RexCall)) {
                    return null;
                }
                RexCall call = (RexCall) node;
                if (call.getOperator() != SqlStdOperatorTable.EQUALS) {
                    return null;
                }
                RexNode op0 = call.getOperands().get(0);
                RexNode op1 = call.getOperands().get(1);

                // try op0=InputRef(filter) op1=FieldAccess(correl)
                // or op0=FieldAccess(correl) op1=InputRef(filter)
                int[] result = tryExtract(op0, op1, corId);
                // Both operand orders are tried. For $2 = $cor0.DEPTNO the first try succeeds; for
                // $cor0.DEPTNO = $2 the first try fails because the column side is not an input
                // ref, and the swapped try returns {position of DEPTNO in the left row, 2}.
                if (result != null) {
                    return result;
                }
                return tryExtract(op1, op0, corId);
            }

            /**
             * Tries to extract: corrFieldIndex from corSide,
             * filterInputFieldIndex from colSide.
             */
            private int[] tryExtract(
                RexNode colSide, RexNode corSide, CorrelationId corId) {
                if (!(colSide instanceof RexInputRef)) {
                    return null;
                }
                if (!(corSide instanceof RexFieldAccess)) {
                    return null;
                }
                RexFieldAccess fieldAccess = (RexFieldAccess) corSide;
                if (!(fieldAccess.getReferenceExpr()
                    instanceof RexCorrelVariable)) {
                    return null;
                }
                RexCorrelVariable corVar =
                    (RexCorrelVariable) fieldAccess.getReferenceExpr();
                // A field access on a different correlation variable belongs to another correlate,
                // so it is not used as a key of this join.
                if (!corVar.id.equals(corId)) {
                    return null;
                }
                int rightCol = ((RexInputRef) colSide).getIndex();
                // The field index comes from the correlation variable's row type, which is the
                // left input's row type, so it indexes newLeft directly.
                int leftCol = fieldAccess.getField().getIndex();
                return new int[]{leftCol, rightCol};
            }
        });
    }

    /**
     * Walk every LogicalCorrelate in the tree and look for an UncollectJson
     * node in its right subtree. If found, rewrite the correlate into an
     * uncorrelated form:
     * 1. Strip correlations from the inner project (replace with direct column refs)
     * 2. Rewrite the unnest as a join over SYSTEM.ITER
     * 3. Rebuild the right subtree on top of it, carrying the left fields
     */
    private static RelNode decorrelateUncollectJson(RelNode rel, RelBuilder relBuilder) {
        // Bottom-up over every correlate: inputs are visited first, so an inner correlate has
        // already been replaced when its parent searches its right side. Only the first
        // UncollectJson found in the right subtree is handed to the rewrite.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // look for UncollectJson anywhere in the right subtree
                UncollectJson uncollect = findUncollectJsonInTree(newRight);
                // With no UncollectJson below, the correlate is left for RelDecorrelator and is
                // copied only when an input changed.
                if (uncollect == null) {
                    if (newLeft != correlate.getLeft()
                            || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(),
                            ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                RelNode result = transformCorrelateWithUncollect(
                    correlate, newLeft, newRight, uncollect, relBuilder);
                // When the rewrite fails, the correlate is rebuilt over the new inputs, so a
                // rewrite made in its children is kept.
                if (result != null) {
                    return result;
                }
                if (newLeft != correlate.getLeft()
                        || newRight != correlate.getRight()) {
                    return correlate.copy(correlate.getTraitSet(),
                        ImmutableList.of(newLeft, newRight));
                }
                return correlate;
            }
        });
    }

    /**
     * Search the tree for an UncollectJson node (traversing through intermediaries).
     */
    private static UncollectJson findUncollectJsonInTree(RelNode rel) {
        // Depth-first search in input order; the first UncollectJson reached is returned, even
        // when it sits below a node type that rebuildWithLeftFields does not handle.
        if (rel instanceof UncollectJson) {
            return (UncollectJson) rel;
        }
        for (RelNode input : rel.getInputs()) {
            UncollectJson found = findUncollectJsonInTree(input);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Transform a correlated LogicalCorrelate whose right subtree contains
     * an UncollectJson over a Project into an uncorrelated form. Returns null
     * if the subtree can't be rebuilt.
     */
    private static RelNode transformCorrelateWithUncollect(
            LogicalCorrelate correlate, RelNode left, RelNode right,
            UncollectJson uncollect, RelBuilder relBuilder) {
        // Works in four steps: checks that the UncollectJson reads from a Project, strips
        // correlation references from that Project, replaces the unnest with a join of the left
        // input and SYSTEM.ITER through rewriteUnnest, and rebuilds the nodes between the
        // correlate and the unnest so that they carry the left fields in front. Returns null
        // wherever one step is not possible, and the caller then keeps the correlate.
        CorrelationId corId = correlate.getCorrelationId();
        // leftFieldCount is the number of fields that every rebuilt node carries in front of its
        // own; it also offsets every input reference in those nodes.
        int leftFieldCount = left.getRowType().getFieldCount();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();

        // Only a Project input has expressions that can be moved below the new join; any other
        // input returns null.
        if (!(uncollect.getInput() instanceof Project)) {
            return null;
        }
        Project uncollectProject = (Project) uncollect.getInput();

        // Strip correlation references from the inner Project expressions
        RexShuttle corStripper = createCorStripper(corId, left);
        // After stripping, $cor.f becomes $f, which is correct because rewriteUnnest puts the left
        // input first in its join, so the left fields occupy positions 0 to leftFieldCount - 1 of
        // the join row.
        List<RexNode> strippedExprs = new ArrayList<>();
        for (RexNode expr : uncollectProject.getProjects()) {
            strippedExprs.add(expr.accept(corStripper));
        }

        // rewrite UncollectJson as inner join over SYSTEM.ITER
        RelNode iterResult = rewriteUnnest(relBuilder, left, strippedExprs, null, true, uncollect.isJsonObject,
                uncollect.withOrdinality);

        // Right-side refs are shifted past the left fields;
        // correlation refs become direct left-side refs
        final int f = leftFieldCount;
        // The adjuster serves the nodes above the unnest. Each plain input ref moves right by
        // leftFieldCount because every rebuilt node has the left fields in front, and a field of
        // this correlation variable becomes a reference to that left position. For example, with 2
        // left fields, $0 becomes $2 and $cor0.1 becomes $1.
        final CorrelationId cId = corId;
        RexShuttle adjuster = new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                // shift right-side refs by leftFieldCount
                return new RexInputRef(ref.getIndex() + f, ref.getType());
            }

            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar =
                        (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(cId)) {
                        // converted to direct left-side ref
                        int fieldIdx = fieldAccess.getField().getIndex();
                        return new RexInputRef(fieldIdx,
                            left.getRowType().getFieldList().get(fieldIdx)
                                .getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };

        // Returns null when the path from the correlate's right input down to the UncollectJson
        // contains a node type the rebuild does not handle, or when the unnest sits only under a
        // join's right input.
        RelNode rebuilt = rebuildWithLeftFields(right, uncollect,
            iterResult, adjuster, leftFieldCount, left, rexBuilder,
            relBuilder);
        if (rebuilt == null) {
            return null;
        }

        // verify output field count matches the original correlate
        int expectedFieldCount = correlate.getRowType().getFieldCount();
        int rebuiltFieldCount = rebuilt.getRowType().getFieldCount();
        // When the widths differ, the fix keeps the first leftFieldCount fields and the last
        // rightFieldCount fields. For example, with 2 left fields, a 3-field correlate and a
        // 5-field rebuilt row, rightFieldCount is 1, aggStartIdx is 4, and the projection is $0,
        // $1, $4. This relies on the right-side fields sitting at the end of the rebuilt row.
        if (rebuiltFieldCount != expectedFieldCount) {
            int rightFieldCount = expectedFieldCount - leftFieldCount;

            // Build a proper Project on top: [left fields..., right fields...]
            List<RexNode> finalProjects = new ArrayList<>();
            for (int i = 0; i < leftFieldCount; i++) {
                finalProjects.add(rexBuilder.makeInputRef(rebuilt, i));
            }
            int aggStartIdx = rebuiltFieldCount - rightFieldCount;
            for (int i = 0; i < rightFieldCount; i++) {
                finalProjects.add(
                    rexBuilder.makeInputRef(rebuilt, aggStartIdx + i));
            }
            // Field names come from the correlate's row type, so parents that look fields up by
            // name see the same names as before.
            return relBuilder.push(rebuilt)
                .project(finalProjects, correlate.getRowType().getFieldNames())
                .build();
        }

        return rebuilt;
    }

    /**
     * Create a RexShuttle that strips correlation references from expressions.
     * Converts RexFieldAccess(RexCorrelVariable(id), field) to RexInputRef(field, type)
     */
    private static RexShuttle createCorStripper(CorrelationId corId, RelNode left) {
        // Only field accesses on this correlation id are replaced; accesses on other correlation
        // variables pass through super.visitFieldAccess unchanged. The new input ref takes the
        // type of the left field it points at, not the type recorded on the field access.
        return new RexShuttle() {
            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar =
                        (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(corId)) {
                        int fieldIdx = fieldAccess.getField().getIndex();
                        return new RexInputRef(fieldIdx,
                            left.getRowType().getFieldList().get(fieldIdx).getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };
    }

    /**
     * Rebuild the UncollectJson subtree while replacing the UncollectJson node
     * with the iterResult and adjusting all field references to account for
     * the leftFieldCount prefix columns.
     */
    private static RelNode rebuildWithLeftFields(
            RelNode node, UncollectJson target,
            RelNode iterResult, RexShuttle adjuster,
            int leftFieldCount, RelNode left,
            RexBuilder rexBuilder,
            RelBuilder relBuilder) {
        // Identity comparison: the UncollectJson handed in is replaced by iterResult, whose row
        // already starts with the left fields, so nothing needs shifting at this point.
        if (node == target) {
            return iterResult;
        }

        if (node instanceof Join) {
            Join join = (Join) node;
            RelNode newLeft = rebuildWithLeftFields(join.getLeft(), target,
                iterResult, adjuster, leftFieldCount, left, rexBuilder,
                relBuilder);
            RelNode newRight = rebuildWithLeftFields(join.getRight(), target,
                iterResult, adjuster, leftFieldCount, left, rexBuilder,
                relBuilder);
            // null means "target not under this branch". A join whose two sides both lack the
            // target makes the whole rebuild fail, and so does a target in the right input only,
            // since the kept left input would not carry the prepended fields.
            if (newLeft == null && newRight == null) {
                return null;
            }
            if (newLeft == null) {
                return null;
            }
            if (newRight == null) {
                newRight = join.getRight();
            }
            // One shift serves both sides of the condition: references to the join's left input
            // move past the prepended fields, and references to its right input move because the
            // left input is now leftFieldCount fields wider.
            RexNode newCondition = join.getCondition().accept(adjuster);

            // create join via relBuilder to handle column name resolution
            return relBuilder.push(newLeft).push(newRight)
                .join(join.getJoinType(), newCondition)
                .build();
        }

        if (node instanceof Aggregate) {
            Aggregate agg = (Aggregate) node;
            // The group key becomes every left field plus each original key shifted by
            // leftFieldCount, so groups form per combination of left-row values and original keys.
            // For example, with 2 left fields, group {0} becomes {0, 1, 2}.
            RelNode newInput = rebuildWithLeftFields(agg.getInput(), target,
                iterResult, adjuster, leftFieldCount, left, rexBuilder,
                relBuilder);
            if (newInput == null) {
                return null;
            }

            // groupKey: left side fields + adjusted group set
            ImmutableBitSet.Builder groupBuilder = ImmutableBitSet.builder();
            // left side fields
            for (int i = 0; i < leftFieldCount; i++) {
                groupBuilder.set(i);
            }
            // right-side group keys
            for (int gi : agg.getGroupSet()) {
                groupBuilder.set(gi + leftFieldCount);
            }

            // aggCalls: adjust argList indices
            List<AggregateCall> newAggCalls = new ArrayList<>();
            for (AggregateCall ac : agg.getAggCallList()) {
                List<Integer> newArgs = new ArrayList<>();
                for (int arg : ac.getArgList()) {
                    // Each argument index moves right by leftFieldCount; for example, SUM($1)
                    // under 2 left fields becomes SUM($3).
                    newArgs.add(arg + leftFieldCount);
                }
                // filterArg -1 means no filter column and must stay -1; a real filter column
                // shifts like the arguments.
                int newFilterArg = ac.filterArg < 0 ? -1
                    : ac.filterArg + leftFieldCount;
                // rewrite collation field indices
                List<RelFieldCollation> newCollations = new ArrayList<>();
                for (RelFieldCollation coll : ac.collation.getFieldCollations()) {
                    newCollations.add(new RelFieldCollation(
                        coll.getFieldIndex() + leftFieldCount,
                        coll.direction,
                        coll.nullDirection));
                }
                // An empty collation is reused as it is, since there are no indices in it to
                // shift.
                RelCollation newCollation = newCollations.isEmpty()
                    ? ac.collation
                    : RelCollations.of(newCollations);

                // The call keeps its original return type and name; only its field positions
                // change.
                newAggCalls.add(AggregateCall.create(
                    ac.getAggregation(), ac.isDistinct(),
                    ac.isApproximate(), ac.ignoreNulls(),
                    ac.rexList, newArgs, newFilterArg,
                    ac.distinctKeys, newCollation,
                    ac.getType(), ac.getName()));
            }

            // use relBuilder to handle group key resolution
            return relBuilder.push(newInput)
                .aggregate(
                    relBuilder.groupKey(groupBuilder.build()),
                    newAggCalls)
                .build();
        }

        if (node instanceof Project) {
            Project proj = (Project) node;
            RelNode newInput = rebuildWithLeftFields(proj.getInput(), target,
                iterResult, adjuster, leftFieldCount, left, rexBuilder,
                relBuilder);
            if (newInput == null) {
                return null;
            }

            // prepend left-side field refs, then adjusted project exprs
            List<RexNode> newProjects = new ArrayList<>();
            // The new Project's first outputs are the left fields taken straight from its input,
            // followed by the original expressions passed through the adjuster, so the
            // left-fields-first layout holds above this node too.
            for (int i = 0; i < leftFieldCount; i++) {
                newProjects.add(rexBuilder.makeInputRef(newInput, i));
            }
            for (RexNode expr : proj.getProjects()) {
                newProjects.add(expr.accept(adjuster));
            }

            // Output names are the left input's names followed by the original Project's names, so
            // the builder receives exactly one name per expression.
            List<String> names = new ArrayList<>(
                left.getRowType().getFieldNames());
            names.addAll(proj.getRowType().getFieldNames());

            // use relBuilder to handle column name resolution
            return relBuilder.push(newInput)
                .project(newProjects, names)
                .build();
        }

        if (node instanceof Filter) {
            Filter filter = (Filter) node;
            RelNode newInput = rebuildWithLeftFields(filter.getInput(), target,
                iterResult, adjuster, leftFieldCount, left, rexBuilder,
                relBuilder);
            if (newInput == null) {
                return null;
            }
            // The condition is shifted the same way; a Filter adds no columns, so its output keeps
            // newInput's layout.
            RexNode newCondition = filter.getCondition().accept(adjuster);

            // use relBuilder to handle column name resolution
            return relBuilder.push(newInput)
                .filter(newCondition)
                .build();
        }

        // other node types are not supported
        for (RelNode input : node.getInputs()) {
            // Every other node type yields null, whether or not its inputs hold an UncollectJson,
            // so a Sort, Union or similar node on the path makes the whole correlate rewrite give
            // up.
            if (findUncollectJsonInTree(input) != null) {
                return null;
            }
        }

        return null;
    }

    /**
     * Rewrites any UncollectJson over a Project that remains after
     * decorrelation into a join over SYSTEM.ITER.
     */
    private static RelNode expandRemainingUncollectJson(
            RelNode rel, RelBuilder relBuilder) {
        // Runs after decorrelation and handles any UncollectJson still in the tree, including ones
        // that were never under a correlate. super.visit rewrites the children first, then a
        // matching node is replaced.
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode other) {
                RelNode visited = super.visit(other);
                if (visited instanceof UncollectJson) {
                    UncollectJson uncollect = (UncollectJson) visited;
                    RelNode input = uncollect.getInput();
                    if (input instanceof Project) {
                        Project project = (Project) input;
                        RelNode source = project.getInput();
                        // isJoin is false, so the output holds only the unnested values, plus the
                        // ordinality column when requested, named after the UncollectJson's own
                        // fields; the Project's source fields are read by the expressions but not
                        // passed through. An UncollectJson over anything other than a Project
                        // stays as it is.
                        return rewriteUnnest(relBuilder, source,
                            project.getProjects(),
                            uncollect.getRowType().getFieldNames(), false,
                                uncollect.isJsonObject,
                                uncollect.withOrdinality);
                    }
                }
                return visited;
            }
        });
    }

    /**
     * Rewrites ARRAY_AGG(MAKE_ARRAY(col1, col2, ...)) (or ARRAY_APPEND chains)
     * where at least one element is a string or binary type into
     *   ARRAY_CONCAT(STRING_AGG(col1), STRING_AGG(col2), ...)
     * with VARBINARY elements cast to VARCHAR first.
     */
    private static RelNode rewriteArrayAggOfMakeArray(RelNode rel,
                                                       RelBuilder relBuilder) {
        return rel.accept(new RelShuttleImpl() {

            @Override
            public RelNode visit(LogicalAggregate aggregate) {
                // The aggregate's input is rewritten first, and the aggregate is copied onto the
                // new input before the ARRAY_AGG rewrite is tried on it.
                RelNode newInput = aggregate.getInput().accept(this);
                if (newInput != aggregate.getInput()) {
                    aggregate = (LogicalAggregate) aggregate.copy(
                        aggregate.getTraitSet(), newInput,
                        aggregate.getGroupSet(),
                        aggregate.getGroupSets(),
                        aggregate.getAggCallList());
                }

                return rewriteIfNeeded(aggregate);
            }

            // Looks only at the aggregate's direct Project input. At most one ARRAY_AGG call per
            // aggregate is rewritten: the first whose single argument is a MAKE_ARRAY or
            // ARRAY_APPEND chain with at least one string or binary element.
            private RelNode rewriteIfNeeded(LogicalAggregate aggregate) {
                RelNode input = aggregate.getInput();
                if (!(input instanceof Project)) {
                    return aggregate;
                }
                Project inputProject = (Project) input;

                // Find ARRAY_AGG(MAKE_ARRAY(...)) or ARRAY_AGG(ARRAY_APPEND(...))
                // with at least one string or binary element
                int aggCallIdx = -1;
                List<RexNode> arrayElements = null;
                AggregateCall targetCall = null;

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    AggregateCall call =
                        aggregate.getAggCallList().get(i);
                    if (call.getAggregation().getKind() == SqlKind.ARRAY_AGG
                        && call.getArgList().size() == 1) {
                        int argIdx = call.getArgList().get(0);
                        RexNode argExpr =
                            inputProject.getProjects().get(argIdx);

                        // Extract MAKE_ARRAY/ARRAY_APPEND function calls and elements
                        List<RexNode> elements =
                            extractMakeArrayElements(argExpr);
                        // A MAKE_ARRAY with no operands gives an empty element list and is
                        // skipped, since there would be nothing to aggregate.
                        if (elements != null && !elements.isEmpty()) {
                            boolean hasBinary = hasStringOrBytesElements(elements);
                            if (hasBinary) {
                                aggCallIdx = i;
                                arrayElements = elements;
                                targetCall = call;
                                break;
                            }
                        }
                    }
                }
                if (aggCallIdx == -1) {
                    return aggregate; // No string or binary elements found
                }

                // Build new plan:
                // 1. Project: keep existing + add columns for the array elements
                // 2. Aggregate: STRING_AGG for each element + keep other aggs
                // 3. Project: ARRAY_CONCAT(string_agg_results...) for the target call

                RexBuilder rexBuilder = relBuilder.getRexBuilder();
                // The new Project is built on the old Project's input, so the old Project's
                // expressions are copied into it rather than stacked under it.
                RelNode projectInput = inputProject.getInput();

                // Step 1: Build extended project with cast expressions
                List<RexNode> newProjectExprs =
                    new ArrayList<>(inputProject.getProjects());
                List<String> newProjectNames = new ArrayList<>(
                    inputProject.getRowType().getFieldNames());
                List<Integer> elementFieldIndices = new ArrayList<>();

                // New columns go after the existing expressions, so the argument indices of every
                // other aggregate call stay valid. For example, a Project of 3 expressions and a
                // 2-element array gains columns 3 and 4, named arr_elem_0 and arr_elem_1.
                for (int i = 0; i < arrayElements.size(); i++) {
                    RexNode elem = arrayElements.get(i);
                    // Cast VARBINARY to VARCHAR so STRING_AGG works.
                    if (elem.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
                        RelDataType varcharType = rexBuilder.getTypeFactory()
                            .createSqlType(SqlTypeName.VARCHAR);
                        // The VARCHAR type keeps the element's nullability; BINARY, CHAR and
                        // VARCHAR elements, like elements of any other type, are passed through
                        // uncast.
                        if (elem.getType().isNullable()) {
                            varcharType = rexBuilder.getTypeFactory()
                                .createTypeWithNullability(varcharType, true);
                        }
                        elem = rexBuilder.makeCast(varcharType, elem);
                    }
                    elementFieldIndices.add(newProjectExprs.size());
                    newProjectExprs.add(elem);
                    newProjectNames.add("arr_elem_" + i);
                }
                RelNode newInputProject = relBuilder.push(projectInput)
                    .project(newProjectExprs, newProjectNames)
                    .build();

                // Step 2: Build aggregate with STRING_AGG for each elem
                // Plus all original agg calls (except the target)
                List<AggregateCall> newAggCalls = new ArrayList<>();
                int stringAggStartIdx = -1;

                // VARCHAR nullable type for STRING_AGG results
                RelDataType varcharType =
                    rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                // Every STRING_AGG result shares this one nullable VARCHAR type.
                varcharType = rexBuilder.getTypeFactory()
                    .createTypeWithNullability(varcharType, true);

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    // The target call is replaced in place by one STRING_AGG per element, so the
                    // new aggregate list is longer by elementCount - 1; stringAggStartIdx records
                    // where that run starts.
                    if (i == aggCallIdx) {
                        // Replace with STRING_AGG for each element
                        stringAggStartIdx = newAggCalls.size();
                        for (int j = 0; j < arrayElements.size(); j++) {
                            // Each STRING_AGG takes over the distinct, approximate, filter,
                            // distinct-key and collation settings of the ARRAY_AGG and aggregates
                            // one element column; its filter argument still points at the right
                            // column because existing Project columns kept their positions.
                            AggregateCall stringAggCall = AggregateCall.create(
                                SqlLibraryOperators.STRING_AGG,
                                targetCall.isDistinct(),
                                targetCall.isApproximate(),
                                false, // ignoreNulls
                                ImmutableList.of(),
                                ImmutableList.of(
                                    elementFieldIndices.get(j)),
                                targetCall.filterArg,
                                targetCall.distinctKeys,
                                targetCall.collation,
                                varcharType,
                                "string_agg_" + j);
                            newAggCalls.add(stringAggCall);
                        }
                    } else {
                        // Keep other agg calls unchanged
                        newAggCalls.add(aggregate.getAggCallList().get(i));
                    }
                }

                // The new aggregate keeps the original group set, grouping sets and hints, so its
                // first groupCount outputs match the original ones.
                LogicalAggregate newAggregate = LogicalAggregate.create(
                    newInputProject,
                    aggregate.getHints(),
                    aggregate.getGroupSet(),
                    aggregate.getGroupSets(),
                    newAggCalls);

                // Step 3: Top-level project to produce output
                // Group-by fields first, then aggregate results
                int groupCount = aggregate.getGroupCount();
                List<RexNode> finalProjectExprs = new ArrayList<>();
                List<String> finalProjectNames = new ArrayList<>(
                    aggregate.getRowType().getFieldNames());

                // newAggIdx walks the new aggregate list while the loop walks the original one.
                // Example: calls [COUNT, target ARRAY_AGG with 3 elements, SUM] and 1 group field
                // give new outputs $0 group, $1 COUNT, $2 to $4 STRING_AGG, $5 SUM, and the final
                // Project is $0, $1, ARRAY_CONCAT(ARRAY_CONCAT($2, $3), $4), $5.
                int newAggIdx = 0;
                int origAggIdx = 0;
                // Group-by fields pass through
                for (int i = 0; i < groupCount; i++) {
                    finalProjectExprs.add(
                        rexBuilder.makeInputRef(newAggregate, i));
                }

                // Aggregate results: combine STRING_AGG outputs with ARRAY_CONCAT
                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    if (i == aggCallIdx) {
                        // Build ARRAY_CONCAT(string_agg_0, string_agg_1, ...)
                        RelDataType arrayType =
                            aggregate.getRowType()
                                .getFieldList()
                                .get(groupCount + i)
                                .getType();
                        // The concatenation is left-nested and typed with the original ARRAY_AGG
                        // output type, so the final row type matches the aggregate it replaces.
                        // With a single element no ARRAY_CONCAT is built and the STRING_AGG result
                        // is used directly.
                        RexNode concatResult =
                            rexBuilder.makeInputRef(newAggregate,
                                groupCount + stringAggStartIdx);
                        for (int j = 1; j < arrayElements.size(); j++) {
                            RexNode next =
                                rexBuilder.makeInputRef(newAggregate,
                                    groupCount + stringAggStartIdx + j);
                            concatResult =
                                rexBuilder.makeCall(arrayType,
                                    SqlLibraryOperators.ARRAY_CONCAT,
                                    ImmutableList.of(concatResult, next));
                        }
                        finalProjectExprs.add(concatResult);
                        newAggIdx += arrayElements.size();
                    } else {
                        finalProjectExprs.add(
                            rexBuilder.makeInputRef(newAggregate, groupCount + newAggIdx));
                        newAggIdx++;
                    }
                }

                // Names come from the original aggregate's row type, so parents that resolve
                // fields by name keep working.
                return relBuilder.push(newAggregate)
                    .project(finalProjectExprs, finalProjectNames)
                    .build();
            }
        });
    }

    /**
     * Extracts elements from MAKE_ARRAY/ARRAY_APPEND expressions.
     * Returns the list of RexNode elements if the expression is a
     * function call returning a list of nodes, or null otherwise.
     */
    private static List<RexNode> extractMakeArrayElements(RexNode expr) {
        // Matching is by the upper-cased operator name, so any operator named MAKE_ARRAY or
        // ARRAY_APPEND qualifies, whichever operator table it came from.
        if (!(expr instanceof RexCall)) {
            return null;
        }
        RexCall call = (RexCall) expr;
        String opName = call.getOperator().getName().toUpperCase();

        if (opName.equals("MAKE_ARRAY")) {
            // A fresh list, so the ARRAY_APPEND branch can add to it without touching the call's
            // own operand list.
            List<RexNode> elements = new ArrayList<>();
            elements.addAll(call.getOperands());

            return elements;
        }
        // ARRAY_APPEND chains are flattened recursively: ARRAY_APPEND(ARRAY_APPEND(MAKE_ARRAY(a),
        // b), c) yields [a, b, c]. A chain whose base is not a MAKE_ARRAY call, such as an array
        // column, returns null.
        if (opName.equals("ARRAY_APPEND")) {
            if (call.getOperands().size() != 2) {
                return null;
            }
            // ARRAY_APPEND(array_expr, elem) — flatten the array base
            List<RexNode> elements =
                extractMakeArrayElements(call.getOperands().get(0));
            if (elements == null) {
                return null;
            }
            elements.add(call.getOperands().get(1));
            return elements;
        }
        return null;
    }

    /**
     * Checks if any of the given elements is of a string or binary type.
     */
    private static boolean hasStringOrBytesElements(List<RexNode> elements) {
        for (RexNode elem : elements) {
            SqlTypeName typeName = elem.getType().getSqlTypeName();
            // One element of any of these four types is enough; the other elements may be of any
            // type.
            if (typeName == SqlTypeName.VARBINARY
                || typeName == SqlTypeName.BINARY
                || typeName == SqlTypeName.VARCHAR
                || typeName == SqlTypeName.CHAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes planning after the main plan has been optimized: every stored scalar-subquery plan
     * is passed through getOptimizedRel, and for CMAS a table function scan anywhere in the plan
     * aborts with an error. The main plan itself is returned unchanged.
     */
    public static RelNode postProcessRel(Logger log, RelNode rel, TalrotixSchema rootSchema,
                                         PlannerSettings plannerSettings) {
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();

        if (plannerContext.getSsqMap().size() > 0) {
            LinkedHashMap<String, RelNode> ssqMap = plannerContext.getSsqMap();
            for (Map.Entry<String, RelNode> entry: ssqMap.entrySet()) {
                // Only values are replaced and keys stay the same, so writing back while iterating
                // the LinkedHashMap does not change its structure or order. Each subquery plan
                // goes through the full getOptimizedRel pipeline, including optimizeJoins.
                ssqMap.put(entry.getKey(), QueryRewriteUtils.getOptimizedRel(log, entry.getValue(),
                                                                             rootSchema, plannerSettings));
            }
        }

        if (plannerSettings.isCMAS()) {
            // Find all table functions used in a CMAS
            List<RelNode> tableFuncRels = new ArrayList<>();
            // The collector stops descending at a matched scan; only whether the list ends up
            // empty matters.
            final RelShuttleImpl visitor = new RelShuttleImpl() {
                @Override
                public RelNode visit(RelNode relNode) {
                    if (relNode instanceof TalrotixTableFunctionScan) {
                        tableFuncRels.add(relNode);
                        return relNode;
                    }
                    return super.visit(relNode);
                }
            };
            // Calling visit directly sends the root through the RelNode override even when its
            // type has its own visit method.
            visitor.visit(rel);
            if (tableFuncRels.size() > 0) {
                throw new RuntimeException("User defined functions cannot be used in materialized view");
            }
        }
        return rel;
    }

    /**
     * Main optimization pipeline, run in a fixed order because later phases depend on the shapes
     * earlier ones leave: optional sort-column export for CTAS and CMAS, a DELETE rewrite, the
     * CMAS delta rewrite, a pre-loop of function extraction, distinct expansion, constant folding,
     * join-expression pushdown and union merge, two predicate-pushdown passes with field trimming
     * and optional CTE and graph-match steps, a post-loop of union removal, filter-aggregate
     * transpose and empty pruning, optional aggregate pushdown and field ordering, optimizeJoins,
     * and last sort-aggregate merge with Calc conversion.
     */
    public static RelNode getOptimizedRel(Logger log, RelNode rel, TalrotixSchema rootSchema,
                                          PlannerSettings plannerSettings) {
        // Installs the same empty-context executor as preProcessRel on the cluster planner;
        // postProcessRel also enters here for each stored subquery plan, so that path gets the
        // executor too.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));
        Integer i = 0;
        // Builder shared by the field trimmer and the graph node replacer in the loop below, and
        // used here for its RexBuilder.
        final RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(rel.getCluster(), null);
        // For CTAS/CMAS, add sort columns missing from the outer project
        // to the project on top of the sort
        if (plannerSettings.isExportOrderByCols()
            && (plannerSettings.isCTAS() || plannerSettings.isCMAS())
            && rel instanceof LogicalProject
            && rel.getInput(0) instanceof LogicalSort) {
            // Applies only when the root is a Project directly over a Sort, for CTAS or CMAS with
            // sort-column export on. Sort columns are matched to Project outputs by name, and each
            // sort column whose name the Project lacks is appended. For example, Project [a, b]
            // over a Sort on c (sort field 2) becomes Project [a, b, c].
            LogicalProject outerProject = (LogicalProject) rel;
            LogicalSort innerSort = (LogicalSort) rel.getInput(0);
            List<RelFieldCollation> fieldCollations = innerSort.getCollation().getFieldCollations();

            List<String> projectOutputColumnNames = outerProject.getRowType().getFieldNames();
            List<String> sortOutputColumnNames = innerSort.getRowType().getFieldNames();

            List<Integer> missingIndices = new ArrayList<>();
            for (RelFieldCollation fieldCollation : fieldCollations) {
                if (!projectOutputColumnNames.contains(
                    sortOutputColumnNames.get(fieldCollation.getFieldIndex()))) {
                    missingIndices.add(fieldCollation.getFieldIndex());
                }
            }
            if (!missingIndices.isEmpty()) {
                List<RexNode> projects = new ArrayList<>(outerProject.getProjects());
                List<String> fieldNames = new ArrayList<>(outerProject.getRowType().getFieldNames());

                RexBuilder rexBuilder = relBuilder.getRexBuilder();

                for (Integer indice : missingIndices) {
                    // The reference points into the Sort's row, so the appended column is the
                    // sorted value itself, not a recomputed expression.
                    projects.add(rexBuilder.makeInputRef(innerSort, indice));
                    fieldNames.add(sortOutputColumnNames.get(indice));
                }
                // The rebuilt Project keeps the original hints and variable set; only its
                // expression and name lists grow.
                rel = LogicalProject.create(innerSort, outerProject.getHints(), projects,
                                            fieldNames, outerProject.getVariablesSet());
                TalrotixPlannerContext context =
                    (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
                // The planner context's final row type becomes the wider row, so later stages
                // expect the extra sort columns in the result.
                context.setFinalRowType(rel.getRowType());
            }
        }

        if (rel instanceof LogicalTableModify && ((LogicalTableModify) rel).isDelete()) {
            // Only DELETE roots are rewritten, and only when PlannerUtils reports that not every
            // table involved is replicated; rewriteTableModify may still return the node
            // unchanged.
            if (!PlannerUtils.areAllTablesReplicated(rel)) {
                rel = rewriteTableModify((LogicalTableModify) rel);
            }
        }
        // run the delta query rewriter only for CMAS
        if (plannerSettings.isCMAS()) {
            // Runs before any rule-based phase, and only for CMAS.
            rel = DeltaQueryRewriter.rewrite(rel, plannerSettings);
        }
        // The pre-loop collects several subprograms in one program; HEP runs them in the order
        // added, each to its own fixed point.
        HepProgramBuilder preLoop = new HepProgramBuilder();
        preLoop.addSubprogram(
            subprogram(HepMatchOrder.TOP_DOWN,
                       TalrotixRuleSets.FUNCTION_EXTRACTION_RULES));

        if (plannerSettings.isExpandDistinctAggregates()) {
            // withUsingGroupingSets(false) makes the rule expand distinct aggregates without
            // producing grouping sets.
            preLoop.addSubprogram(
                subprogram(HepMatchOrder.TOP_DOWN,
                           CoreRules.AGGREGATE_EXPAND_DISTINCT_AGGREGATES
                               .config.withUsingGroupingSets(false).toRule()));
        }

        if (plannerSettings.isConstantFoldingEnabled()) {
            // withTreatDynamicCallsAsConstant(false) keeps dynamic calls such as CURRENT_TIMESTAMP
            // from being folded into literals at planning time.
            preLoop.addSubprogram(
                subprogram(HepMatchOrder.TOP_DOWN,
                           CoreRules.PROJECT_VALUES_MERGE,
                           CoreRules.FILTER_REDUCE_EXPRESSIONS
                               .config.withTreatDynamicCallsAsConstant(false)
                               .toRule()));
            // Add single-value elimination
            preLoop.addSubprogram(
                subprogram(HepMatchOrder.TOP_DOWN,
                           TalrotixRuleSets.SINGLE_VALUES_OPTIMIZATION_RULES));
        }

        // push expressions in join conditions down into projects
        preLoop.addSubprogram(
            subprogram(HepMatchOrder.TOP_DOWN,
                       CoreRules.JOIN_PUSH_EXPRESSIONS));

        // With isMetadataQuery fixed at false, the loop runs exactly two passes, i = 0 and i = 1,
        // so every i < 2 check inside is true and the i == 0 checks pick work for the first pass
        // only.
        Integer maxIterations = 2;
        boolean isMetadataQuery = false;
        //TODO: Enable this change for querying metadata tables.
        if (isMetadataQuery) {
            Integer treeDepth = PlannerUtils.getTreeDepth(rel);
            maxIterations = Math.min(treeDepth, 8);
        }

        if (!plannerSettings.isForceBinarySetOps()) {
            // UNION_MERGE folds nested unions into one n-ary union; with binary set operations
            // forced it is not added, and nested unions keep their two-input form.
            preLoop.addSubprogram(
                subprogram(HepMatchOrder.BOTTOM_UP,
                           CoreRules.UNION_MERGE));
        }

        // The pre-loop program runs once, before the pushdown passes.
        rel = executePlan(preLoop, rel, null);
        while (i < maxIterations) {
            // A fresh program each pass, since the first pass adds subprograms the second does
            // not.
            HepProgramBuilder ppdBuilder = new HepProgramBuilder();

            // Predicate pushdown rules
            List<org.apache.calcite.plan.RelOptRule> ppdRules = new ArrayList<>(
                TalrotixRuleSets.PREDICATE_PUSHDOWN_RULES);

            // ppdRules is a copy of the shared rule list, so adding the expression-reduction rule
            // does not change TalrotixRuleSets for later queries.
            if (plannerSettings.isConstantFoldingEnabled()) {
                // Add expression reduction to the pushdown pass
                ppdRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS
                                 .config.withTreatDynamicCallsAsConstant(false)
                                 .toRule());
            }
            // All pushdown rules form one TOP_DOWN collection, so they interleave until none
            // fires.
            ppdBuilder.addSubprogram(
                subprogram(HepMatchOrder.TOP_DOWN,
                           ppdRules.toArray(new org.apache.calcite.plan.RelOptRule[0])));

            // Scalar Subquery object rewrite rule: converts EMPTY over agg to single value agg
            // so that single value rules can kick in to optimize first, then eliminate agg
            if (i == 0 && plannerSettings.isSSQOptEnabled()) {
                ppdBuilder.addSubprogram(
                    subprogram(HepMatchOrder.BOTTOM_UP,
                               TalrotixRuleSets.EMPTY_OVER_AGG_REWRITE_RULES));
            }

            if (i < 2) {
                // add the eliminate agg rules to remove redundant aggs after rewrite
                if (plannerSettings.isSSQOptEnabled()) {
                    ppdBuilder.addSubprogram(
                        subprogram(HepMatchOrder.BOTTOM_UP,
                                   TalrotixRuleSets.SINGLE_VALUES_EXTRACT_RULES));
                }
            }

            // for multi-table queries, when transitive simplification is enabled,
            // push transitive predicates through joins (with a match limit)
            if (plannerSettings.isSqlTransitiveSimplificationsEnabled() && i == 0 &&
                    rootSchema.getQueryPlanner().getQueryObjects().size() > 1) {
                // Added on the first pass only, and only when the query planner reports more than
                // one query object; the subprogram carries its own limit of 500 matches.
                ppdBuilder.addSubprogram(
                    subprogramWithLimit(500, HepMatchOrder.BOTTOM_UP,
                        CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES));
            }

            rel = executePlan(ppdBuilder, rel, null);

            if (i < 2) {
                // Trimming after each pushdown pass removes fields that no parent uses; the
                // trimmer gets no validator and builds new nodes with the shared builder.
                RelFieldTrimmer trimmer = new RelFieldTrimmer(null, relBuilder);
                rel = trimmer.trim(rel);

                if (plannerSettings.allowFieldOrdering()) {
                    rel = CanonicalFieldOrderNormalizer.normalize(rel);
                }
                // CTE pushdown optimization: done after the filter pushdown pass
                if (plannerSettings.isMaterializeCte()
                    && plannerSettings.isPushDownCteFilter()) {
                    // Collect all filters on CTE spools in the tree
                    final CteSpoolFilterCollector collector = new CteSpoolFilterCollector();
                    // The collector gathers filters on CTE spools across the whole tree first, and
                    // the pusher applies them in a second walk, so each spool is handled with all
                    // of its collected filters at once.
                    collector.go(rel);

                    // Pushdown filter on CTE spool from the aggregated map collected above
                    CteSpoolFilterPusher pusher = new CteSpoolFilterPusher(collector.cteFilters,
                                                                           rel.getCluster());
                    rel = rel.accept(pusher);
                }

                // for graph match queries, convert filters to match
                // with the merged filters in place
                if (plannerSettings.isMatchQuery()) {
                    HepProgramBuilder graphBuilder = new HepProgramBuilder();
                    graphBuilder.addSubprogram(
                        subprogram(HepMatchOrder.TOP_DOWN,
                                   FilterToMatchRule.INSTANCE));
                    // The match conversion runs as its own program before GraphNodeReplacer, which
                    // then works on the converted tree.
                    rel = executePlan(graphBuilder, rel, null);

                    GraphNodeReplacer graphNodeReplacer = new GraphNodeReplacer(relBuilder, rel, plannerSettings);
                    RelNode replacedNode = rel.accept(graphNodeReplacer);
                    // The final row type is refreshed only when the replacer returned a new root,
                    // since a replaced tree may expose different columns.
                    if (rel != replacedNode) {
                        rel = replacedNode;
                        TalrotixPlannerContext context =
                            (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
                        context.setFinalRowType(rel.getRowType());
                    }
                }
            }
            i++;
        }

        // UNION_REMOVE removes unions with a single input; it runs in the same BOTTOM_UP
        // collection as the filter-aggregate transpose.
        HepProgramBuilder postLoop = new HepProgramBuilder();
        // transpose union/filter/aggregate after the filter pushdown passes
        postLoop.addSubprogram(
            subprogram(HepMatchOrder.BOTTOM_UP,
                       CoreRules.UNION_REMOVE,
                       TalrotixFilterAggregateTransposeRule.INSTANCE));

        // For inserts of values with a project of only literals and input refs,
        // merge the project over the values once again
        if ((rel instanceof TableModify) && ((TableModify) rel).isInsert()
            && (((TableModify) rel).getInput() instanceof Project)
            && (((TableModify) rel).getInput().getInput(0) instanceof Values)) {
            Project project = (Project) ((TableModify) rel).getInput();
            // The merge is added only for an INSERT whose input is a Project directly over Values
            // and whose expressions are all literals or input refs; one computed expression, such
            // as a CAST, leaves the Project in place.
            boolean removeProject = true;
            for (RexNode expr : project.getProjects()) {
                if (!(expr instanceof RexLiteral) && !(expr instanceof RexInputRef)) {
                    removeProject = false;
                    break;
                }
            }

            if (removeProject) {
                postLoop.addSubprogram(
                    subprogram(HepMatchOrder.BOTTOM_UP,
                               CoreRules.PROJECT_VALUES_MERGE));
            }
        }

        // Empty pruning is the last subprogram here, after the unions and the INSERT project have
        // been simplified.
        postLoop.addSubprogram(
            subprogram(HepMatchOrder.BOTTOM_UP,
                       TalrotixRuleSets.PRUNE_EMPTY_RULES));

        rel = executePlan(postLoop, rel, null);

        // aggregate pushdown and field ordering run before join optimization
        if (plannerSettings.isPushDownAggregateEnabled() || plannerSettings.allowFieldOrdering()) {
            // Aggregate pushdown and field ordering share one program; the field-order rule is a
            // plain instruction after the pushdown subprogram, so it runs once the pushdown rules
            // stop firing.
            HepProgramBuilder aggFieldOrder = new HepProgramBuilder();
            if (plannerSettings.isPushDownAggregateEnabled()) {
                aggFieldOrder.addSubprogram(
                    subprogram(HepMatchOrder.TOP_DOWN,
                               TalrotixRuleSets.AGGREGATE_PUSHDOWN_RULES));
            }

            if (plannerSettings.allowFieldOrdering()) {
                logDebugRel(log, "Before field reordering : ", rel);
                aggFieldOrder.addRuleInstance(
                    FixAggregateProjectFieldOrder.INSTANCE);
            }
            rel = executePlan(aggFieldOrder, rel, null);
        }

        logDebugRel(log, "Before Optimize Joins: ", rel);
        rel = optimizeJoins(log, rel, plannerSettings, rootSchema);
        logDebugRel(log, "After Optimize Joins: ", rel);

        // Last phase, after join optimization: sort-aggregate merge first, then Calc conversion,
        // so the earlier rules all see the plan before it is turned into Calc nodes.
        HepProgramBuilder finalOpt = new HepProgramBuilder();
        // sort aggregate merge runs after join optimization
        finalOpt.addSubprogram(
            subprogram(HepMatchOrder.BOTTOM_UP,
                       TalrotixRuleSets.SORT_AGGREGATE_MERGE_RULES));

        /*add calc conversion rules at the end */
        finalOpt.addSubprogram(
            subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.CALC_CONVERSION_RULES));

        rel = executePlan(finalOpt, rel, null);
        return rel;
    }

    /**
     * Depth-first; true as soon as any HyperGraph node is found. optimizeJoins uses it after the
     * DPhyp phases to detect hypergraphs left unoptimized.
     */
    private static boolean containsHyperGraph(RelNode rel) {
        if (rel instanceof HyperGraph) {
            return true;
        }
        for (RelNode child : rel.getInputs()) {
            if (containsHyperGraph(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any Join node in the tree has a null or always-true
     * condition, or a condition that does not reference fields from both
     * sides, which indicates a cross-product.
     */
    private static boolean containsCrossProductJoin(RelNode rel) {
        // Example: with 3 left fields, a condition $0 = $1 references {0, 1}, all below 3, so it
        // touches only the left side and counts as a cross product, while $0 = $4 touches both and
        // does not. A condition with no input references at all, such as FALSE, also counts.
        if (rel instanceof Join) {
            Join j = (Join) rel;
            RexNode cond = j.getCondition();
            // A join is a cross product if its condition is null or always true
            if (cond == null || cond.isAlwaysTrue()) {
                // A missing or always-true condition is the plain cross-product case.
                return true;
            }
            // Also catch conditions that reference only one side (degenerate)
            int leftFieldCount = j.getLeft().getRowType().getFieldCount();
            org.apache.calcite.util.ImmutableBitSet refs =
                org.apache.calcite.plan.RelOptUtil.InputFinder.bits(cond);
            boolean refsLeft = false, refsRight = false;
            for (int ref : refs) {
                if (ref < leftFieldCount) refsLeft = true;
                else refsRight = true;
                // The scan over referenced fields stops as soon as both sides have been seen.
                if (refsLeft && refsRight) break;
            }
            if (!(refsLeft && refsRight)) {
                // Condition only references one side — cross product
                return true;
            }
        }
        for (RelNode child : rel.getInputs()) {
            if (containsCrossProductJoin(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Optimizes the order of joins, then applies semi and anti joins, materialization, Talrotix
     * convention, distributed-operation rules, and OR-list and multi-join rewrites, in that order.
     */
    public static RelNode optimizeJoins(Logger log, RelNode rel, PlannerSettings plannerSettings,
                                        TalrotixSchema rootSchema) {
        // With cost optimization off, join reordering is skipped entirely; the semi and anti join,
        // materialization and convention steps below still run.
        if (plannerSettings.isCostOptEnabled()) {
            HepProgramBuilder joinOrder = new HepProgramBuilder();

            // Local copy of the setting, so a failed DPhyp attempt can switch this call to the
            // Lopt path below.
            boolean useDphyp = plannerSettings.isUseDphypJoinOrder();

            if (useDphyp) {
                // Two-phase DPhyp:
                // Phase 1: Bottom-up conversion of joins to hypergraphs
                // Phase 2: Top-down hypergraph optimization
                //
                // Falls back to Lopt if:
                //   (a) HyperGraph nodes remain after optimization, or
                //   (b) the resulting plan contains a cross-product join.
                HepProgramBuilder semiPre = new HepProgramBuilder();
                if (plannerSettings.allowSemiJoins()) {
                    semiPre.addSubprogram(
                        subprogram(HepMatchOrder.BOTTOM_UP,
                                   TalrotixRuleSets.SEMI_JOIN_RULES));
                }
                if (plannerSettings.allowAntiJoins()) {
                    semiPre.addSubprogram(
                        subprogram(HepMatchOrder.BOTTOM_UP,
                                   TalrotixRuleSets.ANTI_JOIN_RULES));
                }
                // SEMI and ANTI rules run before DPhyp, so semi and anti joins are already formed
                // when joins are converted to hypergraphs; the same rules run again after
                // reordering.
                rel = executePlan(semiPre, rel, null);
                logDebugRel(log, "After SEMI/ANTI detection (pre-DPhyp): ", rel);

                // Save the pre-DPhyp tree for fallback.
                RelNode preDphypRel = rel;

                HepProgramBuilder phase1 = new HepProgramBuilder();
                phase1.addSubprogram(
                    subprogram(HepMatchOrder.BOTTOM_UP,
                               TalrotixRuleSets.JOIN_TO_HYPER_GRAPH_RULES));
                // Phase 1 converts join trees bottom-up into HyperGraph nodes; phase 2 optimizes
                // them top-down and then merges the Projects left around them.
                rel = executePlan(phase1, rel, null);

                HepProgramBuilder phase2 = new HepProgramBuilder();
                phase2.addSubprogram(
                    subprogram(HepMatchOrder.TOP_DOWN,
                               TalrotixRuleSets.HYPER_GRAPH_OPTIMIZE_RULES));
                // Merge the projects left around the optimized hypergraphs
                phase2.addSubprogram(
                    subprogram(HepMatchOrder.TOP_DOWN,
                               CoreRules.PROJECT_MERGE));
                rel = executePlan(phase2, rel, null);
                logDebugRel(log, "After DPhyp Join Reorder: ", rel);

                // Check 1: HyperGraph nodes still present after optimization
                if (containsHyperGraph(rel)) {
                    log.warn("DPhyp aborted (bloat limit exceeded). " +
                             "Falling back to Lopt join reorder.");
                    // Both fallbacks restore the tree saved before phase 1, discarding every
                    // hypergraph rewrite, and then take the Lopt path below with the same
                    // settings.
                    rel = preDphypRel;
                    useDphyp = false;
                } else if (containsCrossProductJoin(rel)) {
                    // Check 2: DPhyp produced a cross-product join. Fall back to Lopt.
                    log.warn("DPhyp produced a cross-product join (disconnected " +
                             "join graph). Falling back to Lopt join reorder.");
                    rel = preDphypRel;
                    useDphyp = false;
                }
            }

            // Reached when DPhyp is off or was abandoned. In one program, joins are squashed into
            // multi-joins, reduced with star semi joins when both star reduction and semi joins
            // are allowed, reordered, and the surrounding Projects merged.
            if (!useDphyp) {
                // Lopt: squash binary joins into n-way multi-join, then reorder
                joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
                                 TalrotixRuleSets.JOIN_TO_MULTI_JOIN_RULES));

                if (plannerSettings.isUseStarSemiJoinReduction()
                    && plannerSettings.allowSemiJoins()) {
                    joinOrder.addSubprogram(
                        subprogram(HepMatchOrder.BOTTOM_UP,
                                   TalrotixStarSemiJoinReductionRule.INSTANCE));
                }

                joinOrder.addSubprogram(
                    subprogram(HepMatchOrder.BOTTOM_UP,
                               TalrotixRuleSets.MULTI_JOIN_OPTIMIZE_RULES));
                // Merge the projects produced around the reordered joins
                joinOrder.addSubprogram(
                    subprogram(HepMatchOrder.TOP_DOWN,
                               CoreRules.PROJECT_MERGE));
                rel = executePlan(joinOrder, rel, null);
            }
        }

        logDebugRel(log, "After JoinOrder Optimization Rules: ", rel);
        // The second semi and anti join pass runs whether or not reordering happened; the
        // materialization rules follow in the same program.
        HepProgramBuilder semiMat = new HepProgramBuilder();

        if (plannerSettings.allowSemiJoins()) {
            semiMat.addSubprogram(
                subprogram(HepMatchOrder.BOTTOM_UP,
                           TalrotixRuleSets.SEMI_JOIN_RULES));
        }

        if (plannerSettings.allowAntiJoins()) {
            semiMat.addSubprogram(
                subprogram(HepMatchOrder.BOTTOM_UP,
                           TalrotixRuleSets.ANTI_JOIN_RULES));
        }
        logDebugRel(log, "After SemiJoin/AntiJoin Optimization Rules: ", rel);

        semiMat.addSubprogram(
            subprogram(HepMatchOrder.TOP_DOWN,
                       TalrotixRuleSets.MATERIALIZATION_RULES));
        rel = executePlan(semiMat, rel, null);

        RelOptCluster cluster = rel.getCluster();
        // The remote-query visitor runs outside HEP on the materialized plan, given the cluster
        // and the root schema.
        rel = TalrotixMaterializeRemoteQueryVisitor.transform(rel, cluster, rootSchema);
        logDebugRel(log, "After Materialization Optimization Rules: ", rel);

        HepProgramBuilder convention = new HepProgramBuilder();
        convention.addSubprogram(
            subprogram(HepMatchOrder.BOTTOM_UP,
                       TalrotixRuleSets.CALCITE_TO_TALROTIX_CONVERSION_RULES));

        // Generate details on distributed join/unions/and minus/intersect
        logDebugRel(log, "Before distributed joins: ", rel);
        // Distributed-operation rules are added when either distributed ops or join validation is
        // enabled, after the Calcite-to-Talrotix convention rules in the same program.
        if (plannerSettings.isDistributedOpsEnabled() || plannerSettings.isEnableJoinValidation()) {
            convention.addSubprogram(
                subprogram(HepMatchOrder.BOTTOM_UP,
                           TalrotixRuleSets.DISTRIBUTED_OPS_RULES));
        }
        rel = executePlan(convention, rel, null);
        logDebugRel(log, "After distributed joins: ", rel);

        HepProgramBuilder orMultiJoin = new HepProgramBuilder();
        // The two OR-list rules are separate instructions, so filter conditions are rewritten
        // first and join conditions second, both before the optional multi-join subprogram.
        orMultiJoin.addRuleInstance(new OrListRewriteRule.FilterCondition(2)); // OR-list rewrite for filter conditions

        orMultiJoin.addRuleInstance(new OrListRewriteRule.JoinCondition(2)); // OR-list rewrite for join conditions

        // Binary joins are combined into multi-joins only when binary joins are not forced, and
        // only after the convention rules have run on them.
        if (!plannerSettings.isForceBinaryJoins()) {
            // combine binary joins into multi-joins after the
            // "convention" has been applied to the binary joins
            orMultiJoin.addSubprogram(
                subprogram(HepMatchOrder.BOTTOM_UP,
                           JoinToTalrotixMultiJoinRule.Config.DEFAULT.toRule()));
        }

        rel = executePlan(orMultiJoin, rel, null);
        return rel;
    }

    /**
     * Does nothing unless debug logging is enabled, so RelOptUtil.toString is not computed
     * otherwise. The plan text is split into lines and written as one JSON array, which keeps the
     * whole plan on a single log line.
     */
    public static void logDebugRel(Logger log, String prefix, RelNode rel) {
        if (log.isDebugEnabled()) {
            log.debug("{}{}", prefix, new JsonBuilder().toJsonString(
                Arrays.asList(RelOptUtil.toString(rel).split("\n"))));
        }
    }

    /**
     * Replaces an unnest by a cross join between source and the SYSTEM.ITER table, a filter
     * bounding the iterator, and a Project of element expressions. The iterator is taken as the
     * first ITER column, placed at position source width in the join row. For example, with a
     * 2-field source and one array column $1, the join row is [$0, $1, $2 = iter], the filter is
     * $2 < ARRAY_LENGTH($1, 1), and the Project holds ITEM($1, 1 + $2), preceded by $0 and $1 when
     * isJoin is true.
     */
    public static RelNode rewriteUnnest(RelBuilder relBuilder, RelNode source, List<RexNode> exprs,
                                        List<String> fieldNames, boolean isJoin, boolean isJsonObject,
                                        boolean withOrdinality) {
        final List<String> names = ImmutableList.of("SYSTEM", "ITER");
        final RelOptSchema relOptSchema =
            ((TalrotixPlannerContext) source.getCluster().getPlanner().getContext()).getRelOptSchema();
        // The table is looked up through the planner context's schema; when it is missing, a
        // tableNotFound CalciteException naming SYSTEM.ITER is thrown.
        final RelOptTable relOptTable = relOptSchema.getTableForMember(names);

        if (relOptTable == null) {
            throw (CalciteException) Static.RESOURCE.tableNotFound(String.join(".", names)).ex();
        }

        RelNode iterScan = LogicalTableScan.create(
            source.getCluster(), relOptTable, ImmutableList.of());
        int iterIndex = source.getRowType().getFieldCount();

        List<RexNode> modifiedExprs = new ArrayList<RexNode>();
        List<RexNode> filterExprs = new ArrayList<RexNode>();

        // getUnnestRewrites fills modifiedExprs with the output expressions and filterExprs with
        // exactly one bound.
        getUnnestRewrites(relBuilder, iterIndex, isJsonObject, withOrdinality, exprs, modifiedExprs, filterExprs);

        // The TRUE condition makes this a cross join; the filter added below limits the iterator.
        Join join = (Join) relBuilder
            .push(source)
            .push(iterScan)
            .join(JoinRelType.INNER, relBuilder.literal(true))
            .build();

        List<RexNode> requiredNodes = new ArrayList<>();
        // isJoin true, used by the correlate rewrite, keeps all source fields in front of the
        // unnested values; false, used by expandRemainingUncollectJson, emits only the unnested
        // values.
        if (isJoin) {
            for (int i = 0; i < source.getRowType().getFieldNames().size(); i++) {
                requiredNodes.add(relBuilder.getRexBuilder().makeInputRef(join, i));
            }
        }
        // return list of modified expressions
        requiredNodes.addAll(modifiedExprs);
        RelNode modifiedTree;

        // Without names the builder derives field names; with names, their count must match
        // requiredNodes.
        if (fieldNames == null || fieldNames.isEmpty()) {
            modifiedTree = relBuilder
                .push(join)
                .filter(filterExprs.get(0))
                .project(requiredNodes)
                .build();
        } else {
            modifiedTree = relBuilder
                .push(join)
                .filter(filterExprs.get(0))
                .project(requiredNodes, fieldNames)
                .build();
        }
        return modifiedTree;
    }

    /**
     * Turns each unnested expression into element-access expressions that read one element per
     * iterator value, and builds a single bound for the iterator. Arrays use ITEM with the array
     * length as bound; character, ANY and VARIANT values are treated as JSON text and use
     * JSON_QUERY, plus JSON_VALUE for object keys, with JSON_LENGTH as bound. Expressions of other
     * types add neither a column nor a bound. At least one expression must be of a handled type,
     * or predicateExprs.get(0) below throws.
     */
    public static void getUnnestRewrites(RelBuilder relBuilder, int iterIndex, boolean isJsonObject,
                                         boolean withOrdinality, List<RexNode> exprs, List<RexNode> modifiedExprs,
                                         List<RexNode> filterExprs) {
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        List<RexNode> predicateExprs = new ArrayList<RexNode>();

        for (final RexNode originalExpr : exprs) {
            RexNode expr = originalExpr;
            RexNode modifiedExpr = null;
            boolean isAsOperator = false;

            // when the expression popped from UNNEST node is an "AS_OPERATOR" call,
            // set isAsOperator and use the first operand as expr

            if ((originalExpr instanceof RexCall)
                    && (((RexCall)originalExpr).getOperator() instanceof SqlAsOperator)) {
                // An AS call wraps the real expression; its first operand is used, and the alias
                // does not reach the output expressions built here.
                isAsOperator = true;
                expr = ((RexCall)originalExpr).getOperands().get(0);
            }

            // For an array type, getFamily returns the type itself, so this instanceof test
            // selects array-typed expressions.
            if (expr.getType().getFamily() instanceof ArraySqlType) {
                TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)
                    relBuilder.getCluster().getPlanner().getContext();

                // expression under unnest is a column of array type
                // predicate push down requires an input filter to predicate array expressions
                // filter expression is the GREATEST of array length for all unnested columns

                RexNode indexOp = rexBuilder.makeCall(
                    SqlStdOperatorTable.PLUS,
                    rexBuilder.makeLiteral(1, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)),
                    rexBuilder.makeInputRef(
                        rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER), iterIndex));
                // ITEM on arrays is 1-based, so the index is 1 + iterator; for metadata-only
                // queries the iterator value is used as the index directly.
                if (plannerContext.getPlannerSettings().isMetadataQueryOnly()) {
                    indexOp = rexBuilder.makeInputRef(
                        rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER), iterIndex);
                }

                // ARRAY_LENGTH(expr, 1) is the length of the array's first dimension and becomes
                // this expression's share of the iterator bound.
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.ARRAY_LENGTH, expr,
                    rexBuilder.makeLiteral(1, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER))));
                modifiedExpr = rexBuilder.makeCall(SqlStdOperatorTable.ITEM, expr, indexOp);
                modifiedExprs.add(modifiedExpr);
            } else if (expr.getType().getFamily().equals(SqlTypeFamily.CHARACTER)
                || expr.getType().getFamily().equals(SqlTypeFamily.ANY) || expr.getType().getFamily().equals(SqlTypeFamily.VARIANT)) {
                predicateExprs.add(rexBuilder.makeCall(SqlLibraryOperators.JSON_LENGTH, expr));
                RelDataTypeFactory tf = rexBuilder.getTypeFactory();
                RelDataType stringType = tf.createSqlType(SqlTypeName.VARCHAR);
                RelDataType nullableStrType = tf.createTypeWithNullability(stringType, true);
                RelDataType intType = tf.createSqlType(SqlTypeName.INTEGER);
                // A JSON object gives two outputs per expression: first its key, read by
                // JSON_VALUE with the path 'keys($).' followed by the iterator as text, then its
                // value, read by JSON_QUERY with a path built from that key expression. For
                // iterator 2 the key path is 'keys($).2'; if that key is k, the value path is
                // '$."k"'.
                if (isJsonObject) {
                    modifiedExpr = rexBuilder
                        .makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"), expr,
                            rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                rexBuilder.makeLiteral("keys($)."),
                                rexBuilder.makeCast(nullableStrType,
                                    rexBuilder.makeInputRef(intType, iterIndex))),
                            rexBuilder.makeCall(TalrotixSqlOperatorTable.STRING,
                                rexBuilder.makeNullLiteral(stringType)),
                            rexBuilder.makeLiteral(0, intType));
                    modifiedExprs.add(modifiedExpr);

                    modifiedExpr = rexBuilder
                        .makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"), expr,
                            rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                    rexBuilder.makeLiteral("$.\""), modifiedExpr),
                                rexBuilder.makeLiteral("\"")),
                            rexBuilder.makeLiteral(65536, intType));
                    modifiedExprs.add(modifiedExpr);
                } else {
                    // A JSON array gives one output, read with the path '$.' followed by the
                    // iterator as text, e.g. '$.0' for iterator 0.
                    modifiedExpr = rexBuilder
                        .makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"), expr,
                            rexBuilder.makeCall(SqlStdOperatorTable.CONCAT,
                                rexBuilder.makeLiteral("$."),
                                rexBuilder.makeCast(nullableStrType,
                                    rexBuilder.makeInputRef(intType, iterIndex))),
                            rexBuilder.makeLiteral(65536, intType));
                    modifiedExprs.add(modifiedExpr);
                }
            }
        }

        // Bounds of several expressions are combined with nested GREATEST, e.g.
        // GREATEST(GREATEST(l0, l1), l2), so the iterator runs up to the longest input.
        RexNode filterExpr = predicateExprs.get(0);
        if (predicateExprs.size() > 1) {
            for (int i = 1; i < predicateExprs.size(); i++) {
                filterExpr = rexBuilder
                    .makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("GREATEST"),
                        filterExpr, predicateExprs.get(i));
            }
        }

        // The ordinality column is appended after all element expressions and is the raw iterator
        // value, typed as non-null INTEGER.
        if (withOrdinality) {
            RelDataType intNotNull = rexBuilder.getTypeFactory().createTypeWithNullability(
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER), false);

            modifiedExprs.add(rexBuilder.makeInputRef(intNotNull,iterIndex));
        }

        // return filter expression to outer-most filter
        filterExprs.add(rexBuilder.makeCall(
            SqlStdOperatorTable.LESS_THAN,
            rexBuilder.makeInputRef(
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER), iterIndex),
            filterExpr));
    }

    /**
     * Pick up the hints for sql query emulation (fake row count stats).
     * If row count hints are found, store them into the plannerSettings.
     */
    private static void gatherQueryEmulationStats(final SqlNode sqlQuery,
                                                  PlannerSettings plannerSettings) {
        // A hint strategy table with this one hint name, so SqlUtil.getRelHint returns only those
        // hints from a SELECT's hint list; other hints are ignored.
        HintStrategyTable stats_hint =
            HintStrategyTable.builder()
                .hintStrategy("ki_hint_fake_row_counts", HintPredicates.SET_VAR)
                .build();

        final SqlVisitor<Void> visitor = new SqlBasicVisitor<Void>() {
            @Override
            public Void visit(SqlCall node) {
                // Traverse all SqlNodes; the last hint found wins

                if (node.getOperator().getKind() == SqlKind.SELECT) {
                    // Only SELECT calls are read for hints; super.visit at the end descends into
                    // every operand, so nested SELECTs are read too, each later match overwriting
                    // the settings.
                    List<RelHint> hints = SqlUtil.getRelHint(stats_hint,
                        ((SqlSelect) node).getHints());
                    for (RelHint hint : hints) {
                        // A hint without key-value options leaves the settings untouched.
                        if (!hint.kvOptions.isEmpty()) {
                            plannerSettings.setQueryEmulationStats(hint.kvOptions);
                        }
                    }
                }
                return super.visit(node);
            }
        };
        sqlQuery.accept(visitor);
    }

    /**
     * Entry point for SQL rewriting. A PG INSERT ... ON CONFLICT records its conflict settings and
     * becomes a MERGE; other DML statements have their query-bearing operands rewritten in place
     * through fixUpQuery; any other statement is rewritten as a whole. Emulation statistics are
     * gathered from the result last.
     */
    public static SqlNode fixUpQueryWrapper(SqlNode sqlQuery, PlannerSettings plannerSettings, Map<String, String> connectionOptions) {
        if (sqlQuery instanceof SqlPgInsert) {
            SqlPgInsert pgInsert = (SqlPgInsert) sqlQuery;

            // Set conflict columns for ON CONFLICT constraint validation
            if (pgInsert.getConflictColumns() != null) {
                List<String> conflictColNames = new ArrayList<>();
                for (SqlNode col : pgInsert.getConflictColumns()) {
                    conflictColNames.add(((SqlIdentifier) col).getSimple());
                }
                // Conflict column names go into the planner settings before the statement is
                // rewritten; only each column's simple name is kept, and a column that is not an
                // SqlIdentifier fails the cast.
                plannerSettings.setPgInsertConflictColumns(conflictColNames);
            }

            // Set whether this is a DO NOTHING conflict action
            plannerSettings.setPgInsertDoNothing(pgInsert.isDoNothing());

            // Rewrite PG INSERT to standard MERGE form
            sqlQuery = rewritePgInsertToMerge(pgInsert);
            // Returns directly, so the produced MERGE is not passed through fixUpQuery and no
            // emulation hints are gathered from it.
            return sqlQuery;
        }

        if (sqlQuery instanceof SqlInsert || sqlQuery instanceof SqlUpdate
            || sqlQuery instanceof SqlDelete || sqlQuery instanceof SqlMerge) {
            if (sqlQuery instanceof SqlDelete) {
                SqlDelete sqlDelete = (SqlDelete) sqlQuery;

                SqlNode condition = sqlDelete.getCondition();
                // fixUpQuery returns null for a null input, such as a DELETE without WHERE, and
                // then the operand is left as it is. Operand 1 of SqlDelete is its condition.
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null) {
                    sqlDelete.setOperand(1, newCondition);
                }
            } else if (sqlQuery instanceof SqlUpdate) {
                SqlUpdate sqlUpdate = (SqlUpdate) sqlQuery;

                // With UPDATE ... FROM, the target may not carry its own alias, and
                // rewriteUpdateFromClause must find the target among the FROM items, or the
                // statement is rejected.
                if (sqlUpdate.getFromClause() != null) {
                    final SqlNode fromClause = sqlUpdate.getFromClause();
                    if (sqlUpdate.getAlias() != null) {
                        throw new RuntimeException("Alias name is not allowed for target table if FROM clause is specified");
                    }
                    final boolean nameMatched = rewriteUpdateFromClause(fromClause, sqlUpdate);
                    if (!nameMatched) {
                        throw new RuntimeException("Target table specified must be in the FROM clause");
                    }
                } else {
                    // target table could be a simple or a schema qualified table name
                    rewriteUpdateTarget((SqlIdentifier) sqlUpdate.getTargetTable(), sqlUpdate.getAlias(), sqlUpdate);
                }

                // Operand 3 of SqlUpdate is its condition and operand 2 its source expression
                // list; each is rewritten separately, so PG functions inside SET expressions are
                // replaced as well.
                SqlNode condition = sqlUpdate.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null) {
                    sqlUpdate.setOperand(3, newCondition);
                }

                SqlNode expression = sqlUpdate.getSourceExpressionList();
                SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                if (newExpression != null) {
                    sqlUpdate.setOperand(2, newExpression);
                }


            } else if (sqlQuery instanceof SqlInsert) {
                SqlInsert sqlInsert = (SqlInsert) sqlQuery;
                SqlNode sqlSelect = sqlInsert.getSource();

                // Operand 2 of SqlInsert is its source query.
                SqlNode newSelect = fixUpQuery(sqlSelect, plannerSettings, connectionOptions);
                if (newSelect != null) {
                    sqlInsert.setOperand(2, newSelect);
                }
            } else if (sqlQuery instanceof SqlMerge) {
                SqlMerge sqlMerge = (SqlMerge) sqlQuery;

                // For MERGE, the ON condition (operand 1), the source table reference (operand 2),
                // the SET expressions of the WHEN MATCHED update and the source of the WHEN NOT
                // MATCHED insert are each rewritten in place.
                SqlNode condition = sqlMerge.getCondition();
                SqlNode newCondition = fixUpQuery(condition, plannerSettings, connectionOptions);
                if (newCondition != null) {
                    sqlMerge.setOperand(1, newCondition);
                }

                SqlNode source = sqlMerge.getSourceTableRef();
                SqlNode newSource = fixUpQuery(source, plannerSettings, connectionOptions);
                if (newSource != null) {
                    sqlMerge.setOperand(2, newSource);
                }

                SqlUpdate updateCall = sqlMerge.getUpdateCall();
                if (updateCall != null) {
                    SqlNode expression = updateCall.getSourceExpressionList();
                    SqlNode newExpression = fixUpQuery(expression, plannerSettings, connectionOptions);
                    if (newExpression != null) {
                        updateCall.setOperand(2, newExpression);
                    }
                }

                SqlInsert insertCall = sqlMerge.getInsertCall();
                if (insertCall != null) {
                    SqlNode insertSource = insertCall.getSource();
                    SqlNode newInsertSource = fixUpQuery(insertSource, plannerSettings, connectionOptions);
                    if (newInsertSource != null) {
                        insertCall.setOperand(2, newInsertSource);
                    }
                }
            }
        } else {
            // The result replaces the statement, since the shuttle can return a different root
            // node.
            sqlQuery = fixUpQuery(sqlQuery, plannerSettings, connectionOptions);
        }

        // Runs on the rewritten tree, after all replacements.
        gatherQueryEmulationStats(sqlQuery, plannerSettings);

        return sqlQuery;
    }

    /**
     * Rewrites PG INSERT ... ON CONFLICT to standard MERGE form.
     *
     * For DO UPDATE:
     *   INSERT INTO t (cols) VALUES (vals) ON CONFLICT (key)
     *   DO UPDATE SET col = excluded.col
     * =>
     *   MERGE INTO t
     *   USING (VALUES (vals)) AS excluded(col1, col2, ...)
     *   ON t.key = excluded.key
     *   WHEN MATCHED THEN UPDATE SET col = excluded.col
     *   WHEN NOT MATCHED THEN INSERT (cols) VALUES (excluded.col1, ...)
     *
     * For DO NOTHING:
     *   INSERT INTO t (cols) VALUES (vals) ON CONFLICT (key) DO NOTHING
     * =>
     *   MERGE INTO t
     *   USING (VALUES (vals)) AS excluded(col1, col2, ...)
     *   ON t.key = excluded.key
     *   WHEN NOT MATCHED THEN INSERT (cols) VALUES (excluded.col1, ...)
     */
    private static SqlNode rewritePgInsertToMerge(SqlPgInsert pgInsert) {
        SqlParserPos pos = pgInsert.getParserPosition();
        SqlInsert insert = pgInsert.getSqlInsert();
        SqlNode targetTable = insert.getTargetTable();
        SqlNodeList insertColumns = insert.getTargetColumnList();
        SqlNode source = insert.getSource();
        SqlNodeList conflictCols = pgInsert.getConflictColumns();

        // The column list is required because both the excluded alias columns and the WHEN NOT
        // MATCHED insert values are built from it.
        if (insertColumns == null || insertColumns.size() == 0) {
            throw new RuntimeException(
                "INSERT ... ON CONFLICT requires an explicit column list");
        }

        if (conflictCols == null || conflictCols.size() == 0) {
            if (pgInsert.isDoNothing()) {
                throw new RuntimeException(
                    "ON CONFLICT DO NOTHING requires a conflict column list");
            } else {
                throw new RuntimeException(
                    "ON CONFLICT DO UPDATE requires a conflict column list");
            }
        }

        // A WHERE on the conflict action is rejected before any node is built.
        if (pgInsert.getWhereClause() != null) {
            throw new RuntimeException(
                "WHERE clause on ON CONFLICT DO UPDATE is not yet supported");
        }

        // Build the merge source: source AS excluded(col1, col2, ...)
        SqlIdentifier excludedId = new SqlIdentifier("excluded", pos);
        List<SqlNode> asOperands = new ArrayList<>();
        asOperands.add(source);
        asOperands.add(excludedId);
        // For columns (id, name) the call is source AS excluded(id, name), so the source's columns
        // are renamed positionally to the target's column names.
        for (SqlNode col : insertColumns) {
            SqlIdentifier colId = (SqlIdentifier) col;
            asOperands.add(new SqlIdentifier(colId.getSimple(), pos));
        }
        SqlNode mergeSource = SqlStdOperatorTable.AS.createCall(pos, asOperands);

        // Build the ON condition: t.key1 = excluded.key1 AND t.key2 = excluded.key2 ...
        List<SqlNode> conditions = new ArrayList<>();
        String tableQualifier;
        if (targetTable instanceof SqlIdentifier) {
            SqlIdentifier tableId = (SqlIdentifier) targetTable;
            // The last segment of a qualified target, e.g. t for s.t, qualifies the left side of
            // each key comparison; a non-identifier target is qualified by its string form.
            tableQualifier = tableId.names.get(tableId.names.size() - 1);
        } else {
            tableQualifier = targetTable.toString();
        }

        for (SqlNode conflictCol : conflictCols) {
            SqlIdentifier colId = (SqlIdentifier) conflictCol;
            String colName = colId.getSimple();
            SqlIdentifier leftSide = new SqlIdentifier(
                Arrays.asList(tableQualifier, colName), pos);
            SqlIdentifier rightSide = new SqlIdentifier(
                Arrays.asList("excluded", colName), pos);
            // Each conflict column k gives t.k = excluded.k.
            SqlNode eq = SqlStdOperatorTable.EQUALS.createCall(pos, leftSide, rightSide);
            conditions.add(eq);
        }

        SqlNode onCondition;
        if (conditions.size() == 1) {
            onCondition = conditions.get(0);
        } else {
            // Two or more comparisons are ANDed as a balanced tree; four keys give AND(AND(c1,
            // c2), AND(c3, c4)).
            onCondition = createBalancedCall(SqlStdOperatorTable.AND, conditions, 0, conditions.size());
        }

        // Build WHEN MATCHED THEN UPDATE SET ... (only for DO UPDATE)
        SqlUpdate updateCall = null;
        if (!pgInsert.isDoNothing()) {
            // The WHEN MATCHED update reuses the PG SET columns and expressions unchanged, so
            // references such as excluded.col resolve against the merge source alias; the
            // remaining four arguments are null.
            updateCall = new SqlUpdate(pos, targetTable,
                pgInsert.getUpdateColumnList(),
                pgInsert.getUpdateExprList(),
                null, null, null, null);
        }

        // Build WHEN NOT MATCHED THEN INSERT (cols) VALUES (excluded.col1, excluded.col2, ...)
        SqlNodeList insertValuesNodes = new SqlNodeList(pos);
        for (SqlNode col : insertColumns) {
            SqlIdentifier colId = (SqlIdentifier) col;
            insertValuesNodes.add(new SqlIdentifier(
                Arrays.asList("excluded", colId.getSimple()), pos));
        }
        // The insert values are one row of excluded.col references in column-list order, so a new
        // row takes the source row's values.
        SqlBasicCall valuesRow = (SqlBasicCall) SqlStdOperatorTable.ROW.createCall(
            pos, insertValuesNodes.toArray(new SqlNode[0]));
        SqlBasicCall valuesCall = (SqlBasicCall) SqlStdOperatorTable.VALUES.createCall(
            pos, valuesRow);
        SqlNodeList emptyKeywordList = new SqlNodeList(pos);
        SqlInsert insertCall = new SqlInsert(pos, emptyKeywordList, targetTable, valuesCall, insertColumns);

        // With DO NOTHING the update is null, so matched rows are left as they are; the last two
        // constructor arguments are null.
        return new SqlMerge(pos, targetTable, onCondition, mergeSource,
            updateCall, insertCall, null, null);
    }

    /**
     * Splits [start, end) at its midpoint and recurses, giving a tree of depth about log2(n)
     * instead of a left-deep chain. For five nodes a to e the split is [a, b] and [c, d, e], which
     * gives op(op(a, b), op(c, op(d, e))). Requires start < end and end within the list, checked
     * only when assertions are enabled.
     */
    public static SqlNode createBalancedCall(SqlOperator op, List<SqlNode> nodeList, int start, int end) {
        assert start < end && end <= nodeList.size();

        if (start + 1 == end) {
            return nodeList.get(start);
        }

        int mid = (end - start) / 2 + start;
        SqlNode leftNode = createBalancedCall(op, nodeList, start, mid);
        SqlNode rightNode = createBalancedCall(op, nodeList, mid, end);

        // Each call is built from a two-element node list at position ZERO, so every level is a
        // binary call.
        return op.createCall(new SqlNodeList(ImmutableList.of(leftNode, rightNode), SqlParserPos.ZERO));
    }

    /**
     * Tests whether a FROM item names the UPDATE target and, on a match with an alias, rewrites
     * the target to that item and gives the UPDATE that alias. Returns false for a null identifier
     * or update and whenever no case matches. Three cases match: the UPDATE alias and target equal
     * the given alias and identifier; the target is a single name equal, ignoring case, to the
     * given alias; or, with no given alias, the identifier deep-equals the target and the UPDATE
     * has no alias.
     */
    public static boolean rewriteUpdateTarget(SqlIdentifier identifierNode, SqlIdentifier aliasNode, SqlUpdate updateCall) {
        if (identifierNode == null || updateCall == null) {
            return false;
        }

        // The UPDATE target must be an SqlIdentifier for this cast.
        SqlIdentifier targetTable = (SqlIdentifier) updateCall.getTargetTable();
        SqlIdentifier targetTableAlias = null;
        if (updateCall.getAlias() != null) {
            targetTableAlias = updateCall.getAlias();
        }

        boolean nameMatched = false;
        if (aliasNode != null) {
            // Example: for UPDATE s.t AS a without FROM, fixUpQueryWrapper passes the UPDATE's own
            // target and alias, so this case matches and the target is stored again with its
            // alias.
            if (targetTableAlias != null && targetTableAlias.equals(aliasNode)
                && targetTable.equals(identifierNode)) {
                nameMatched = true;
            }
            //compare the original 'targetTable' identifier with alias
            //e.g. update a set a = b from b where a.b = b.b;
            if (targetTable.names.size() == 1
                && targetTable.names.get(0).equalsIgnoreCase(aliasNode.getSimple())) {
                // Example: UPDATE a SET ... FROM t AS a matches here, and the target becomes t
                // with alias a.
                nameMatched = true;
            }
        } else {
            // For UPDATE s.t without FROM or alias, identifier and target are the same identifier,
            // so this case matches and the target receives an alias of its own.
            if (identifierNode.equalsDeep(targetTable, Litmus.IGNORE) && targetTableAlias == null) {
                //use the last segmented table name as alias in case there is no alias name
                int size = identifierNode.names.size();
                // Both arms take the last name segment, so s.t gets alias t.
                aliasNode = new SqlIdentifier(size == 1 ? identifierNode.names.get(0) :
                                                  identifierNode.names.get(identifierNode.names.size() - 1), SqlParserPos.ZERO);
                nameMatched = true;
            }
        }
        if (nameMatched) {
            if (aliasNode != null) {
                //update target table will fully qualified name: <schema_name>.<table_name>
                updateCall.setOperand(0, identifierNode.clone(SqlParserPos.ZERO));
                // Target and alias are cloned at position ZERO before being stored, so the UPDATE
                // does not share node instances with the FROM clause.
                updateCall.setAlias((SqlIdentifier) aliasNode.clone(SqlParserPos.ZERO));
            }
            return true;
        }
        return false;
    }

    /**
     * Searches a FROM tree for an item that names the UPDATE target, recursing through joins left
     * input first and stopping at the first match, which rewriteUpdateTarget applies. Only plain
     * identifiers and AS over an identifier are candidates; subqueries and other items cannot
     * match.
     */
    public static boolean rewriteUpdateFromClause(SqlNode fromClause, SqlUpdate updateCall) {
        final List<SqlKind> kinds = ImmutableList.of(SqlKind.JOIN, SqlKind.IDENTIFIER, SqlKind.AS);
        boolean nameMatched = false;
        SqlNode currentNode = fromClause;

        SqlNode identifierNode = null;
        SqlNode aliasNode = null;

        switch (fromClause.getKind()) {
        case JOIN: {
            SqlJoin joinNode = (SqlJoin) fromClause;
            final SqlNode leftNode = joinNode.getLeft();
            final SqlNode rightNode = joinNode.getRight();
            // A join is searched only when at least one input is a join, identifier or AS.
            if (!leftNode.getKind().belongsTo(kinds) && !rightNode.getKind().belongsTo(kinds)) {
                return false;
            }

            List<SqlNode> joinInputs = new ArrayList<SqlNode>();
            joinInputs.add(leftNode);
            joinInputs.add(rightNode);

            for (int i = 0; i < joinInputs.size(); i++) {
                currentNode = joinInputs.get(i);
                switch (currentNode.getKind()) {
                case JOIN:
                case AS:
                // Join, AS and identifier inputs are searched recursively; the left input is tried
                // first, and a match returns at once without looking at the right input.
                case IDENTIFIER: nameMatched = rewriteUpdateFromClause(currentNode, updateCall);
                default:break;
                }

                if (nameMatched)
                    return true;
            }
            break;
        }
        case AS:
        case IDENTIFIER: {
            if (currentNode.getKind() == SqlKind.AS) {
                SqlCall asNode = (SqlCall) currentNode;
                // An AS call holds the item in operand 0 and the alias in operand 1; a subquery in
                // operand 0 leaves identifierNode null, so that item cannot match.
                aliasNode = asNode.getOperandList().get(1);
                if (asNode.getOperandList().get(0).getKind() == SqlKind.IDENTIFIER)
                    identifierNode = asNode.getOperandList().get(0);
            } else if (currentNode.getKind() == SqlKind.IDENTIFIER) {
                identifierNode = currentNode;
            }

            if (identifierNode != null) {
                nameMatched = rewriteUpdateTarget((SqlIdentifier)identifierNode, (SqlIdentifier)aliasNode, updateCall);
                if (nameMatched)
                    return true;
            }
            break;
        }
        default:return false;
        }

        return false;
    }

    /**
     * Unwraps a marker string: when the literal starts with prefix, the result drops the prefix
     * plus one more character at the front and one character at the end. For prefix "P" and value
     * "P(abc)" the result is 'abc'. The value must be at least two characters longer than the
     * prefix, or substring throws. Any other node is returned unchanged.
     */
    public static SqlNode rewriteBiToolCustomLiteral(SqlNode literal, String prefix) {
        if (literal instanceof SqlCharStringLiteral) {
            if (((SqlCharStringLiteral) literal).getValueAs(String.class).startsWith(prefix)) {
                String constant = ((SqlCharStringLiteral) literal).getValueAs(String.class);
                constant = constant.substring(prefix.length() + 1, constant.length() - 1);
                return SqlLiteral.createCharString(constant, SqlParserPos.ZERO);
            }
        }
        return literal;
    }

    /**
     * Walks the AST to find all GENERATE_EMBEDDINGS calls missing the DIMENSIONS parameter
     * and adds their model names to modelNames.
     */
    private static void collectEmbeddingModelsWithoutDimensions(SqlNode node, Set<String> modelNames) {
        if (node instanceof SqlCall) {
            SqlCall call = (SqlCall) node;
            if (call.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
                // Check if DIMENSIONS is already supplied
                boolean hasDimensions = false;
                String modelName = null;
                for (SqlNode operand : call.getOperandList()) {
                    // Named arguments are ARGUMENT_ASSIGNMENT calls whose operand 0 is the value
                    // and operand 1 the parameter name.
                    if (operand instanceof SqlCall && ((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                        SqlCall assignment = (SqlCall) operand;
                        String paramName = ((SqlNode)assignment.getOperandList().get(1)).toString();
                        if (paramName.equalsIgnoreCase("DIMENSIONS")) {
                            hasDimensions = true;
                        } else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
                            SqlNode value = (SqlNode)assignment.getOperandList().get(0);
                            // Only a literal model name is recorded; a model given by a column or
                            // expression is skipped.
                            if (value instanceof SqlLiteral) {
                                modelName = ((SqlLiteral) value).getValueAs(String.class);
                            }
                        }
                    }
                }

                if (!hasDimensions && modelName != null) {
                    modelNames.add(modelName);
                }
            }

            // Recurse into children
            for (SqlNode operand : call.getOperandList()) {
                // Every operand is searched, including those of a matched call, so nested
                // GENERATE_EMBEDDINGS calls are found too; SqlNodeList operands are walked in the
                // branch below.
                if (operand != null) {
                    collectEmbeddingModelsWithoutDimensions(operand, modelNames);
                }
            }
        } else if (node instanceof SqlNodeList) {
            for (SqlNode child : (SqlNodeList) node) {
                if (child != null) {
                    collectEmbeddingModelsWithoutDimensions(child, modelNames);
                }
            }
        }
    }

    /**
     * Finds GENERATE_EMBEDDINGS calls that are missing the DIMENSIONS parameter,
     * looks up the model's dimensions from show_model, then injects
     * DIMENSIONS => N into the GENERATE_EMBEDDINGS call.
     */
    private static SqlNode rewriteGenerateEmbeddingsDimensions(SqlNode sqlQuery, Map<String, String> connectionOptions) {
        // First, find which models need dimensions
        Set<String> modelsNeeded = new LinkedHashSet<>();
        // The LinkedHashSet holds each model once, in the order first seen.
        collectEmbeddingModelsWithoutDimensions(sqlQuery, modelsNeeded);
        if (modelsNeeded.isEmpty()) {
            return sqlQuery;
        }

        // Look up dimensions for each model
        Map<String, Integer> modelDimensions = new HashMap<>();
        // A failed lookup returns the query unchanged instead of failing planning.
        try {
            // One request covers all models; names and options in the response are matched by
            // position. A model whose options lack remote_model_dimensions, or hold a non-numeric
            // value there, is skipped.
            ShowModelResponse response = MetadataUtils.showModels(
                new ArrayList<>(modelsNeeded), new HashMap<>(), connectionOptions);
            if (response != null && response.getModelNames() != null) {
                for (int i = 0; i < response.getModelNames().size(); i++) {
                    String name = response.getModelNames().get(i);
                    Map<String, String> opts = response.getOptions().get(i);
                    if (opts != null && opts.containsKey("remote_model_dimensions")) {
                        try {
                            modelDimensions.put(name, Integer.parseInt(opts.get("remote_model_dimensions")));
                        } catch (NumberFormatException ignored) {
                            // skip if dimensions not a valid number
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If we can't look up dimensions, leave query unmodified
            return sqlQuery;
        }

        if (modelDimensions.isEmpty()) {
            return sqlQuery;
        }

        // Rewrite GENERATE_EMBEDDINGS calls to inject DIMENSIONS
        return sqlQuery.accept(new SqlShuttle() {
            @Override
            public SqlNode visit(SqlCall call) {
                // super.visit rewrites operands first, so nested calls are updated before their
                // parent is checked.
                SqlCall visited = (SqlCall) super.visit(call);

                if (!visited.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
                    return visited;
                }

                // Check if DIMENSIONS already present
                boolean hasDimensions = false;
                String modelName = null;
                for (SqlNode operand : visited.getOperandList()) {
                    if (operand instanceof SqlCall && ((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                        String paramName = ((SqlNode)((SqlCall) operand).getOperandList().get(1)).toString();
                        if (paramName.equalsIgnoreCase("DIMENSIONS")) {
                            hasDimensions = true;
                        } else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
                            SqlNode value = (SqlNode)((SqlCall) operand).getOperandList().get(0);
                            if (value instanceof SqlLiteral) {
                                modelName = ((SqlLiteral) value).getValueAs(String.class);
                            }
                        }
                    }
                }

                // Each call repeats the collector's checks, since the collector returned only
                // model names; a call whose model had no usable dimensions is left alone. For
                // example, a model reporting 768 dimensions makes its call gain DIMENSIONS => 768
                // as its last operand.
                if (!hasDimensions && modelName != null && modelDimensions.containsKey(modelName)) {
                    int dims = modelDimensions.get(modelName);
                    // Create: DIMENSIONS => <dims> by constructing the AST directly
                    SqlNode dimValue = SqlLiteral.createExactNumeric(String.valueOf(dims), SqlParserPos.ZERO);
                    SqlNode dimName = new SqlIdentifier("DIMENSIONS", SqlParserPos.ZERO);
                    SqlNode dimAssignment = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT
                        .createCall(SqlParserPos.ZERO, dimValue, dimName);

                    // Append the DIMENSIONS assignment to the existing call's operands
                    List<SqlNode> newOperands = new ArrayList<>(visited.getOperandList());
                    newOperands.add(dimAssignment);

                    // The new call uses the original operator and position; the assignment holds
                    // value then name, the same order the checks above read.
                    return visited.getOperator().createCall(visited.getParserPosition(), newOperands);
                }

                return visited;
            }
        });
    }

    /**
     * Rewrites one SQL subtree in three stages: a shuttle that replaces PG and BI-tool constructs
     * node by node, creation of the external tables behind the EXECUTE_REMOTE_QUERY and
     * EXECUTE_AI_QUERY calls found during the walk, and injection of missing GENERATE_EMBEDDINGS
     * dimensions. Returns null for a null input. The second stage calls MetadataUtils and turns
     * off plan caching, so a call has effects beyond the returned tree.
     */
    public static SqlNode fixUpQuery(SqlNode sqlQuery, PlannerSettings plannerSettings, Map<String, String> connectionOptions) {
        if (sqlQuery == null) {
            return null;
        }

        // Names are matched against the lower-cased operator name, bare and pg_catalog-qualified.
        // Calls in this set become the predicate 0 = 0, calls in pg_false_functions become FALSE
        // and calls in pg_null_returning_functions become NULL; their arguments are dropped.
        Set<String> pg_true_functions = ImmutableSet.of("pg_table_is_visible", "pg_catalog.pg_table_is_visible",
                                                        "pg_function_is_visible", "pg_catalog.pg_function_is_visible",
                                                        "pg_collation_is_visible", "pg_catalog.pg_collation_is_visible",
                                                        "pg_conversion_is_visible", "pg_catalog.pg_conversion_is_visible",
                                                        "pg_opclass_is_visible", "pg_catalog.pg_opclass_is_visible",
                                                        "pg_operator_is_visible", "pg_catalog.pg_operator_is_visible",
                                                        "pg_opfamily_is_visible", "pg_catalog.pg_opfamily_is_visible",
                                                        "pg_ts_config_is_visible", "pg_catalog.pg_ts_config_is_visible",
                                                        "pg_ts_parser_is_visible", "pg_catalog.pg_ts_parser_is_visible",
                                                        "pg_ts_template_is_visible", "pg_catalog.pg_ts_template_is_visible",
                                                        "pg_type_is_visible", "pg_catalog.pg_type_is_visible",
                                                        "has_database_privilege", "pg_catalog.has_database_privilege",
                                                        "has_table_privilege", "pg_catalog.has_table_privilege",
                                                        "pg_catalog.has_schema_privilege", "has_schema_privilege",
                                                        "pg_catalog.has_function_privilege", "has_function_privilege",
                                                        "pg_catalog.has_any_column_privilege", "has_any_column_privilege",
                                                        "pg_catalog.has_column_privilege", "has_column_privilege",
                                                        "pg_catalog.pg_has_role", "pg_has_role");
        Set<String> pg_false_functions = ImmutableSet.of("pg_is_in_recovery", "pg_catalog.pg_is_in_recovery",
                                                        "has_sequence_privilege", "pg_catalog.has_sequence_privilege",
                                                        "pg_is_other_temp_schema", "pg_catalog.pg_is_other_temp_schema");
        Set<String> pg_null_returning_functions = ImmutableSet.of("age", "pg_catalog.age",
                                                                  "array_agg", "pg_catalog.array_agg",
                                                                  "pg_get_expr", "pg_catalog.pg_get_expr",
                                                                  "pg_get_constraintdef", "pg_catalog.pg_get_constraintdef",
                                                                  "pg_get_partkeydef", "pg_catalog.pg_get_partkeydef",
                                                                  "pg_catalog.pg_get_viewdef", "pg_get_viewdef",
                                                                  "unnest", "pg_catalog.unnest",
                                                                  "pg_catalog.pg_relationi_size",
                                                                  "pg_stat_get_numscans", "pg_catalog.pg_stat_get_numscans",
                                                                  "generate_subscripts", "pg_catalog.generate_subscripts",
                                                                  "pg_catalog.pg_sequence_parameters", "pg_sequence_parameters",
                                                                  "pg_get_serial_sequence", "pg_catalog.pg_get_serial_sequence",
                                                                  "pg_column_size", "pg_catalog.pg_column_size",
                                                                  "pg_database_size", "pg_catalog.pg_database_size",
                                                                  "pg_indexes_size", "pg_catalog.pg_indexes_size",
                                                                  "pg_relation_size", "pg_catalog.pg_relation_size",
                                                                  "pg_table_size", "pg_catalog.pg_table_size",
                                                                  "pg_tablespace_size", "pg_catalog.pg_tablespace_size",
                                                                  "pg_total_relation_size", "pg_catalog.pg_total_relation_size",
                                                                  "pg_tablespace_location", "pg_catalog.pg_tablespace_location",
                                                                  "pg_catalog.translate", "translate",
                                                                  "pg_catalog.pg_get_function_arguments", "pg_get_function_arguments",
                                                                  "pg_get_function_result", "pg_catalog.pg_get_function_result");

        // JSON functions that use (object, key) or (array) patterns
        // rewrite as FROM UNNEST(func(...)) AS name(key, value).
        Set<String> pgJsonObjectFunctions = ImmutableSet.of(
            "jsonb_each", "jsonb_each_text", "json_each", "json_each_text");
        // These JSON set-returning functions are rewritten into UNNEST_JSON_OBJECT or
        // UNNEST_JSON_ARRAY in the FROM clause; the object forms yield key and value columns, the
        // array forms a single value column.
        Set<String> pgJsonArrayFunctions = ImmutableSet.of(
            "jsonb_array_elements", "jsonb_array_elements_text",
            "json_array_elements", "json_array_elements_text");

        // Shared across the whole walk: each KI_ST_INTERSECT_X or _Y IN-predicate is parked here
        // and replaced by TRUE, until an enclosing AND pairs the first two.
        final List<SqlNode> kiExprs = new ArrayList<>();
        // Maps each generated placeholder identifier to the table-function call it replaced, for
        // the external-table step after the walk.
        final Map<SqlIdentifier, SqlNode> plannerTableFunctions = new HashMap<>();

        sqlQuery = sqlQuery.accept(new SqlShuttle() {
                @Override
                public SqlNode visit(SqlIdentifier identifier) {
                    //Query not having PreparedStatement, JAVA driver converts $1 into variable
                    //that contains special character as shown in isSimple condition
                    if (identifier.isSimple() && identifier.names.get(0).startsWith("$")) {
                        try {
                            // A positional parameter written as $n becomes dynamic parameter n -
                            // 1, so $1 is parameter 0; a name that is not $ followed by an integer
                            // falls through to the default visit.
                            Integer index = Integer.parseInt(identifier.names.get(0).substring(1));
                            return new SqlDynamicParam(index - 1, SqlParserPos.ZERO);
                        } catch (Exception ignored) {
                        }
                    }
                    return super.visit(identifier);
                }

                @Override
                public SqlNode visit(SqlCall call) {
                    // op0 and op1 are the first two operands, or null when absent, so the checks
                    // below can test them without bounds checks.
                    SqlNode op0 = null;
                    SqlNode op1 = null;
                    if (call.getOperandList() != null) {
                        int numOperands = call.getOperandList().size();

                        if (numOperands >= 1 && call.getOperandList().get(0) != null) {
                            op0 = call.getOperandList().get(0);
                        }

                        if (numOperands >= 2 && call.getOperandList().get(1) != null) {
                            op1 = call.getOperandList().get(1);
                        }
                    }

                    // Upper-cased name used by many checks below. The branches form one ordered
                    // chain in which the first match decides the replacement; operands are visited
                    // only where a branch does so.
                    String operatorName = call.getOperator().getName().toUpperCase();
                    //rewrite x = ANY (ARRAY[...]) to x = ANY (list)
                    if (call.getOperator() instanceof SqlQuantifyOperator && op1 instanceof SqlNodeList
                        && ((SqlNodeList) op1).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCall
                        && ((SqlCall) ((SqlNodeList) op1).get(0)).getOperator() instanceof SqlArrayValueConstructor) {
                        // x = ANY (ARRAY[1, 2]) becomes x = ANY (1, 2): the array constructor's
                        // elements are visited and used as the list, and the left operand is
                        // cloned without being visited.
                        SqlNodeList nodeList = (SqlNodeList) visit( new SqlNodeList(
                            ((SqlCall) (((SqlNodeList) op1).get(0))).getOperandList(), SqlParserPos.ZERO));
                        SqlNode newNode = new SqlBasicCall(call.getOperator(),
                                                           ImmutableList.of(op0.clone(SqlParserPos.ZERO), nodeList),
                                                           SqlParserPos.ZERO);
                        return newNode;
                    }

                    //KI_ST_INTERSECT_X or Y: store the node inside kiExprs list
                    //to be combined with the other Y or X node. Then, replace it with true
                    if (call.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList && ((SqlNodeList) op1).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && (((SqlCharStringLiteral) ((SqlNodeList) op1).get(0))
                        .getValueAs(String.class).startsWith("KI_ST_INTERSECT_X") ||
                        ((SqlCharStringLiteral) ((SqlNodeList) op1).get(0))
                        .getValueAs(String.class).startsWith("KI_ST_INTERSECT_Y"))) {
                            // This X/Y check comes before the plain KI_ST_INTERSECT check because
                            // both marker prefixes also start with KI_ST_INTERSECT.
                            kiExprs.add(call); //KI_ST_INTERSECT_X or Y
                            // TRUE leaves an enclosing AND's result unchanged, so the predicate
                            // can be restored later as part of the combined call.
                            return SqlLiteral.createBoolean(true, SqlParserPos.ZERO);
                    }

                    //KI_ST_INTERSECT literal: rewrite to ST_INTERSECTS
                    if (call.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList && ((SqlNodeList) op1).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && ((SqlCharStringLiteral) ((SqlNodeList) op1).get(0))
                        .getValueAs(String.class).startsWith("KI_ST_INTERSECT")) {
                        // Any other KI_ST_INTERSECT marker becomes ST_INTERSECTS(column, unwrapped
                        // literal); the column operand is not visited.
                        SqlNode second_parameter = rewriteBiToolCustomLiteral(((SqlNodeList) op1).get(0), "KI_ST_INTERSECT");
                        List<SqlNode> parameters = new ArrayList<SqlNode>();
                        parameters.add(op0);
                        parameters.add(second_parameter);
                        SqlNode newNode = new SqlBasicCall(TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"),
                                                           parameters, SqlParserPos.ZERO);
                        return newNode;
                    }

                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && PlannerUtils.isKIFunction(operatorName)) {

                        //Check if ki_shard_key argument is not a column
                        if (operatorName.equalsIgnoreCase("KI_SHARD_KEY")
                            && !call.getOperandList().stream().allMatch(a -> a instanceof SqlIdentifier)) {
                            // Every argument of KI_SHARD_KEY must be a plain identifier; a single
                            // expression argument rejects the query.
                            throw new RuntimeException("Expression cannot be passed as input parameter to function: " + operatorName);
                        }

                        // Talrotix functions are aliased to __KI_FUNC. Their operands are not
                        // visited further.
                        return SqlStdOperatorTable.AS.createCall(
                            SqlParserPos.ZERO,
                            call, new SqlIdentifier("__KI_FUNC", SqlParserPos.ZERO));

                    }


                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("LIKE")) {
                        // A LIKE that arrived as a plain function is rebuilt with the standard
                        // LIKE operator at the call's position, over visited operands.
                        SqlNodeList nodeList = (SqlNodeList) visit( new SqlNodeList(
                            (call.getOperandList()), SqlParserPos.ZERO));
                        return new SqlBasicCall(
                            SqlStdOperatorTable.LIKE,
                            nodeList,
                            call.getParserPosition());
                    }

                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_true_functions.contains(operatorName.toLowerCase())) {
                        return SqlStdOperatorTable.EQUALS.createCall(
                            call.getParserPosition(),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
                    }

                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_false_functions.contains(operatorName.toLowerCase())) {
                        return SqlLiteral.createBoolean(false, SqlParserPos.ZERO);
                    }

                    // Rewrite PG (char) and (varchar) casts to CHAR(1)
                    if (call.getOperator().getKind() == SqlKind.CAST
                        && operatorName.equalsIgnoreCase("::")
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlUserDefinedTypeNameSpec
                        && (((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString().equalsIgnoreCase("char")
                        || ((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString().equalsIgnoreCase("varchar"))) {
                        // The PG cast operator to a user-defined char or varchar type becomes
                        // CAST(x AS CHAR(1)); the source expression is not visited. This branch
                        // casts op1 to SqlDataTypeSpec, which assumes the second operand of :: is
                        // a type.
                        final SqlBasicTypeNameSpec typeNameSpec =
                            new SqlBasicTypeNameSpec(SqlTypeName.CHAR, 1, SqlParserPos.ZERO);
                        List<SqlNode> parameters = new ArrayList<SqlNode>();
                        parameters.add(op0);
                        parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));

                        SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                        return newNode;
                    }

                    // Rewrite PG binary casts to BINARY(1)
                    if (call.getOperator().getKind() == SqlKind.CAST
                        && operatorName.equalsIgnoreCase("::")
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlBasicTypeNameSpec
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString().equalsIgnoreCase("binary")) {
                        // Same for binary, which here arrives as a basic type name, giving CAST(x
                        // AS BINARY(1)).
                        final SqlBasicTypeNameSpec typeNameSpec =
                            new SqlBasicTypeNameSpec(SqlTypeName.BINARY, 1, SqlParserPos.ZERO);
                        List<SqlNode> parameters = new ArrayList<SqlNode>();
                        parameters.add(op0);
                        parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));

                        SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                        return newNode;
                    }

                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_catalog.col_description")
                        || operatorName.equalsIgnoreCase("col_description")
                        || operatorName.equalsIgnoreCase("pg_catalog.obj_description")
                        || operatorName.equalsIgnoreCase("obj_description")) {
                        // Comment lookups become an empty string, with the call's arguments
                        // dropped.
                        return SqlLiteral.createCharString("", SqlParserPos.ZERO);
                    }

                    // Convert pg_catalog.lower() to lower()
                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase("pg_catalog.lower")
                            || operatorName.equalsIgnoreCase("lower")) {
                        // Qualified or bare lower becomes the standard LOWER operator over visited
                        // operands.
                        SqlNodeList nodeList = (SqlNodeList) visit( new SqlNodeList(
                                (call.getOperandList()), SqlParserPos.ZERO));
                        return new SqlBasicCall(SqlStdOperatorTable.LOWER,
                                nodeList, SqlParserPos.ZERO);
                    }

                    if (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && (operatorName.equalsIgnoreCase("pg_catalog.split_part")
                            || operatorName.equalsIgnoreCase("split_part"))) {
                        SqlNodeList nodeList = (SqlNodeList) visit( new SqlNodeList(
                            (call.getOperandList()), SqlParserPos.ZERO));
                        // split_part maps onto SPLIT with the same operands in the same order,
                        // after visiting them.
                        return new SqlBasicCall(TalrotixSqlOperatorTable.SPLIT,
                                nodeList, SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                       && operatorName.equalsIgnoreCase("txid_current"))
                       || operatorName.equalsIgnoreCase("pg_catalog.txid_current")
                       || operatorName.equalsIgnoreCase("st_srid")
                       || operatorName.equalsIgnoreCase("pg_my_temp_schema")
                       || operatorName.equalsIgnoreCase("srid")) {
                        // Transaction id, SRID and temp-schema lookups become the integer literal
                        // 0.
                        return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("version"))
                        || operatorName.equalsIgnoreCase("pg_catalog.version")) {
                        // version() becomes a fixed version string literal.
                        return SqlLiteral.createCharString("PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) " +
                                                               "on x86_64-pc-linux-gnu, compiled by gcc " +
                                                               "(Debian 6.3.0-18+deb9u1) 6.3.0 20170516, " +
                                                               "64-bit", SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_postmaster_start_time"))
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_postmaster_start_time")) {
                        // The start time is replaced by the current time at rewrite, with
                        // millisecond precision, so it differs on every planning.
                        return SqlLiteral.createTimestamp(
                            TimestampString.fromMillisSinceEpoch(Instant.now().toEpochMilli()),
                            3, SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_encoding_to_char"))
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_encoding_to_char")) {
                        return SqlLiteral.createCharString("UTF8", SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_catalog.cardinality"))) {
                        return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                    }

                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_catalog.current_database"))) {
                        return TalrotixSqlOperatorTable.CURRENT_DATABASE.createCall(SqlParserPos.ZERO);
                    }

                    // current_schemas becomes a plain string holding the default schema, not an
                    // array.
                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("current_schemas"))
                        || operatorName.equalsIgnoreCase("pg_catalog.current_schemas")) {
                        //Mimic postgresql return value, list of schemas
                        return SqlLiteral.createCharString(plannerSettings.getDefaultSchema(),
                                                           SqlParserPos.ZERO);
                    }


                    // server_version_num gets a fixed number; any other setting name, or a
                    // non-literal argument, gets the default schema followed by a fixed second
                    // schema name.
                    if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_catalog.current_setting"))
                        || operatorName.equalsIgnoreCase("current_setting")) {
                        //Mimic postgresql return value
                        if (op0 instanceof SqlLiteral
                            && ((SqlLiteral)op0).getValueAs(String.class).equals("server_version_num")) {
                            return SqlLiteral.createExactNumeric("170000", SqlParserPos.ZERO);
                        } else {
                            String defaultSchema = plannerSettings.getDefaultSchema() + ", ki_home";
                            return SqlLiteral.createCharString(defaultSchema, SqlParserPos.ZERO);
                        }
                    }

                    // ITEM over current_schemas yields the default schema, and array_upper over it
                    // yields 1, matching the single-schema string above. When the inner call is
                    // anything else, the chain ends here and the call falls through to the default
                    // visit at the end.
                    if(call.getOperator().getKind() == SqlKind.ITEM
                        && operatorName.equalsIgnoreCase("ITEM")) {
                        //Check if ITEM is over current_schemas()
                        if (op0.getKind() == SqlKind.OTHER_FUNCTION
                            && op0 instanceof SqlCall
                            && ((((SqlCall)op0).getOperator().getName().equalsIgnoreCase("current_schemas"))
                            || ((SqlCall) op0).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                            return SqlLiteral.createCharString(plannerSettings.getDefaultSchema(),
                                                               SqlParserPos.ZERO);

                        }
                    } else if(call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase("array_upper")) {
                        //Check if array_upper() is over current_schemas()
                        if (op0.getKind() == SqlKind.OTHER_FUNCTION
                            && op0 instanceof SqlCall
                            && ((((SqlCall)op0).getOperator().getName().equalsIgnoreCase("current_schemas"))
                            || ((SqlCall) op0).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                            return SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO);

                        }
                    } else if (
                        (call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("SYSTEM.postgis_lib_version"))
                        || operatorName.equalsIgnoreCase("postgis_lib_version")) {
                        // postgis_* version queries, bare or SYSTEM-qualified, get fixed string
                        // literals.
                        return SqlLiteral.createCharString("3.0.0", SqlParserPos.ZERO);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("SYSTEM.postgis_version"))
                        || operatorName.equalsIgnoreCase("postgis_version")) {
                        return SqlLiteral.createCharString(
                            "3.0 USE_GEOS=1 USE_PROJ=1 USE_STATS=1", SqlParserPos.ZERO);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("SYSTEM.postgis_geos_version"))
                        || operatorName.equalsIgnoreCase("postgis_geos_version")) {
                        return SqlLiteral.createCharString(
                            "3.8.0-CAPI-1.13.1", SqlParserPos.ZERO);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("SYSTEM.postgis_proj_version"))
                        || operatorName.equalsIgnoreCase("postgis_proj_version")) {
                        return SqlLiteral.createCharString(
                            "6.3.1", SqlParserPos.ZERO);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("pg_get_userbyid"))
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_get_userbyid")) {
                        //rewrite to SELECT rolname FROM pg_roles WHERE oid = op0
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        // pg_get_userbyid(x) becomes the scalar subquery SELECT rolname FROM
                        // pg_roles WHERE oid = x, with x not visited.
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        selectList.add(new SqlIdentifier("rolname", SqlParserPos.ZERO));
                        conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(call.getParserPosition(), null, selectList,
                                             new SqlIdentifier("pg_roles", SqlParserPos.ZERO),
                                             SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                             null, null, null, null, null, null, SqlNodeList.EMPTY);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("format_type"))
                        || operatorName.equalsIgnoreCase("pg_catalog.format_type")) {

                        //rewrite to SELECT sql_typename FROM ki_datatypes WHERE oid = op0

                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);

                        // format_type(x, ...) becomes SELECT sql_typename FROM ki_datatypes WHERE
                        // oid = x; only the first argument is used.
                        SqlNode colIdentifer = new SqlIdentifier("sql_typename", SqlParserPos.ZERO);

                        selectList.add(colIdentifer);
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(call.getParserPosition(), null, selectList,
                                             new SqlIdentifier("ki_datatypes", SqlParserPos.ZERO),
                                             SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                             null, null, null, null, null, null, SqlNodeList.EMPTY);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_null_returning_functions.contains(operatorName.toLowerCase(Locale.ROOT)))) {
                        // Uses Locale.ROOT for the lower-casing, so the match does not depend on
                        // the default locale.
                        return SqlLiteral.createNull(SqlParserPos.ZERO);
                    } else if ((call.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase("ST_EstimatedExtent"))
                        || operatorName.equalsIgnoreCase("pg_catalog.ST_EstimatedExtent")) {
                        // ST_EstimatedExtent(schema, table, column) becomes SELECT
                        // ST_EXTENT(column) FROM schema.table, and the two-argument form drops the
                        // schema. For ('s', 't', 'geom') the result is SELECT ST_EXTENT(geom) FROM
                        // s.t. The arguments must be literals; with fewer than two, the table and
                        // column names stay empty.
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        List<SqlNode> parameters = ((SqlCall) call).getOperandList();

                        String schemaName = "";
                        String tableName = "";
                        String geoColumnName = "";

                        if (parameters.size() >= 3) {
                            schemaName = ((SqlLiteral) parameters.get(0)).getValueAs(String.class);
                            tableName = ((SqlLiteral) parameters.get(1)).getValueAs(String.class);
                            geoColumnName = ((SqlLiteral) parameters.get(2)).getValueAs(String.class);
                        } else if (parameters.size() == 2) {
                            tableName = ((SqlLiteral) parameters.get(0)).getValueAs(String.class);
                            geoColumnName = ((SqlLiteral) parameters.get(1)).getValueAs(String.class);
                        }
                        List<String> names = new ArrayList<>();
                        if (!schemaName.isEmpty())
                            names.add(schemaName);
                        names.add(tableName);
                        SqlIdentifier tableIdentifier = new SqlIdentifier(names, SqlParserPos.ZERO);
                        List<String> names2 = new ArrayList<>();
                        names2.add(geoColumnName);
                        //Add just one column for ST_EXTENT
                        selectList.add(TalrotixSqlOperatorTable.ST_EXTENT.createCall(SqlParserPos.ZERO,
                                new SqlIdentifier(names2, SqlParserPos.ZERO)));
                        return new SqlSelect(call.getParserPosition(), null, selectList,
                                tableIdentifier, null,
                                null, null, null, null, null, null, SqlNodeList.EMPTY);

                    } else if ((call.getOperator().getKind() == SqlKind.ARRAY_QUERY_CONSTRUCTOR)) {
                        // ARRAY(subquery) becomes NULL.
                        return SqlLiteral.createNull(SqlParserPos.ZERO);
                    }else if( call.getOperator().getKind() == SqlKind.AS
                        && ((SqlNode)call.getOperandList().get(0)).getKind() == SqlKind.COLLECTION_TABLE
                        && ((SqlCall)((SqlCall)(call.getOperandList().get(0))).getOperandList().get(0)).getOperator().
                        getName().equalsIgnoreCase("string_to_array")){
                            // FROM string_to_array(...) AS a becomes the subquery SELECT
                            // string_to_array(...) AS a FROM ITER, which is then visited again by
                            // this shuttle so its parts are rewritten too.
                            SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                            List<SqlNode> parameters = new ArrayList<SqlNode>();
                            parameters.add(((SqlCall)op0).getOperandList().get(0));
                            parameters.add(op1);
                            selectList.add(new SqlBasicCall(SqlStdOperatorTable.AS, parameters, SqlParserPos.ZERO));
                            SqlNode selectNode =  new SqlSelect(call.getParserPosition(), null, selectList,
                                new SqlIdentifier("ITER", SqlParserPos.ZERO), null,
                                null, null, null, null, null, null, SqlNodeList.EMPTY);
                            return visitNode(selectNode);
                    }
                    // JSON functions in FROM clause with an alias
                    // e.g., FROM jsonb_each(col) AS t(key, val)
                    // -> FROM UNNEST_JSON_OBJECT(col) AS t(key, val)
                    else if (call.getOperator().getKind() == SqlKind.AS
                        && op0 != null
                        && op0.getKind() == SqlKind.COLLECTION_TABLE
                        && ((SqlCall) op0).getOperandList().size() > 0
                        && ((SqlCall) op0).getOperandList().get(0) instanceof SqlCall
                        && (pgJsonObjectFunctions.contains(
                            ((SqlCall) ((SqlCall) op0).getOperandList().get(0))
                                .getOperator().getName().toLowerCase())
                            || pgJsonArrayFunctions.contains(
                                ((SqlCall) ((SqlCall) op0).getOperandList().get(0))
                                    .getOperator().getName().toLowerCase()))) {
                        // FROM jsonb_each(col) AS t(k, v) becomes FROM UNNEST_JSON_OBJECT(col) AS
                        // t(k, v); the alias and column names are copied from the AS call
                        // unchanged.
                        SqlCall collectionTable = (SqlCall) op0;
                        SqlCall innerFunc = (SqlCall) collectionTable.getOperandList().get(0);
                        String innerFuncName = innerFunc.getOperator().getName().toLowerCase();
                        // rewrite inner function arguments (resolve PG lambda syntax etc.)
                        List<SqlNode> rewrittenArgs = new ArrayList<>();
                        for (SqlNode arg : innerFunc.getOperandList()) {
                            // Each argument is visited first; a one-parameter lambda whose body is
                            // a string literal then becomes JSON_QUERY, e.g. parameter c with body
                            // 'tags' gives JSON_QUERY(c, '$.tags').
                            SqlNode visited = arg.accept(this);
                            if (visited instanceof SqlLambda) {
                                SqlLambda lambda = (SqlLambda) visited;
                                SqlNodeList lparams = lambda.getParameters();
                                if (lparams.size() == 1
                                        && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                    SqlNode source = lparams.get(0);
                                    String key = ((SqlCharStringLiteral) lambda.getExpression())
                                        .getValueAs(String.class);
                                    SqlNode pathLiteral = SqlLiteral.createCharString(
                                        "$." + key, SqlParserPos.ZERO);
                                    SqlOperator jsonQueryOp =
                                        new SqlUnresolvedFunction(
                                            new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO),
                                            null, null, null, null,
                                            SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                    visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source,
                                                                     pathLiteral);
                                }
                            }
                            rewrittenArgs.add(visited);
                        }
                        // replace collection_table wrapper with UNNEST_JSON_OBJECT/ARRAY call
                        SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(innerFuncName)
                            ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                            : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                        SqlNode unnestCall = unnestOp.createCall(call.getParserPosition(), rewrittenArgs);
                        // preserve alias from AS clause
                        List<SqlNode> asArgs = new ArrayList<>();
                        asArgs.add(unnestCall);
                        for (int i = 1; i < call.getOperandList().size(); i++) {
                            asArgs.add(call.getOperandList().get(i));
                        }
                        return SqlStdOperatorTable.AS.createCall(call.getParserPosition(), asArgs);
                    }
                    // COLLECTION_TABLE is called when using a table function in the from clause
                    else if (call.getOperator().getKind() == SqlKind.COLLECTION_TABLE) {
                        // A table function in FROM without an alias; op0 is the function call
                        // itself.
                        SqlCall functionNode =  (SqlCall) op0;
                        SqlNode modifiedFunctionNode = null;
                        String functionName = functionNode.getOperator().getName();

                        // Remote and AI queries are cut out of the statement: the call is replaced
                        // by a placeholder table identifier sys_sql_temp.<prefix>_<UUID with
                        // underscores>, and the call is kept in plannerTableFunctions so an
                        // external table of that name can be created after the walk. The name
                        // differs on every planning, and plan caching is turned off below whenever
                        // such a placeholder exists.
                        if (functionName.equalsIgnoreCase("EXECUTE_AI_QUERY")
                            || functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                            List<String> names = new ArrayList<String>();
                            names.add("sys_sql_temp");
                            if (functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                                names.add("ExtRemoteQueryOp_" + UUID.randomUUID().toString().replace("-", "_"));
                            } else {
                                names.add("AiQueryOp_" + UUID.randomUUID().toString().replace("-", "_"));
                            }
                            final SqlIdentifier funcIdentifier = new SqlIdentifier(names, SqlParserPos.ZERO);
                            plannerTableFunctions.put(funcIdentifier, functionNode);
                            return funcIdentifier;
                        } else if (functionName.equalsIgnoreCase("CREATE_GRAPH")
                                   || functionName.equalsIgnoreCase("QUERY_GRAPH")
                                   || functionName.equalsIgnoreCase("SOLVE_GRAPH")
                                   || functionName.equalsIgnoreCase("MATCH_GRAPH")
                                   || functionName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {

                            // Graph and isochrone functions are rebuilt as unresolved user-defined
                            // table functions. Cursor and input-table arguments have their queries
                            // wrapped by PlannerUtils.wrapQueryInSelect2 with a suffix from the
                            // argument position: "i" for a cursor at position i, "i_j" for table j
                            // of an input-tables argument at position i.
                            SqlFunctionCategory funcType = SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION;
                            int numOfParams = functionNode.getOperandList().size();
                            List<SqlNode> parameters = new ArrayList<>();
                            for (int i = 0; i < numOfParams; i++) {
                                SqlNode operand = functionNode.getOperandList().get(i);
                                if (operand instanceof SqlCall) {
                                    SqlOperator opr = ((SqlCall) operand)
                                            .getOperator();
                                    SqlOperator originalOpr = opr;
                                    SqlNode originalOperand = operand;
                                    // Unwrap ARGUMENT_ASSIGNMENT wrapper to get the inner
                                    // operator (e.g. INPUT_TABLES or CURSOR_CONSTRUCTOR)
                                    if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT
                                            && ((SqlCall) operand).getOperandList().get(0) instanceof SqlCall) {
                                        // A named argument is unwrapped so its inner call can be
                                        // rewritten, and is wrapped again below with its original
                                        // parameter name.
                                        operand = ((SqlCall)operand).getOperandList().get(0);
                                        opr = ((SqlCall) operand).getOperator();
                                    }
                                    if (opr instanceof SqlInputTablesOperator) {
                                        List<SqlNode> inputTablesList = new ArrayList<>();
                                        for (int j = 0; j < ((SqlCall)operand).getOperandList().size(); j++) {
                                            SqlNode cursorOperand = ((SqlCall)operand).getOperandList().get(j);
                                            cursorOperand = SqlStdOperatorTable.CURSOR.createCall(SqlParserPos.ZERO,
                                                PlannerUtils.wrapQueryInSelect2(
                                                    (((SqlCall)cursorOperand).getOperandList().get(0)), i + "_" + j));
                                            inputTablesList.add(cursorOperand);
                                        }
                                        operand = TalrotixSqlOperatorTable.INPUT_TABLES.createCall(SqlParserPos.ZERO, inputTablesList);
                                    } else if (opr instanceof SqlCursorConstructor) {
                                        operand = SqlStdOperatorTable.CURSOR.createCall(
                                            SqlParserPos.ZERO,
                                            PlannerUtils.wrapQueryInSelect2(
                                                ((SqlCall) operand).getOperandList()
                                                    .get(0), String.valueOf(i)));
                                    }
                                    if (originalOpr != opr) {
                                        operand = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT
                                            .createCall(SqlParserPos.ZERO, operand,
                                                ((SqlCall) originalOperand).getOperandList().get(1));
                                    }
                                }
                                parameters.add(operand);
                            }

                            final SqlOperator fun = new SqlUnresolvedFunction(
                                new SqlIdentifier(functionName, SqlParserPos.ZERO),
                                null, null, null, null, funcType);
                            // The rebuilt call goes through the default visit, so its operands,
                            // including the wrapped cursor queries, are rewritten by this shuttle,
                            // and it is then wrapped back into COLLECTION_TABLE. The null argument
                            // is the function qualifier.
                            modifiedFunctionNode = super.visit((SqlCall) fun.createCall(null, SqlParserPos.ZERO, parameters));

                            return SqlStdOperatorTable.COLLECTION_TABLE.createCall(SqlParserPos.ZERO, modifiedFunctionNode);
                        } else if (pgJsonObjectFunctions.contains(functionName.toLowerCase())
                                   || pgJsonArrayFunctions.contains(functionName.toLowerCase())) {
                            // rewrite inner function arguments (resolve pg lambda syntax etc.)
                            List<SqlNode> rewrittenArgs = new ArrayList<>();
                            for (SqlNode arg : functionNode.getOperandList()) {
                                SqlNode visited = arg.accept(this);
                                if (visited instanceof SqlLambda) {
                                    SqlLambda lambda = (SqlLambda) visited;
                                    SqlNodeList params = lambda.getParameters();
                                    if (params.size() == 1 && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                        SqlNode source = params.get(0);
                                        String key = ((SqlCharStringLiteral)
                                            lambda.getExpression()).getValueAs(String.class);
                                        SqlNode pathLiteral = SqlLiteral.createCharString(
                                            "$." + key, SqlParserPos.ZERO);
                                        SqlOperator jsonQueryOp =
                                            new SqlUnresolvedFunction(
                                                new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO),
                                                null, null, null, null,
                                                SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                        visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source, pathLiteral);
                                    }
                                }
                                rewrittenArgs.add(visited);
                            }
                            // Create UNNEST_JSON_OBJECT(args...) or UNNEST_JSON_ARRAY(args...)
                            SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(functionName.toLowerCase())
                                ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                                : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                            SqlNode unnestCall = unnestOp.createCall(call.getParserPosition(), rewrittenArgs);
                            // Wrap: unnestCall AS functionName(key, value) or (value)
                            List<SqlNode> asArgs = new ArrayList<>();
                            asArgs.add(unnestCall);
                            // Without an alias, the lower-cased function name becomes the table
                            // alias with fixed column names: FROM jsonb_each(col) becomes FROM
                            // UNNEST_JSON_OBJECT(col) AS jsonb_each(key, value), and an array
                            // function yields (value). A COLLECTION_TABLE over any other function
                            // falls through to the default visit.
                            asArgs.add(new SqlIdentifier(functionName.toLowerCase(), SqlParserPos.ZERO));
                            if (pgJsonObjectFunctions.contains(functionName.toLowerCase())) {
                                asArgs.add(new SqlIdentifier("key", SqlParserPos.ZERO));
                                asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                            } else {
                                asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                            }
                            return SqlStdOperatorTable.AS.createCall(
                                call.getParserPosition(), asArgs);
                        }
                    }
                    else if (call.getOperator().getKind() == SqlKind.CAST
                             && op1 != null
                             && op1 instanceof SqlDataTypeSpec
                             || operatorName.equalsIgnoreCase("regoper")
                             || operatorName.equalsIgnoreCase("regoperator")
                             || operatorName.equalsIgnoreCase("regclass")
                             || operatorName.equalsIgnoreCase("regproc")
                             || operatorName.equalsIgnoreCase("regprocedure")
                             || operatorName.equalsIgnoreCase("regtype")) {

                        // Entered for a CAST to a data type or for calls named regoper,
                        // regoperator, regclass, regproc, regprocedure or regtype; the type name
                        // is the cast target's simple name, otherwise the operator name itself.
                        String typeName;
                        if (call.getOperator().getKind() == SqlKind.CAST) {
                            SqlDataTypeSpec dataTypeSpec = (SqlDataTypeSpec) op1;
                            typeName = dataTypeSpec.getTypeName().getSimple();
                        } else {
                            typeName = operatorName;
                        }
                        if (typeName.equalsIgnoreCase("UUID")) {
                            //UUID string to binary conversion
                            SqlCall convertNode = TalrotixSqlOperatorTable.UUID.createCall(
                                SqlParserPos.ZERO, op0);
                            // UUID casts become the UUID conversion call from
                            // TalrotixSqlOperatorTable, which is visited so its operand is
                            // rewritten.
                            return visit(convertNode);
                        } else if (typeName.equalsIgnoreCase("regoper") ||
                                typeName.equalsIgnoreCase("regoperator")) {
                            // always return null
                            return SqlLiteral.createNull(SqlParserPos.ZERO);

                        } else if (typeName.equalsIgnoreCase("regclass")) {
                            //ignore namespace, and return the first matched table with table name
                            SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                            SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                            selectList.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                            conditionOperands.add(new SqlIdentifier("relname", SqlParserPos.ZERO));
                            conditionOperands.add(op0);
                            // x::regclass becomes SELECT oid FROM pg_class WHERE relname = x.
                            return new SqlSelect(call.getParserPosition(), null, selectList,
                                                 new SqlIdentifier("pg_class", SqlParserPos.ZERO),
                                                 SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                                 null, null, null, null, null, null, SqlNodeList.EMPTY);
                        } else if (typeName.equalsIgnoreCase("regproc")
                                   || typeName.equalsIgnoreCase("regprocedure")) {
                            //ignore namespace, and return the matching procedure name
                            SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                            SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                            selectList.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                            conditionOperands.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                            conditionOperands.add(op0);
                            // regproc and regprocedure yield SELECT proname FROM pg_proc WHERE
                            // proname = x, giving the name back when such a procedure exists.
                            return new SqlSelect(call.getParserPosition(), null, selectList,
                                                 new SqlIdentifier("pg_proc", SqlParserPos.ZERO),
                                                 SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                                 null, null, null, null, null, null, SqlNodeList.EMPTY);
                        } else if (typeName.equalsIgnoreCase("regtype")) {
                            SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                            SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                            selectList.add(new SqlIdentifier("typname", SqlParserPos.ZERO));
                            conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                            conditionOperands.add(op0);
                            // regtype compares x with pg_type.oid and yields typname.
                            return new SqlSelect(call.getParserPosition(), null, selectList,
                                                 new SqlIdentifier("pg_type", SqlParserPos.ZERO),
                                                 SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                                 null, null, null, null, null, null, SqlNodeList.EMPTY);
                        } else {
                            // Other type names are compared with the SqlJdbcDataTypeName constant
                            // names; a match becomes the JDBC CONVERT function with that type and
                            // is visited again. With no match the chain falls through to the
                            // default visit, which keeps the CAST.
                            for (SqlJdbcDataTypeName jdbcDataTypeName : SqlJdbcDataTypeName.values()) {
                                if (jdbcDataTypeName.name().equals(typeName.toUpperCase())) {
                                    SqlCall convertNode = new SqlJdbcFunctionCall("CONVERT").createCall(
                                        SqlParserPos.ZERO, op0, jdbcDataTypeName.symbol(SqlParserPos.ZERO));
                                    return visit(convertNode);
                                }
                            }
                        }
                    } else if (call.getOperator().kind == SqlKind.OR
                               || call.getOperator().kind == SqlKind.AND) {
                        // AND and OR chains: a AND b AND c parses as AND(AND(a, b), c). The loop
                        // walks operand 0 down the left spine collecting right operands, [c, b,
                        // a], which are then reversed. Only the left spine is flattened; a right
                        // operand that is itself an AND stays one term.
                        List<SqlNode> nodesList = new ArrayList<SqlNode>();
                        SqlNode currentNode =  call;
                        SqlNode finalNode = null;
                        boolean valid = true;
                        SqlKind nodeKind = call.getOperator().kind;
                        while (valid) {
                            if (currentNode.getKind() != nodeKind) {
                                nodesList.add(currentNode);
                                break;
                            }

                            SqlCall binaryNode = (SqlCall) currentNode;
                            nodesList.add(binaryNode.getOperandList().get(1));
                            currentNode = binaryNode.getOperandList().get(0);
                        }

                        // With three or more terms, the terms are visited and rebuilt as a
                        // balanced tree, e.g. four terms give AND(AND(a, b), AND(c, d)); with two,
                        // the call goes through the default visit instead.
                        if (nodesList.size() > 2) {
                            Collections.reverse(nodesList);
                            SqlNode newNodesList = super.visit(new SqlNodeList(nodesList, SqlParserPos.ZERO));
                            finalNode = createBalancedCall(call.getOperator(),
                                                           ((SqlNodeList)newNodesList).getList(),
                                                           0,
                                                           nodesList.size());
                        }
                        if (finalNode == null) {
                            finalNode = super.visit(call);
                        }

                        //If kiExprs holds an X and a Y node, combine them
                        //into a single STXY_INTERSECTS(x, y, constant) call
                        if (kiExprs.size() > 1 && call.getOperator().kind == SqlKind.AND) {
                            // Runs after this AND's operands were visited, so any X and Y markers
                            // below it are already in kiExprs. The first two are removed in every
                            // case; when their unwrapped constants are equal, STXY_INTERSECTS(x,
                            // y, constant) is ANDed onto the result, and otherwise only the TRUE
                            // placeholders remain.
                            SqlNode x = null, y = null, XConstant = null, YConstant = null;
                            SqlCall firstIn = ((SqlCall) kiExprs.get(0));
                            SqlCall secondIn = ((SqlCall) kiExprs.get(1));

                            kiExprs.remove(0);
                            kiExprs.remove(0);
                            if (firstIn.getOperandList().get(1) instanceof SqlNodeList
                                && ((SqlNodeList) firstIn.getOperandList().get(1)).size() == 1
                                && secondIn.getOperandList().get(1) instanceof SqlNodeList
                                && ((SqlNodeList) secondIn.getOperandList().get(1)).size() == 1) {

                                //Check contain X or Y
                                if (((SqlNodeList) firstIn.getOperandList().get(1)).get(0) instanceof SqlCharStringLiteral
                                    && ((SqlCharStringLiteral) ((SqlNodeList) firstIn.getOperandList().get(1)).get(0))
                                    .getValueAs(String.class).startsWith("KI_ST_INTERSECT_X")) {

                                    // If the first parked predicate carries the X marker, x and
                                    // its constant come from it and y from the second; otherwise
                                    // the second is taken as X and the first as Y.
                                    x = firstIn.getOperandList().get(0);
                                    XConstant = rewriteBiToolCustomLiteral(
                                        ((SqlNodeList) firstIn.getOperandList().get(1)).get(0),
                                        "KI_ST_INTERSECT_X");
                                    y = secondIn.getOperandList().get(0);
                                    YConstant = rewriteBiToolCustomLiteral(
                                        ((SqlNodeList) secondIn.getOperandList().get(1)).get(0),
                                        "KI_ST_INTERSECT_Y");
                                } else {
                                    x = secondIn.getOperandList().get(0);
                                    XConstant = rewriteBiToolCustomLiteral(
                                        ((SqlNodeList) secondIn.getOperandList().get(1)).get(0),
                                        "KI_ST_INTERSECT_X");
                                    y = firstIn.getOperandList().get(0);
                                    YConstant = rewriteBiToolCustomLiteral(
                                        ((SqlNodeList) firstIn.getOperandList().get(1)).get(0),
                                        "KI_ST_INTERSECT_Y");
                                }
                            }

                            // The constants are compared with equals, so the X and Y markers must
                            // unwrap to equal literals for the pair to combine.
                            if (x != null && y != null && XConstant != null &&XConstant.equals(YConstant)) {
                                List<SqlNode> parameters = new ArrayList<SqlNode>();
                                parameters.add(x);
                                parameters.add(y);
                                parameters.add(XConstant);
                                SqlCall newNode = new SqlBasicCall(
                                    TalrotixSqlOperatorTable.getRegisteredOperator("STXY_INTERSECTS"),
                                    parameters,
                                    SqlParserPos.ZERO);
                                List<SqlNode> andParameters = new ArrayList<SqlNode>();
                                andParameters.add(finalNode);
                                andParameters.add(newNode);
                                SqlCall andNode = new SqlBasicCall(SqlStdOperatorTable.AND, andParameters, SqlParserPos.ZERO);
                                finalNode = andNode;
                            }
                        }
                        return finalNode;
                    }

                    // Default: SqlShuttle visits the operands and copies the call when any operand
                    // changed.
                    return super.visit(call);
                }
            });

        // After the walk, each placeholder's call is turned into a real table before the query
        // goes on; plan caching is turned off whenever at least one placeholder was created.
        if (plannerTableFunctions != null && plannerTableFunctions.size() > 0) {
            plannerSettings.setPlanCachingEnabled(false);
            for (Map.Entry<SqlIdentifier, SqlNode> entry: plannerTableFunctions.entrySet()) {
                SqlCall functionNode =  (SqlCall) entry.getValue();
                int numOfParams = functionNode.getOperandList().size();
                String query = null;
                SqlNode optionsOperand = null;
                SqlNode literalOperand = null;
                Map<String, String> options = new HashMap<>();

                // Argument scan: a named argument whose value is a call supplies the options call,
                // a named argument whose value is a literal supplies the query text, and otherwise
                // the first bare literal does.
                for (int i = 0; i < numOfParams; i++) {
                    SqlNode operand = functionNode.getOperandList().get(i);
                    if (operand instanceof SqlCall) {
                        SqlOperator opr = ((SqlCall) operand).getOperator();

                        if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                            if (((SqlCall) operand).getOperandList().get(0) instanceof SqlCall) {
                                optionsOperand = ((SqlCall)operand).getOperandList().get(0);
                            } else if (((SqlCall) operand).getOperandList().get(0) instanceof SqlLiteral) {
                                literalOperand = ((SqlCall)operand).getOperandList().get(0);
                            }
                        }
                    } else if (operand instanceof SqlLiteral && literalOperand == null) {
                        literalOperand = operand;
                    }

                }
                if (optionsOperand != null) {
                    int i = 0;
                    int size = ((SqlCall)optionsOperand).getOperandList().size();
                    List<SqlNode> operandList = ((SqlCall)optionsOperand).getOperandList();
                    // Options arrive as alternating key and value operands; each is read from its
                    // SQL string form with the first and last character, the quotes, removed, so
                    // 'mode', 'fast' gives mode mapped to fast. An odd operand count makes get(i +
                    // 1) fail.
                    while (i < size) {
                        String key = operandList.get(i).toString();
                        String value = operandList.get(i + 1).toString();
                        i += 2;
                        options.put(key.substring(1, key.length() - 1),value.substring(1, value.length() - 1));
                    }
                }
                if (literalOperand != null
                        && literalOperand instanceof SqlLiteral) {
                    // The SQL text is taken from the literal argument.
                    query = ((SqlLiteral)literalOperand).getValueAs(String.class);
                }
                String functionTblPrefix = NameUtils.getIdentifierNameAsString(entry.getKey());
                // The placeholder's table-name part tells the two functions apart. For an AI
                // query, the placeholder name becomes the result_table option, and the
                // generated-SQL response must report a result table, or the query fails.
                if (functionTblPrefix.contains("AiQueryOp")) {
                    options.put("result_table", functionTblPrefix);
                    generate_sql_internal_response response = MetadataUtils.generateSql(query, options, connectionOptions);
                    if (response == null
                        || response.getInfo() == null
                        || response.getInfo().get("result_table") == null) {
                        throw new RuntimeException("Couldn't execute execute_ai_query table function");
                    }
                } else {
                    // For a remote query, a logical external table is created under the
                    // placeholder name with the query text as remote_query; text that does not
                    // start with select or with, after trimming and lower-casing, also sets
                    // remote_query_no_split. A literal query text is required here, since trim is
                    // called on it.
                    options.put("remote_query", query);
                    options.put("external_table_type", "logical");
                    String tempQuery = query.trim().toLowerCase();
                    if (!(tempQuery.startsWith("select") || tempQuery.startsWith("with"))) {
                        options.put("remote_query_no_split", "true");
                    }
                    // A null response fails the query; otherwise the placeholder identifier left
                    // in the statement names the table just created.
                    CreateTableExternalResponse response = MetadataUtils.createExternalTable(functionTblPrefix, options, connectionOptions);
                    if (response == null) {
                        throw new RuntimeException("Couldn't execute execute_remote_query table function");
                    }
                }
            }
        }

        // Auto-inject DIMENSIONS into GENERATE_EMBEDDINGS calls that are missing them.
        // Looks up the model's dimensions from show_model and adds DIMENSIONS => N automatically.
        sqlQuery = rewriteGenerateEmbeddingsDimensions(sqlQuery, connectionOptions);

        return sqlQuery;
    }

    /**
     * Recognizes the DELETE pattern drawn below and returns the LogicalTableScan of the other
     * table whose record ids the delete should use, or null. The scan qualifies when it is a
     * different table from talrotixTable, carries a ki_hint_record_id_scan hint whose first list
     * option names one of its fields, and the join condition is KI_RECORD_ID(...) = $k with $k on
     * the join's right side and named like that field. Throws when the hint names a field the scan
     * lacks.
     */
    public static RelNode getRecordIdScanTable(RelNode node, TalrotixTable talrotixTable) {
        RelNode ridScanTable = null;

        // delete rewrite pattern is
        //LogicalProject(__KI_RECORD_ID=[$2])
        //LogicalProject($f0=[$0], $f2=[KI_RECORD_ID($0)], $f3=[true])
        //LogicalJoin(condition=[=(KI_RECORD_ID($0), $3)],\
        // joinType=[inner])
        //LogicalTableScan(table=[[NYTAXI, NYTAXI_TRIPS]])
            //Second LogicalTableScan of f0 can be distributed side
            //LogicalAggregate(group=[{0}])
            //LogicalProject($f0=[$5])
        if (node instanceof LogicalProject) {
            RelNode innerRidScanTable = null;
            LogicalProject project = (LogicalProject) node;

            // One extra Project level is stepped over, matching the two stacked Projects in the
            // pattern.
            if (project.getInput() instanceof LogicalProject) {
                project = (LogicalProject) project.getInput();
            }
            if (project.getInput() instanceof LogicalJoin) {
                LogicalJoin join = (LogicalJoin) project.getInput();
                LogicalProject left = (join.getLeft() instanceof LogicalProject) ? (LogicalProject) join.getLeft() : null;
                LogicalAggregate right = (join.getRight() instanceof LogicalAggregate) ? (LogicalAggregate) join.getRight() : null;
                String rowIdFieldName = null;

                if (left != null && right != null) {
                    if (left.getInput() instanceof LogicalTableScan && right.getInput() instanceof LogicalProject) {
                        LogicalProject projectInner = (LogicalProject) right.getInput();
                        if (projectInner.getInput() instanceof LogicalTableScan) {
                            LogicalTableScan tableNode = (LogicalTableScan) projectInner.getInput();
                            RelOptTable tbl = tableNode.getTable();
                            TalrotixTable k_tbl = tbl.unwrap(TalrotixTable.class);
                            if (!k_tbl.getQualifiedTableName().equals(talrotixTable.getQualifiedTableName())) {
                                List<RelHint> recordIdScanHints =
                                    tableNode.getHints().stream()
                                        .filter(hint ->
                                                hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                                        .collect(Collectors.toList());

                                if (!recordIdScanHints.isEmpty()) {
                                    // Only the first matching hint and its first list option are
                                    // used.
                                    RelHint recordIdScanHint = recordIdScanHints.get(0);
                                    if (!recordIdScanHint.listOptions.isEmpty()) {
                                        rowIdFieldName = recordIdScanHint.listOptions.get(0);
                                        if (!tableNode.getRowType().getFieldNames().contains(rowIdFieldName)) {
                                            throw new RuntimeException(
                                                "record_id field not found:" + rowIdFieldName);
                                        }
                                        innerRidScanTable = tableNode;
                                    }
                                }
                            }
                        }
                    }
                }

                if (innerRidScanTable != null) {
                    //get the left table that has condition 'KI_RECORD_ID($0) = $3'
                    if (join.getCondition().getKind() == SqlKind.EQUALS) {
                        RexCall call = (RexCall) join.getCondition();
                        List<RexNode> ops = call.getOperands();

                        RexNode op1 = ops.get(0);  //KI_RECORD_ID($0)
                        RexNode op2 = ops.get(1); //$3

                        int field_index = -1;
                        if (op2 instanceof RexInputRef) {
                            field_index = ((RexInputRef) op2).getIndex();
                        }

                        // Example: with a 3-field left input, KI_RECORD_ID($0) = $3 passes the
                        // side test because 3 >= 3, and join field 3 must carry the hinted name,
                        // ignoring case.
                        if (op1 instanceof RexCall
                            && ((RexCall) op1).getOperator().getName().equalsIgnoreCase("KI_RECORD_ID")
                            && op2 instanceof RexInputRef
                            && (rowIdFieldName != null) && ((field_index >= join.getLeft().getRowType().getFieldCount()))
                            && join.getRowType().getFieldNames().get(field_index).equalsIgnoreCase(rowIdFieldName)) {
                            ridScanTable = innerRidScanTable;
                        }
                    }
                }
            }
        }

        return ridScanTable;
    }

    /**
     * Rewrites DELETE only; other operations, and deletes that match neither case, come back
     * unchanged. A replicated table with keys is deleted through a join on the source's smallest
     * unique key, and a non-replicated table whose input matches the record-id pattern is deleted
     * through that scan.
     */
    public static RelNode rewriteTableModify(LogicalTableModify tableModify) {
        if (tableModify.isDelete()) {
            RelOptTable relOptTable = tableModify.getTable();
            TalrotixTable talrotixTable =
                (relOptTable != null) ? relOptTable.unwrap(TalrotixTable.class) : null;

            if (talrotixTable != null && talrotixTable.isReplicated()
                && talrotixTable.getStatistic().getKeys() != null) {
                //rewrite 'DELETE FROM table_name WHERE filter' of replicated table to a delete
                //of the record ids from a join of the table with the broadcast filtered source
                //on the smallest unique key
                RexBuilder rx = tableModify.getCluster().getRexBuilder();
                RelNode sourceRel = tableModify.getInput(); //has unique key, passed after filter condition

                RelMetadataQuery mq = sourceRel.getCluster().getMetadataQuery();

                // Unique keys come from metadata on the filtered source, not from the table
                // statistic checked above.
                Set<ImmutableBitSet> uniqueKeys = mq.getUniqueKeys(sourceRel);
                //get a table scan rel with replicated table
                RelOptTable.ToRelContext toRelContext = ViewExpanders.simpleContext(tableModify.getCluster());
                RelNode scanRel = talrotixTable.getTableScanRel(toRelContext, relOptTable);
                List<Integer> fieldPositions = new ArrayList<Integer>();

                if (uniqueKeys != null && !uniqueKeys.isEmpty()) {
                    // The key with the fewest columns is used; among {0, 2} and {1}, key {1} is
                    // chosen, and among keys of equal size one of them is taken.
                    Optional<ImmutableBitSet> smallestKeyOpt = uniqueKeys.stream()
                        .min((a, b) -> Integer.compare(a.cardinality(), b.cardinality()));
                    fieldPositions.addAll(smallestKeyOpt.map(ImmutableBitSet::asList).get());
                }
                // Without a unique key no join condition can be built, so the delete is left as it
                // is.
                if (fieldPositions.isEmpty()) {
                    return tableModify;
                }

                // build join condition between source rel and scan rel on all unique keys
                List<RexNode> conjunctions = new ArrayList<RexNode>();
                // The same field positions index both the scan and the source, which relies on the
                // source exposing the table's columns in table order. For example, with 5 scan
                // fields and key {1}, the condition is $1 = $6.
                Integer leftRelSize = scanRel.getRowType().getFieldNames().size();

                for (Integer index : fieldPositions) {
                    RexInputRef leftRef = new RexInputRef(index,
                        scanRel.getRowType().getFieldList().get(index).getType());

                    RexInputRef rightRef = new RexInputRef(index + leftRelSize,
                        sourceRel.getRowType().getFieldList().get(index).getType());

                    RexNode condition = rx.makeCall(SqlStdOperatorTable.EQUALS, leftRef, rightRef);
                    conjunctions.add(condition);
                }

                // rewrite source rel as join
                RelNode exchangeNode = LogicalExchange.create(sourceRel, RelDistributions.BROADCAST_DISTRIBUTED);

                // The unique key list is not empty here, so the condition restricts the join to
                // matching rows.
                RexNode joinCondition = RexUtil.composeConjunction(rx, conjunctions);

                // The source is broadcast through a LogicalExchange and joined INNER with the full
                // table scan on the key, so a scanned row survives only when it matches a source
                // row.
                RelNode joinNode = LogicalJoin.create(scanRel, exchangeNode, ImmutableList.of(), joinCondition,
                        new HashSet<CorrelationId>(), JoinRelType.INNER);

                // The delete input becomes the single __KI_RECORD_ID column of the joined row,
                // found by name; with the scan on the left, the first match by name is the scan's
                // own column.
                RelNode projectNode = RelOptUtil.createProject(joinNode, ImmutableList.of(
                    joinNode.getRowType().getFieldNames().indexOf("__KI_RECORD_ID")));

                // rewrite the delete node
                return LogicalTableModify.create(tableModify.getTable(),
                    tableModify.getCatalogReader(),
                    projectNode,
                    tableModify.getOperation(),
                    tableModify.getUpdateColumnList(),
                    tableModify.getSourceExpressionList(),
                    tableModify.isFlattened());
            } else if (talrotixTable != null && !talrotixTable.isReplicated()) {
                // Non-replicated tables use the record-id scan when the pattern matches; the
                // delete then reads that scan directly in place of its original input.
                RelNode rowIdScanJoin = getRecordIdScanTable(tableModify.getInput(), talrotixTable);
                if (rowIdScanJoin != null) {
                    //Rewrite table_modify directly on the joined record_id table
                    return LogicalTableModify.create(tableModify.getTable(),
                        tableModify.getCatalogReader(),
                        rowIdScanJoin,
                        tableModify.getOperation(),
                        tableModify.getUpdateColumnList(),
                        tableModify.getSourceExpressionList(),
                        tableModify.isFlattened());
                }
            }
        }

        return tableModify;
    }
}
