package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.DataContexts;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.TalrotixRelValditiyChecker;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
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
import org.apache.calcite.rel.core.UncollectJson;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalRepeatUnion;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rules.TalrotixSemiJoinRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.TalrotixRexExecutorImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.RemoveCorrelationForUnnesttRule;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public class QueryRewriteUtils {

    /**
     * Pre-process the plan: remove sub-queries, check validity, decorrelate (including
     * correlated UNCOLLECT_JSON nodes), expand remaining UNCOLLECT_JSON nodes and record
     * the SQL of recursive views in the planner context.
     */
    public static RelNode preProcessRel(RelNode rel, TalrotixSchema rootSchema, PlannerSettings plannerSettings) {
        // The planner's context must be a TalrotixPlannerContext, otherwise this cast throws
        // ClassCastException.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
        // Rules that reduce constant expressions evaluate through this executor; with an empty
        // data context no runtime variables are available to them.
        rel.getCluster().getPlanner().setExecutor(new TalrotixRexExecutorImpl(DataContexts.EMPTY));
        HepProgramBuilder preProcess = new HepProgramBuilder();

        preProcess.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SUBQUERY_REMOVAL_RULES));
        rel = executePlan(preProcess, rel, null);


        RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(rel.getCluster(), null);

        TalrotixRelValditiyChecker visitor = new TalrotixRelValditiyChecker();
        visitor.go(rel);
        // Any invalid node aborts planning before decorrelation, using the checker's message.
        if (visitor.getInvalidCount() > 0) {
            throw new RuntimeException(visitor.getErrorMessage());
        }

        // Decorrelate correlates whose right side contains an UNCOLLECT_JSON before the
        // general decorrelation pass.
        rel = decorrelateUncollectJson(rel, relBuilder);

        final RelNode decorrelated = RelDecorrelator.decorrelateQuery(rel, relBuilder,
                RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES);
        rel = decorrelated;
        // The second pass runs only if correlates survive the first one. EXISTS shapes are first
        // turned into semi-joins, then correlates that no longer use their variable become joins,
        // and the decorrelator runs again on the result.
        if (hasRemainingCorrelates(rel)) {
            rel = flattenInnerExistsCorrelate(rel);
            rel = removeUncorrelatedCorrelates(rel);
            rel = RelDecorrelator.decorrelateQuery(rel, relBuilder,
                    RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES);
        }

        // Expand any UNCOLLECT_JSON nodes that survived decorrelation.
        rel = expandRemainingUncollectJson(rel, relBuilder);

        // After both passes and the unnest expansion, any LogicalCorrelate still in the plan makes
        // the query fail.
        if (hasRemainingCorrelates(rel)) {
            throw new RuntimeException("Complex correlated sub-queries are not supported");
        }

        final Map<Pair<String, RelDataType>, String> recursiveViews = plannerContext.getRecursiveViews();
        RelShuttleImpl recursiveViewsVisitor = new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalRepeatUnion relNode) {
                // Children are visited first, so nested recursive views are recorded before the
                // enclosing one.
                super.visit(relNode);

                String withItemName = relNode.getTransientTable().getQualifiedName().toString();
                RelDataType relDataType = relNode.getTransientTable().getRowType();

                // Identifiers are quoted with double quotes, which the prefix pattern below relies
                // on.
                SqlDialect dialect = new CalciteSqlDialect(SqlDialect.EMPTY_CONTEXT
                        .withDatabaseProduct(SqlDialect.DatabaseProduct.CALCITE).withIdentifierQuoteString("\""));
                RelToSqlConverter converter = new RelToSqlConverter(dialect);
                // The SQL is generated from the first child of the repeat union's second input,
                // not from the repeat union itself.
                String qualifiedQuery = converter
                        .visitRoot(relNode.getInput(1).getInput(0))
                        .asStatement()
                        .toSqlString(dialect)
                        .getSql();

                // Strip the fully qualified schema prefix from the generated query string.
                qualifiedQuery = qualifiedQuery.replaceAll("\"KINETICA\".\"ROOT\".", "");
                // The key is the name together with the row type, and a later put with the same
                // key replaces the earlier SQL.
                recursiveViews.put(new Pair<>(withItemName, relDataType), qualifiedQuery);
                return relNode;
            }
        };

        // This visitor is used only for recording the views; the plan returned is the one produced
        // above.
        recursiveViewsVisitor.visit(rel);
        return rel;
    }

    private static boolean hasRemainingCorrelates(RelNode rel) {
        // A one-element array lets the anonymous class set the flag. Once a correlate is found its
        // children are not visited, since one is enough.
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
     * Replace LogicalCorrelate nodes whose correlation ID is not referenced by the
     * right (inner) side with a LogicalJoin on true (LEFT for LEFT correlates,
     * INNER otherwise).
     */
    private static RelNode removeUncorrelatedCorrelates(RelNode rel) {
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);
                CorrelationId corId = correlate.getCorrelationId();
                // The check uses the already rewritten right side, so inner correlates turned into
                // joins no longer count as uses.
                Set<CorrelationId> usedCorrels = RelOptUtil.getVariablesUsed(newRight);
                if (!usedCorrels.contains(corId)) {
                    RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();
                    JoinRelType joinType;
                    // LEFT is kept; every other correlate type becomes an INNER join.
                    switch (correlate.getJoinType()) {
                        case LEFT:
                            joinType = JoinRelType.LEFT;
                            break;
                        case INNER:
                            joinType = JoinRelType.INNER;
                            break;
                        default:
                            joinType = JoinRelType.INNER;
                            break;
                    }
                    // A condition of true gives a cross product. For LEFT it keeps left rows with
                    // no right rows, padded with nulls.
                    return LogicalJoin.create(newLeft, newRight,
                            ImmutableList.of(),
                            rexBuilder.makeLiteral(true),
                            ImmutableSet.of(),
                            joinType);
                }
                // Returning the same instance when nothing changed avoids rebuilding unchanged
                // subtrees.
                if (newLeft == correlate.getLeft() && newRight == correlate.getRight()) {
                    return correlate;
                }
                return LogicalCorrelate.create(newLeft, newRight,
                        ImmutableList.of(),
                        correlate.getCorrelationId(),
                        correlate.getRequiredColumns(),
                        correlate.getJoinType());
            }
        });
    }

    /**
     * When a correlated EXISTS/IN subquery retains an inner LogicalCorrelate after
     * decorrelation, try to convert it to a LogicalJoin(SEMI). Only handles the
     * case: Aggregate(groupBy=1, aggs=0) → Project(1 col) → Filter(equi-join).
     */
    private static RelNode flattenInnerExistsCorrelate(RelNode rel) {
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // Only INNER correlates are candidates; others are returned unchanged apart from
                // their rewritten inputs.
                if (correlate.getJoinType() != JoinRelType.INNER) {
                    if (newLeft != correlate.getLeft() || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(), ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                RelNode right = newRight;
                if (!(right instanceof LogicalAggregate)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalAggregate agg = (LogicalAggregate) right;
                // Exactly one group key and no aggregate calls is the DISTINCT of one column that
                // an EXISTS or IN sub-query produces.
                if (agg.getGroupCount() != 1 || agg.getAggCallList().size() != 0) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                RelNode aggInput = agg.getInput();
                if (!(aggInput instanceof LogicalProject)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalProject proj = (LogicalProject) aggInput;
                if (proj.getProjects().size() != 1) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                RelNode projInput = proj.getInput();
                if (!(projInput instanceof LogicalFilter)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }
                LogicalFilter filter = (LogicalFilter) projInput;
                RexNode condition = filter.getCondition();

                CorrelationId corId = correlate.getCorrelationId();
                RelNode filterInput = filter.getInput();

                List<RexNode> joinConditions = new ArrayList<>();
                List<RexNode> remainingConditions = new ArrayList<>();
                // The join row is the left fields followed by the inner fields, so inner
                // references are offset by the left width. With 3 left fields, inner $1 becomes $4
                // in the join condition.
                int leftFieldCount = newLeft.getRowType().getFieldCount();
                RexBuilder rexBuilder = correlate.getCluster().getRexBuilder();

                List<RexNode> conjunctions = RelOptUtil.conjunctions(condition);
                for (RexNode conj : conjunctions) {
                    int[] extracted = extractCorrelatedEquiCondition(conj, corId, leftFieldCount);
                    if (extracted != null) {
                        joinConditions.add(rexBuilder.makeCall(
                                SqlStdOperatorTable.EQUALS,
                                rexBuilder.makeInputRef(
                                        ((RelDataTypeField) newLeft.getRowType().getFieldList().get(extracted[0]))
                                                .getType(),
                                        extracted[0]),
                                rexBuilder.makeInputRef(
                                        ((RelDataTypeField) filterInput.getRowType().getFieldList().get(extracted[1]))
                                                .getType(),
                                        leftFieldCount + extracted[1])));
                    } else {
                        // Conjuncts that are not a plain equality between an inner column and a
                        // field of this correlation variable stay on the right side as a filter.
                        remainingConditions.add(conj);
                    }
                }

                // Without at least one correlated equality there is no join key, so the correlate
                // is kept.
                if (joinConditions.isEmpty()) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                RexNode joinCond = RexUtil.composeConjunction(rexBuilder, joinConditions);
                RelNode semiJoinRight = filterInput;
                if (!remainingConditions.isEmpty()) {
                    semiJoinRight = LogicalFilter.create(filterInput,
                            RexUtil.composeConjunction(rexBuilder, remainingConditions));
                }

                // The rewrite is abandoned, and the correlate kept, when
                // TalrotixSemiJoinRule.containsNonEquiJoin reports true for the new right side.
                if (TalrotixSemiJoinRule.containsNonEquiJoin(semiJoinRight)) {
                    return rebuildCorrelate(correlate, newLeft, newRight);
                }

                // The right side of the semi-join is the filter's input; the Aggregate and Project
                // above it are not carried over. References in the remaining conjuncts still
                // address the filter input's fields, so they need no offset.
                return LogicalJoin.create(newLeft, semiJoinRight,
                        ImmutableList.of(),
                        joinCond,
                        ImmutableSet.of(),
                        JoinRelType.SEMI);
            }

            private RelNode rebuildCorrelate(LogicalCorrelate original,
                                             RelNode newLeft, RelNode newRight) {
                if (newLeft == original.getLeft() && newRight == original.getRight()) {
                    return original;
                }
                return LogicalCorrelate.create(newLeft, newRight,
                        ImmutableList.of(),
                        original.getCorrelationId(),
                        original.getRequiredColumns(),
                        original.getJoinType());
            }

            /**
             * Extracts a correlated equi-condition like $ref = $cor0.field or
             * $cor0.field = $ref as [leftIdx, rightIdx] where leftIdx is the
             * outer (correlated) field index and rightIdx is the inner field index.
             * Returns null if the condition doesn't match a simple correlated equi-join.
             */
            private int[] extractCorrelatedEquiCondition(RexNode node, CorrelationId corId,
                                                          int leftFieldCount) {
                if (!(node instanceof RexCall)) {
                    return null;
                }
                RexCall call = (RexCall) node;
                if (call.getOperator() != SqlStdOperatorTable.EQUALS) {
                    return null;
                }
                RexNode op0 = call.getOperands().get(0);
                RexNode op1 = call.getOperands().get(1);

                // Try: $ref = $cor0.field
                int[] result = tryExtract(op0, op1, corId);
                if (result != null) {
                    return result;
                }
                // Try: $cor0.field = $ref
                return tryExtract(op1, op0, corId);
            }

            private int[] tryExtract(RexNode colSide, RexNode corSide, CorrelationId corId) {
                if (!(colSide instanceof RexInputRef)) {
                    return null;
                }
                if (!(corSide instanceof RexFieldAccess)) {
                    return null;
                }
                RexFieldAccess fieldAccess = (RexFieldAccess) corSide;
                if (!(fieldAccess.getReferenceExpr() instanceof RexCorrelVariable)) {
                    return null;
                }
                RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                // A field access on a different correlation variable, such as one from an
                // enclosing query, is rejected.
                if (!corVar.id.equals(corId)) {
                    return null;
                }
                int rightCol = ((RexInputRef) colSide).getIndex();
                int leftCol = fieldAccess.getField().getIndex();
                // The result is ordered [outer field index, inner field index].
                return new int[]{leftCol, rightCol};
            }
        });
    }

    /**
     * Decorrelate LogicalCorrelate nodes whose inner (right) side contains an
     * UncollectJson node, rewriting the unnest against the outer (left) side.
     * Correlates that cannot be transformed are left as they are.
     */
    private static RelNode decorrelateUncollectJson(RelNode rel, RelBuilder relBuilder) {
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalCorrelate correlate) {
                // Children are rewritten first so that nested correlates are handled before the
                // enclosing one.
                RelNode newLeft = correlate.getLeft().accept(this);
                RelNode newRight = correlate.getRight().accept(this);

                // Only the first UncollectJson found, depth-first and left to right, is rewritten.
                UncollectJson uncollect = findUncollectJsonInTree(newRight);
                if (uncollect == null) {
                    if (newLeft != correlate.getLeft() || newRight != correlate.getRight()) {
                        return correlate.copy(correlate.getTraitSet(), ImmutableList.of(newLeft, newRight));
                    }
                    return correlate;
                }

                RelNode result = transformCorrelateWithUncollect(correlate, newLeft, newRight, uncollect, relBuilder);
                // A null result means the shape is unsupported; the correlate is left for the
                // general decorrelation pass.
                return result != null ? result : correlate;
            }
        });
    }

    /**
     * Find an UncollectJson node in the tree rooted at the given node.
     * Returns null if not found.
     */
    private static UncollectJson findUncollectJsonInTree(RelNode rel) {
        // The search is depth-first and left to right, returns the first match and descends
        // through every node type.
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
     * Transform a LogicalCorrelate containing UncollectJson into a flat plan: the unnest
     * is rewritten against the left side, and the nodes above it on the right side are
     * rebuilt with the left fields prepended. Returns null if the transformation is not
     * possible.
     */
    private static RelNode transformCorrelateWithUncollect(
            LogicalCorrelate correlate, RelNode left, RelNode right,
            UncollectJson uncollect, RelBuilder relBuilder) {

        CorrelationId corId = correlate.getCorrelationId();
        int leftFieldCount = left.getRowType().getFieldCount();
        RexBuilder rexBuilder = relBuilder.getRexBuilder();

        // Only an unnest whose input is a Project is handled; for any other input the correlate is
        // left in place.
        if (!(uncollect.getInput() instanceof Project)) {
            return null;
        }
        Project uncollectProject = (Project) uncollect.getInput();

        // Replace correlated variable references in the UNCOLLECT source expressions
        // with plain InputRefs before calling rewriteUnnest.
        RexShuttle corStripper = createCorStripper(corId, left);
        List<RexNode> strippedExprs = new ArrayList<>();
        for (RexNode expr : uncollectProject.getProjects()) {
            strippedExprs.add(expr.accept(corStripper));
        }

        RelNode iterResult = rewriteUnnest(relBuilder, left, strippedExprs, null,
                true, uncollect.isJsonObject, uncollect.withOrdinality);

        // Field-index adjustment shuttle: shift right-side InputRefs and cor-var refs
        // to account for the left-side fields that precede the iterResult fields.
        RexShuttle adjuster = new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                // Every rebuilt node above the unnest carries the left fields first, so each plain
                // input reference moves right by leftFieldCount. With 2 left fields, $0 becomes
                // $2.
                return new RexInputRef(ref.getIndex() + leftFieldCount, ref.getType());
            }

            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(corId)) {
                        // A reference to this correlation variable becomes a reference to the
                        // matching left field at its own index. It does not go through
                        // visitInputRef, so it is not shifted.
                        return new RexInputRef(
                                fieldAccess.getField().getIndex(),
                                ((RelDataTypeField) left.getRowType().getFieldList()
                                        .get(fieldAccess.getField().getIndex())).getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };

        // Rebuild nodes that contain the UNCOLLECT: replace UncollectJson with
        // iterResult and adjust field indices throughout.
        RelNode rebuilt = rebuildWithLeftFields(right, uncollect, iterResult,
                adjuster, leftFieldCount, left, rexBuilder, relBuilder);
        if (rebuilt == null) {
            return null;
        }

        // Ensure the output row type matches the original correlate's row type.
        // The rebuilt plan may produce extra columns from intermediate operations
        // on the left side (e.g., Aggregate group-by brings in all left columns).
        // When that happens, insert a Project to select the correct columns.
        int expectedFieldCount = correlate.getRowType().getFieldCount();
        int rebuiltFieldCount = rebuilt.getRowType().getFieldCount();
        // The rebuilt plan can be wider than the correlate, for example when a rebuilt Aggregate
        // groups by every left field plus its own keys. With 2 left fields, an expected width of 5
        // and a rebuilt width of 7, this keeps fields 0 and 1 and then the last three fields, 4, 5
        // and 6.
        if (rebuiltFieldCount != expectedFieldCount) {
            int rightFieldCount = expectedFieldCount - leftFieldCount;
            List<RexNode> finalProjects = new ArrayList<>();
            // Left fields (0..leftFieldCount-1)
            for (int i = 0; i < leftFieldCount; i++) {
                finalProjects.add(rexBuilder.makeInputRef(rebuilt, i));
            }
            // Right fields are located at the END of the rebuilt plan's output
            // (rebuildWithLeftFields puts right-side fields last)
            int aggStartIdx = rebuiltFieldCount - rightFieldCount;
            for (int i = 0; i < rightFieldCount; i++) {
                finalProjects.add(rexBuilder.makeInputRef(rebuilt, aggStartIdx + i));
            }
            return relBuilder.push(rebuilt)
                    .project(finalProjects, correlate.getRowType().getFieldNames())
                    .build();
        }

        return rebuilt;
    }

    /**
     * Create a RexShuttle that replaces RexFieldAccess(RexCorrelVariable $corId) references
     * with plain RexInputRef(local_field_index, type) so that rewriteUnnest sees only regular
     * column references.
     */
    private static RexShuttle createCorStripper(CorrelationId corId,
                                                 RelNode left) {
        return new RexShuttle() {
            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                if (fieldAccess.getReferenceExpr() instanceof RexCorrelVariable) {
                    RexCorrelVariable corVar = (RexCorrelVariable) fieldAccess.getReferenceExpr();
                    if (corVar.id.equals(corId)) {
                        int localIdx = fieldAccess.getField().getIndex();
                        return new RexInputRef(localIdx,
                                ((RelDataTypeField) left.getRowType().getFieldList().get(localIdx)).getType());
                    }
                }
                return super.visitFieldAccess(fieldAccess);
            }
        };
    }

    /**
     * Recursively rebuild a subtree, replacing the UncollectJson node with
     * iterResult and adjusting all references to account for prepended left fields.
     * Returns null if the target is not found or sits below an unsupported node.
     */
    private static RelNode rebuildWithLeftFields(
            RelNode node, UncollectJson target, RelNode iterResult,
            RexShuttle adjuster, int leftFieldCount,
            RelNode left, RexBuilder rexBuilder, RelBuilder relBuilder) {

        // Matching is by identity, so the target must be the same instance that
        // findUncollectJsonInTree returned from this subtree.
        if (node == target) {
            return iterResult;
        }

        if (node instanceof Join) {
            Join join = (Join) node;
            RelNode newLeft = rebuildWithLeftFields(
                    join.getLeft(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            RelNode newRight = rebuildWithLeftFields(
                    join.getRight(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            // Only the join side that contains the target is rebuilt; a side without it comes back
            // null and its original input is kept.
            if (newLeft == null && newRight == null) {
                return null;
            }
            if (newLeft == null) newLeft = join.getLeft();
            if (newRight == null) newRight = join.getRight();
            RexNode newCondition = join.getCondition().accept(adjuster);
            return relBuilder.push(newLeft).push(newRight)
                    .join(join.getJoinType(), newCondition)
                    .build();
        }

        if (node instanceof Aggregate) {
            Aggregate agg = (Aggregate) node;
            RelNode newInput = rebuildWithLeftFields(
                    agg.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            // Group by all left fields plus the original group keys shifted by leftFieldCount
            ImmutableBitSet.Builder groupBuilder = ImmutableBitSet.builder();
            // Grouping by every left field first keeps one group per distinct outer row. The
            // output is the left fields, then the shifted group keys, then the aggregate calls.
            for (int i = 0; i < leftFieldCount; i++) {
                groupBuilder.set(i);
            }
            for (int groupIdx : agg.getGroupSet()) {
                groupBuilder.set(groupIdx + leftFieldCount);
            }
            // Shift AggregateCall argument indices
            List<AggregateCall> newAggCalls = new ArrayList<>();
            for (AggregateCall ac : agg.getAggCallList()) {
                List<Integer> newArgs = new ArrayList<>();
                for (int arg : ac.getArgList()) {
                    // Argument, filter and collation indices all move by leftFieldCount because
                    // the new input has the left fields in front. A filterArg below zero means no
                    // filter and stays -1.
                    newArgs.add(arg + leftFieldCount);
                }
                int newFilterArg = ac.filterArg < 0 ? -1 : ac.filterArg + leftFieldCount;
                // Shift collation field indices
                List<RelFieldCollation> newCollations = new ArrayList<>();
                for (RelFieldCollation coll : ac.collation.getFieldCollations()) {
                    newCollations.add(new RelFieldCollation(
                            coll.getFieldIndex() + leftFieldCount,
                            coll.direction, coll.nullDirection));
                }
                // An empty collation is reused as it is rather than rebuilt from an empty list.
                RelCollation newCollation =
                        newCollations.isEmpty() ? ac.collation : RelCollations.of(newCollations);
                newAggCalls.add(AggregateCall.create(
                        ac.getAggregation(), ac.isDistinct(),
                        ac.isApproximate(), ac.ignoreNulls(),
                        ac.rexList, newArgs, newFilterArg, ac.distinctKeys, newCollation,
                        ac.getType(), ac.getName()));
            }
            return relBuilder.push(newInput)
                    .aggregate(relBuilder.groupKey(groupBuilder.build()), newAggCalls)
                    .build();
        }

        if (node instanceof Project) {
            Project proj = (Project) node;
            RelNode newInput = rebuildWithLeftFields(
                    proj.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            List<RexNode> newProjects = new ArrayList<>();
            // Pass the left fields through first so that the nodes above still find them at
            // 0..leftFieldCount-1. The names list follows the same order: left names, then the
            // projection's names.
            for (int i = 0; i < leftFieldCount; i++) {
                newProjects.add(rexBuilder.makeInputRef(newInput, i));
            }
            for (RexNode expr : proj.getProjects()) {
                newProjects.add(expr.accept(adjuster));
            }
            List<String> names = new ArrayList<>(left.getRowType().getFieldNames());
            names.addAll(proj.getRowType().getFieldNames());
            return relBuilder.push(newInput).project(newProjects, names).build();
        }

        if (node instanceof Filter) {
            Filter filter = (Filter) node;
            RelNode newInput = rebuildWithLeftFields(
                    filter.getInput(), target, iterResult, adjuster,
                    leftFieldCount, left, rexBuilder, relBuilder);
            if (newInput == null) {
                return null;
            }
            RexNode newCondition = filter.getCondition().accept(adjuster);
            return relBuilder.push(newInput).filter(newCondition).build();
        }

        // For other nodes (TableScan, etc.), check if they contain
        // the target UncollectJson in their inputs
        for (RelNode input : node.getInputs()) {
            UncollectJson found = findUncollectJsonInTree(input);
            if (found != null) {
                // Found UNCOLLECT in a child we don't know how to rebuild
                return null;
            }
        }
        // Any node type other than Join, Aggregate, Project and Filter ends the rewrite with null,
        // so the target must sit below only those node types.
        return null;
    }

    /**
     * Walk the plan tree and replace any remaining UncollectJson nodes
     * with concrete rewritten operators.
     */
    private static RelNode expandRemainingUncollectJson(RelNode rel, RelBuilder relBuilder) {
        return rel.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode other) {
                // Children are expanded first, so nested unnests are rewritten before the one that
                // contains them.
                RelNode visited = super.visit(other);
                if (visited instanceof UncollectJson) {
                    UncollectJson uncollect = (UncollectJson) visited;
                    RelNode input = uncollect.getInput();
                    RelNode source;
                    List<RexNode> exprs;
                    // Without a Project, identity projections over the input are used as the
                    // unnest expressions.
                    if (input instanceof Project) {
                        source = ((Project) input).getInput();
                        exprs = ((Project) input).getProjects();
                    } else {
                        source = input;
                        exprs = relBuilder.getRexBuilder().identityProjects(input.getRowType());
                    }
                    // The unnest's own field names are passed through so that the expanded plan
                    // keeps its column names.
                    return rewriteUnnest(relBuilder, source, exprs,
                            uncollect.getRowType().getFieldNames(), false, uncollect.isJsonObject, uncollect.withOrdinality);
                }
                return visited;
            }
        });
    }
}
