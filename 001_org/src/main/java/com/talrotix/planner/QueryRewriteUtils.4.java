package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.DataContexts;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.FilterToMatchRule;
import org.apache.calcite.rel.rules.FixAggregateProjectFieldOrder;
import org.apache.calcite.rel.rules.TalrotixFilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.TalrotixJoinGraphNormalizer;
import org.apache.calcite.rel.rules.TalrotixOrPredicateInferenceRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.TalrotixRexExecutorImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql2rel.RelFieldTrimmer;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.GraphNodeReplacer;
import org.apache.logging.log4j.Logger;

/**
 * Query rewrite utility methods.
 */
public class QueryRewriteUtils {

    /**
     * Rewrites ARRAY_AGG over a MAKE_ARRAY / ARRAY_APPEND chain with string or binary elements into:
     * ARRAY_CONCAT(string_agg(arr_elem_0), string_agg(arr_elem_1), ...)
     *
     * Each array element is projected as its own column (VARBINARY elements are cast to VARCHAR)
     * and aggregated with a separate string_agg; the results are then concatenated back.
     */
    private static RelNode rewriteArrayAggOfMakeArray(RelNode rel, RelBuilder relBuilder) {

        // The shuttle rewrites children before their parents, so an aggregate nested inside
        // another aggregate's input is handled first.
        return rel.accept(new RelShuttleImpl() {

            @Override
            public RelNode visit(LogicalAggregate aggregate) {

                // The input is rewritten first, and the aggregate is copied only when its input
                // actually changed, so unchanged subtrees keep their identity.
                RelNode newInput = aggregate.getInput().accept(this);
                if (newInput != aggregate.getInput()) {
                    aggregate = aggregate.copy(aggregate.getTraitSet(), newInput,
                            aggregate.getGroupSet(), aggregate.getGroupSets(),
                            aggregate.getAggCallList());
                }
                return rewriteIfNeeded(aggregate);
            }

            private RelNode rewriteIfNeeded(LogicalAggregate aggregate) {

                RelNode input = aggregate.getInput();

                // Argument indices are resolved against the project's expressions, so only an
                // aggregate sitting directly on a Project can be rewritten.
                if (!(input instanceof Project)) {
                    return aggregate;
                }

                Project inputProject = (Project) input;

                int aggCallIdx = -1;
                List<RexNode> arrayElements = null;
                AggregateCall targetCall = null;

                // Only single-argument ARRAY_AGG calls qualify, and only the first qualifying call
                // is rewritten. Any later ones stay as they are.
                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    AggregateCall call = aggregate.getAggCallList().get(i);
                    if (call.getAggregation().getKind() == SqlKind.ARRAY_AGG && call.getArgList().size() == 1) {
                        int argIdx = call.getArgList().get(0);
                        RexNode argExpr = inputProject.getProjects().get(argIdx);

                        List<RexNode> elements = extractMakeArrayElements(argExpr);
                        // An empty MAKE_ARRAY is skipped. One string or binary element is enough
                        // to trigger the rewrite, even if the other elements have different types.
                        if (elements != null && !elements.isEmpty() && hasStringOrBytesElements(elements)) {
                            aggCallIdx = i;
                            arrayElements = elements;
                            targetCall = call;
                            break;
                        }
                    }
                }

                if (aggCallIdx == -1) {
                    return aggregate;
                }

                RexBuilder rexBuilder = relBuilder.getRexBuilder();

                RelNode projectInput = inputProject.getInput();

                // The original project expressions stay at their positions and the element columns
                // are appended after them, so group keys, other aggregate arguments and filterArg
                // indices remain valid. For example, with 3 existing columns and 2 elements, the
                // elements land at 3 and 4.
                List<RexNode> newProjectExprs = new ArrayList<>(inputProject.getProjects());
                List<String> newProjectNames = new ArrayList<>(inputProject.getRowType().getFieldNames());

                List<Integer> elementFieldIndices = new ArrayList<>();
                for (int i = 0; i < arrayElements.size(); i++) {
                    RexNode elem = arrayElements.get(i);
                    // Only VARBINARY is cast to VARCHAR, and the cast keeps the element's
                    // nullability. BINARY, CHAR and VARCHAR elements pass through unchanged.
                    if (elem.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
                        RelDataType varcharType = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                        if (elem.getType().isNullable()) {
                            varcharType = rexBuilder.getTypeFactory().createTypeWithNullability(varcharType, true);
                        }
                        elem = rexBuilder.makeCast(varcharType, elem);
                    }
                    // The index is read before the add, so it is the position the new column
                    // takes.
                    elementFieldIndices.add(newProjectExprs.size());
                    newProjectExprs.add(elem);
                    newProjectNames.add("arr_elem_" + i);
                }

                RelNode newInputProject = relBuilder
                    .push(projectInput)
                    .project(newProjectExprs, newProjectNames)
                    .build();

                List<AggregateCall> newAggCalls = new ArrayList<>();
                int stringAggStartIdx = -1;

                // Explicit VARCHAR ensures string_agg output is VARCHAR (not inferred from VARBINARY inputs)
                RelDataType varcharType = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                varcharType = rexBuilder.getTypeFactory().createTypeWithNullability(varcharType, true);

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    if (i == aggCallIdx) {
                        // This records where the block of string_agg calls starts in the new call
                        // list, which the final projection needs to find them.
                        stringAggStartIdx = newAggCalls.size();

                        for (int j = 0; j < arrayElements.size(); j++) {
                            // Each string_agg inherits distinct, approximate, filter, distinct
                            // keys and collation from the replaced ARRAY_AGG. The filter index
                            // still points at the same column because the original projections
                            // were kept in place.
                            AggregateCall stringAggCall = AggregateCall.create(
                                SqlLibraryOperators.STRING_AGG,
                                 targetCall.isDistinct(),
                                 targetCall.isApproximate(),
                                 false,
                                 ImmutableList.of(),
                                 ImmutableList.of(elementFieldIndices.get(j)),
                                 targetCall.filterArg,
                                 targetCall.distinctKeys,
                                 targetCall.collation,
                                 varcharType,
                                 "string_agg_" + j
                            );
                            newAggCalls.add(stringAggCall);
                        }
                    } else {
                        newAggCalls.add(aggregate.getAggCallList().get(i));
                    }
                }

                // The group set is unchanged, so group columns remain at 0..groupCount-1 in the
                // new aggregate.
                LogicalAggregate newAggregate = LogicalAggregate.create(
                    newInputProject,
                    aggregate.getHints(),
                    aggregate.getGroupSet(),
                    aggregate.getGroupSets(),
                    newAggCalls
                );

                // The final projection restores the original aggregate's field names and field
                // count. For example, with 1 group key and calls [COUNT, ARRAY_AGG of 3 elements,
                // SUM], the new aggregate outputs $0, COUNT $1, string_agg $2..$4 and SUM $5. The
                // projection becomes $0, $1, concat(concat($2,$3),$4), $5.
                int groupCount = aggregate.getGroupCount();
                List<RexNode> finalProjectExprs = new ArrayList<>();
                List<String> finalProjectNames = new ArrayList<>(aggregate.getRowType().getFieldNames());

                int newAggIdx = 0;
                int origAggIdx = 0;
                for (int i = 0; i < groupCount; i++) {
                    finalProjectExprs.add(rexBuilder.makeInputRef(newAggregate, i));
                }

                for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
                    if (i == aggCallIdx) {
                        // The concatenation is typed with the original ARRAY_AGG output type, so
                        // the row type seen by consumers does not change.
                        RelDataType arrayType = aggregate.getRowType().getFieldList().get(groupCount + origAggIdx).getType();

                        RexNode concatResult = rexBuilder.makeInputRef(newAggregate, groupCount + stringAggStartIdx);

                        // Results are chained left-deep in element order. With a single element,
                        // no ARRAY_CONCAT is built and the lone string_agg column is used
                        // directly.
                        for (int j = 1; j < arrayElements.size(); j++) {
                            RexNode next = rexBuilder.makeInputRef(newAggregate, groupCount + stringAggStartIdx + j);
                            concatResult = rexBuilder.makeCall(
                                arrayType,
                                SqlLibraryOperators.ARRAY_CONCAT,
                                ImmutableList.of(concatResult, next)
                            );
                        }

                        finalProjectExprs.add(concatResult);
                        // The replaced call occupies as many new columns as there are elements,
                        // while every other call occupies exactly one.
                        newAggIdx += arrayElements.size();
                    } else {
                        finalProjectExprs.add(rexBuilder.makeInputRef(newAggregate, groupCount + newAggIdx));
                        newAggIdx++;
                    }
                    origAggIdx++;
                }

                return relBuilder
                    .push(newAggregate)
                    .project(finalProjectExprs, finalProjectNames)
                    .build();
            }

        });
    }

    private static List<RexNode> extractMakeArrayElements(RexNode expr) {

        if (!(expr instanceof RexCall)) {
            return null;
        }

        RexCall call = (RexCall) expr;
        // Operators are matched by upper-cased name rather than by operator instance.
        String opName = call.getOperator().getName().toUpperCase();

        // A fresh mutable list is returned so that enclosing ARRAY_APPEND calls can add to it. A
        // MAKE_ARRAY with no operands yields an empty list, which the caller rejects.
        if (opName.equals("MAKE_ARRAY")) {
            List<RexNode> elements = new ArrayList<>();
            elements.addAll(call.getOperands());
            return elements;
        }

        // The chain must end in a MAKE_ARRAY. Elements come out in the order they were applied, so
        // ARRAY_APPEND(ARRAY_APPEND(MAKE_ARRAY(a,b),c),d) gives [a,b,c,d]. null means the pattern
        // was not recognised.
        if (opName.equals("ARRAY_APPEND")) {
            if (call.getOperands().size() != 2) {
                return null;
            }

            List<RexNode> elements = extractMakeArrayElements(call.getOperands().get(0));

            if (elements == null) {
                return null;
            }

            elements.add(call.getOperands().get(1));
            return elements;
        }

        return null;
    }

    private static boolean hasStringOrBytesElements(List<RexNode> elements) {

        for (RexNode elem : elements) {
            SqlTypeName typeName = elem.getType().getSqlTypeName();
            // This returns true as soon as any element is a string or binary type, not only when
            // all of them are.
            if (typeName == SqlTypeName.VARBINARY
                || typeName == SqlTypeName.BINARY
                || typeName == SqlTypeName.VARCHAR
                || typeName == SqlTypeName.CHAR) {
                return true;
            }
        }

        return false;
    }

    public static RelNode postProcessRel(
        final Logger        log,
        final RelNode       rel,
        final TalrotixSchema rootSchema,
        final PlannerSettings plannerSettings
    ) {

        // The planner context is assumed to be a TalrotixPlannerContext; any other context type
        // fails this cast.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)(rel.getCluster().getPlanner().getContext());
        if(plannerContext.getSsqMap().size() > 0) {
            LinkedHashMap<String, RelNode> ssqMap = plannerContext.getSsqMap();

            // Suspend runtime filter injection while optimizing SSQ subqueries.
            boolean rfInjection = plannerContext.isRuntimeFilterInjectionEnabled();
            plannerContext.setRuntimeFilterInjectionEnabled(false);

            for (Map.Entry<String, RelNode> entry : ssqMap.entrySet()) {
                // Each entry is replaced under its own key, so the set of keys and their order
                // stay unchanged.
                ssqMap.put(entry.getKey(), getOptimizedRel(log, entry.getValue(), rootSchema, plannerSettings));
            }

            // The injection flag is restored to whatever it was before, not forced on.
            plannerContext.setRuntimeFilterInjectionEnabled(rfInjection);
        }

        // Optimize producer subtrees referenced by runtime filters
        if (!plannerContext.getRuntimeFilters().isEmpty()) {
            boolean rfInjection = plannerContext.isRuntimeFilterInjectionEnabled();
            plannerContext.setRuntimeFilterInjectionEnabled(false);
            for (RuntimeFilterInjector.RuntimeFilter filter : plannerContext.getRuntimeFilters().values()) {
                if (filter.producer != null) {
                    // Each producer is replaced by its optimized tree, and producers that are null
                    // are left alone.
                    filter.producer = getOptimizedRel(log, filter.producer, rootSchema, plannerSettings);
                }
            }
            plannerContext.setRuntimeFilterInjectionEnabled(rfInjection);
        }

        if(plannerSettings.isCMAS()) {
            List<RelNode> tableFuncRels = new ArrayList<>();
            // UDF not supported for Query in mat view
            RelShuttleImpl visitor = new RelShuttleImpl() {
                @Override
                public RelNode visit(RelNode relNode) {
                    // The traversal stops at a table function scan; reaching even one makes the
                    // query fail below.
                    if(relNode instanceof TalrotixTableFunctionScan) {
                        tableFuncRels.add(relNode);
                        return relNode;
                    }
                    return super.visit(relNode);
                }
            };
            visitor.visit(rel);
            if(tableFuncRels.size() > 0) {
                throw new RuntimeException("User defined functions cannot be used in materialized view");
            }
        }

        // The tree is returned unchanged. Only planner context entries may have been replaced.
        return rel;
    }


    /**
     * This method is intended for query optimization, so the returned RelNode
     * is just fit for execution plan generation
     *
     * @param rel RelNode tree to be optimized
     * @return the optimized RelNode tree
     */
    public static RelNode getOptimizedRel(
        final Logger                        log,
        RelNode                             rel,
        final TalrotixSchema                rootSchema,
        PlannerSettings                     plannerSettings
    )
    {
        // Constant reduction runs with an empty data context, so no runtime values are available
        // when folding expressions.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));
        tracePhase(log, "00_after_sql2rel", rel, plannerSettings);
        Integer i = 0;
        final RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(rel.getCluster(), null);  // create new RelBuilder

        // This applies only to CTAS/CMAS when exporting order-by columns, and only when the root
        // is a Project directly over a Sort.
        if(plannerSettings.isExportOrderByCols() && (plannerSettings.isCTAS() || plannerSettings.isCMAS()) &&
                rel instanceof LogicalProject && rel.getInput(0) instanceof LogicalSort){

            /*
            Plan has a LogicalProject() -> LogicalSort() structure. Sort fields that the
            outer project does not output are appended to the project.
            */

            LogicalProject outerProject = (LogicalProject)rel;
            LogicalSort innerSort = (LogicalSort)rel.getInput(0);
            List<RelFieldCollation> fieldCollations = innerSort.getCollation().getFieldCollations();
            List<String> projectOutputColumnNames = outerProject.getRowType().getFieldNames();
            List<String> sortOutputColumnNames = innerSort.getRowType().getFieldNames();

            List<Integer>missingIndices = new ArrayList<>();

            for (RelFieldCollation fieldCollation : fieldCollations) {
                // Columns are matched by name, so a sort column the project renames counts as
                // missing and is appended.
                if(!projectOutputColumnNames.contains(sortOutputColumnNames.get(fieldCollation.getFieldIndex()))) {
                    missingIndices.add(fieldCollation.getFieldIndex());
                }
            }

            if (!missingIndices.isEmpty()) {
                List<RexNode> projects = new ArrayList<>(outerProject.getProjects());
                List<String> fieldNames = new ArrayList<>(outerProject.getRowType().getFieldNames());
                RexBuilder rexBuilder = relBuilder.getRexBuilder();

                for (Integer indice : missingIndices) {
                    // Missing sort columns are appended after the existing outputs, so existing
                    // positions are preserved. For example, with outputs [a,b] and a sort on
                    // column c, c becomes $2.
                    projects.add(rexBuilder.makeInputRef(innerSort, indice));
                    fieldNames.add(sortOutputColumnNames.get(indice));
                }

                rel = LogicalProject.create(
                        innerSort,
                        outerProject.getHints(),
                        projects,
                        fieldNames,
                        outerProject.getVariablesSet()
                );
                TalrotixPlannerContext  context = (TalrotixPlannerContext)(rel.getCluster().getPlanner().getContext());
                // The final row type must follow the widened output.
                context.setFinalRowType(rel.getRowType());
            }
        }

        if (rel instanceof LogicalTableModify) {
            LogicalTableModify tableModify = (LogicalTableModify)rel;
            // Only deletes that touch a table that is not replicated are rewritten.
            if (tableModify.isDelete() && !PlannerUtils.areAllTablesReplicated(rel)) {
                rel = rewriteTableModify(tableModify);
            }
        }

        if(plannerSettings.isCMAS()) {
            rel = DeltaQueryRewriter.rewrite(rel, plannerSettings);
        }

        /*
            Pre-loop sub-program: function extraction, dependent group key removal,
            distinct aggregate expansion, constant folding, join expression pushdown and UNION merge.
        */
        HepProgramBuilder pp = new HepProgramBuilder();
        pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.FUNCTION_EXTRACTION_RULES));
        if(plannerSettings.isRemoveDependentGroupKeys()) {
            pp.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.AGGREGATE_REMOVE_DEPENDENT_KEYS_RULES));
        }
        if(plannerSettings.isExpandDistinctAggregates()) {
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.AGGREGATE_EXPAND_DISTINCT_AGGREGATES.config.withUsingGroupingSets(false).toRule()));
        }

        if(plannerSettings.isConstantFoldingEnabled()) {
            // merge literal projections into values nodes and reduce filter expressions
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.PROJECT_VALUES_MERGE, CoreRules.FILTER_REDUCE_EXPRESSIONS.config.withTreatDynamicCallsAsConstant(false).toRule()));
            // Single values optimizations
            pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SINGLE_VALUES_OPTIMIZATION_RULES));
        }

        // Push expressions in join conditions down to the join inputs
        pp.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.JOIN_PUSH_EXPRESSIONS));

        Integer maxIterations = 2;
        boolean isMetadataQuery = false;

        if (isMetadataQuery) {
            // Bound the iteration count by the depth of the plan tree
            Integer treeDepth = PlannerUtils.getTreeDepth(rel);
            maxIterations = Math.min(treeDepth, 8);
        }

        // UNION_MERGE flattens nested unions, so it is skipped when binary set operations are
        // forced.
        if (!plannerSettings.isForceBinarySetOps()) {
            pp.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.UNION_MERGE));
        }

        rel = executePlan(pp, rel, null);
        tracePhase(log, "01_after_preloop", rel, plannerSettings);

        /*
            Normalize join graphs using a custom Talrotix rule.
        */
        if (plannerSettings.isNormalizeJoinGraph()) {
            rel = TalrotixJoinGraphNormalizer.normalize(rel, relBuilder, !plannerSettings.isTransitiveJoinPredicates());
            tracePhase(log, "01b_after_join_graph_normalize", rel, plannerSettings);
        }

        /*
            Predicate pushdown loop: iteratively pushes predicates down through
            filters/joins, with progressive SSQ rewrites and field trimming.
        */
        while(i < maxIterations){

            HepProgramBuilder ppdBuilder = new HepProgramBuilder();

            List<RelOptRule> ppdRules = new ArrayList<>(TalrotixRuleSets.PREDICATE_PUSHDOWN_RULES);

            if(plannerSettings.isConstantFoldingEnabled()) {
                ppdRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS.config.withTreatDynamicCallsAsConstant(false).toRule());
            }

            ppdBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, ppdRules.toArray(new RelOptRule[0])));

            // Empty-over-Agg rewrite, first iteration only
            if(i == 0 && plannerSettings.isSSQOptEnabled()) {
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.EMPTY_OVER_AGG_REWRITE_RULES));
            }

            // Single Values Extraction
            if(i < 2 && plannerSettings.isSSQOptEnabled()) {
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SINGLE_VALUES_EXTRACT_RULES));
            }

            if(plannerSettings.isSqlTransitiveSimplificationsEnabled() && i == 0) {
                // Transitive join predicates are inferred only when the query has more than one
                // query object, and at most 500 rule matches are allowed to bound the cost.
                if(rootSchema.getQueryPlanner().getQueryObjects().size() > 1) {
                    ppdBuilder.addSubprogram(subprogramWithLimit(500, HepMatchOrder.BOTTOM_UP, CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES));
                }
            }

            // Infer complementary OR-branch predicates into the other join operand
            if(i == 0) {
                ppdBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixOrPredicateInferenceRule.INSTANCE));
            }

            rel = executePlan(ppdBuilder, rel, null);
            tracePhase(log, "02_after_ppd_iter_" + i, rel, plannerSettings);
            if(i < 2) {
                // Trimming after each pushdown pass drops columns that are no longer used before
                // the next pass runs.
                rel = new RelFieldTrimmer(null, relBuilder).trim(rel);

                if (plannerSettings.allowFieldOrdering()) {
                    rel = CanonicalFieldOrderNormalizer.normalize(rel);
                }

                if(plannerSettings.isMaterializeCte() && plannerSettings.isPushDownCteFilter()) {
                    // collect filters on CTE spool reads and push them to the spool writes
                    CteSpoolFilterCollector collector = new CteSpoolFilterCollector();
                    // Filters must be collected from all spool reads before any spool write is
                    // rewritten, so this takes two passes.
                    collector.go(rel);
                    CteSpoolFilterPusher pusher = new CteSpoolFilterPusher(collector.cteFilters, rel.getCluster());
                    rel = rel.accept(pusher);
                }

                if(plannerSettings.isMatchQuery()) {
                    HepProgramBuilder graphBuilder = new HepProgramBuilder();
                    // Filters are turned into match nodes before graph node replacement runs over
                    // the result.
                    graphBuilder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, FilterToMatchRule.INSTANCE));
                    rel = executePlan(graphBuilder, rel, null);
                    GraphNodeReplacer graphNodeReplacer = new GraphNodeReplacer(relBuilder, rel, plannerSettings);
                    RelNode replacedNode = rel.accept(graphNodeReplacer);
                    // The final row type is updated only when replacement actually changed the
                    // tree.
                    if(rel != replacedNode) {
                        rel = replacedNode;
                        TalrotixPlannerContext context = (TalrotixPlannerContext) (rel.getCluster().getPlanner().getContext());
                        context.setFinalRowType(rel.getRowType());
                    }
                }
            }
            i++;
        }

        /*
        Remove unions, transpose filters past aggregates and prune empty relations.
        */
        HepProgramBuilder postLoop = new HepProgramBuilder();
        postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.UNION_REMOVE, TalrotixFilterAggregateTransposeRule.INSTANCE));

        // project expressions for insert from values
        if(rel instanceof TableModify && ((TableModify)rel).isInsert() && ((TableModify)rel).getInput() instanceof Project
                && ((TableModify)rel).getInput().getInput(0) instanceof Values) {
            Project project = (Project)((TableModify)rel).getInput();
            boolean removeProject = true;

            // remove project if it only projects literals and input references
            for(RexNode expr : project.getProjects()) {
                // The project is merged into Values only when every expression is a literal or an
                // input reference.
                if(!(expr instanceof RexLiteral) && !(expr instanceof RexInputRef)) {
                    removeProject = false;
                    break;
                }
            }

            if(removeProject) {
                postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, CoreRules.PROJECT_VALUES_MERGE));
            }
        }

        // Pruning empty relations comes last in this program, after union removal and filter
        // transposition have run.
        postLoop.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.PRUNE_EMPTY_RULES));
        rel = executePlan(postLoop, rel, null);

        // semi-join reduction for aggregates
        if(plannerSettings.isUseAggregateSemiJoinReduction()) {
            HepProgramBuilder aggSemiReduction = new HepProgramBuilder();
            aggSemiReduction.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.AGGREGATE_SEMI_JOIN_REDUCTION_RULES));
            rel = executePlan(aggSemiReduction, rel, null);
        }

        /*
            Aggregate pushdown and optional field reordering.
        */
        if(plannerSettings.isPushDownAggregateEnabled() || plannerSettings.allowFieldOrdering()){
            HepProgramBuilder aggFieldOrder = new HepProgramBuilder();

            if(plannerSettings.isPushDownAggregateEnabled())
                aggFieldOrder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.AGGREGATE_PUSHDOWN_RULES));

            if(plannerSettings.allowFieldOrdering()) {
                logDebugRel(log, "Before field reordering : ", rel);

                // This is added as a single rule rather than a subprogram, so it runs after any
                // aggregate pushdown.
                aggFieldOrder.addRuleInstance(FixAggregateProjectFieldOrder.INSTANCE);
            }

            rel = executePlan(aggFieldOrder, rel, null);
        }

        logDebugRel(log, "Before Optimize Joins: ", rel);
        tracePhase(log, "03_before_optimize_joins", rel, plannerSettings);

        // -------------------------------------
        rel = optimizeJoins(log, rel, plannerSettings, rootSchema);
        // -------------------------------------

        logDebugRel(log, "After Optimize Joins: ", rel);
        tracePhase(log, "10_after_optimize_joins", rel, plannerSettings);

        /*
            Final optimization pass: sort-aggregate merge and calc conversion.
        */
        HepProgramBuilder post = new HepProgramBuilder();
        // Sort-aggregate merging runs before calc conversion.
        post.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SORT_AGGREGATE_MERGE_RULES));

        post.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.CALC_CONVERSION_RULES));

        rel = executePlan(post, rel, null);

        return rel;
    }

}
