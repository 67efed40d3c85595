package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.TalrotixRelMdSelectivity;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.rex.RexWindowExclusion;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Rewrites a {@link LogicalProject} whose projects contain qualifying window
 * aggregate calls ({@link RexOver}) into a {@code GROUP BY} on the partition
 * keys that is joined back to the input on those keys.
 *
 * <p>Scope:
 *
 * <ul>
 *   <li>Only processes {@link LogicalProject} nodes.</li>
 *   <li>Every window call in the project's expression list must qualify;
 *       if any call fails the predicate the project is left unchanged.</li>
 *   <li>Partition list contains only non-nullable {@link RexInputRef}s and is
 *       not empty; no ORDER BY; framed aggregates must cover the whole
 *       partition; aggregate operand list contains only {@link RexInputRef}s.</li>
 *   <li>Key-domain cost gate: skip when the partition-key NDV exceeds
 *       {@code windowToGroupByJoinNdvRatio} times the input row count.</li>
 *   <li>Replication check: NDV times the shard count must not exceed
 *       {@code windowToGroupByJoinMaxBroadcastRows}.</li>
 *   <li>The input must be safe to read twice (no non-deterministic or dynamic
 *       function calls in its subtree).</li>
 * </ul>
 */
@Value.Enclosing
public class TalrotixWindowToGroupByJoinRule
        extends RelRule<TalrotixWindowToGroupByJoinRule.Config> {

    /** Creates a TalrotixWindowToGroupByJoinRule. */
    protected TalrotixWindowToGroupByJoinRule(Config config) {
        super(config);
    }

    // Aggregate kinds that can be computed by a GROUP BY aggregate instead.
    private static boolean isRewritableAggKind(SqlKind kind) {
        return kind == SqlKind.COUNT
                || kind == SqlKind.SUM
                || kind == SqlKind.SUM0
                || kind == SqlKind.MIN
                || kind == SqlKind.MAX
                || kind == SqlKind.AVG;
    }

    static boolean isRewritableWindow(RexOver over) {
        // At least one partition key is required.
        if (over.getWindow().partitionKeys.isEmpty()) {
            return false;
        }
        // ORDER BY inside OVER is order-dependent.
        if (!over.getWindow().orderKeys.isEmpty()) {
            return false;
        }
        if (!isRewritableAggKind(over.getOperator().getKind())) {
            return false;
        }
        // Framed aggregates must cover the whole partition with no exclusion.
        if (over.getOperator().allowsFraming()) {
            if (over.getWindow().getLowerBound() == null
                    || over.getWindow().getUpperBound() == null) {
                return false;
            }
            // Only UNBOUNDED PRECEDING to UNBOUNDED FOLLOWING gives each row the whole partition's
            // value, which is what the grouped aggregate returns.
            if (!over.getWindow().getLowerBound().isUnbounded()
                    || !over.getWindow().getLowerBound().isPreceding()
                    || !over.getWindow().getUpperBound().isUnbounded()
                    || !over.getWindow().getUpperBound().isFollowing()) {
                return false;
            }
            if (over.getWindow().getExclude() != RexWindowExclusion.EXCLUDE_NO_OTHER) {
                return false;
            }
        }
        for (RexNode k : over.getWindow().partitionKeys) {
            if (!(k instanceof RexInputRef)) {
                return false;
            }
            // An inner join on plain equality drops rows whose key is null, while a window puts
            // those rows in their own partition; rejecting nullable keys keeps every input row
            // matched.
            if (k.getType().isNullable()) {
                return false;
            }
        }
        // Aggregate operands must be column refs (no expression factoring).
        // COUNT(*) has no operands and passes.
        for (RexNode op : over.getOperands()) {
            // toAggregateCall turns each operand straight into an argument index, so a computed
            // operand has nowhere to go.
            if (!(op instanceof RexInputRef)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deep predicate: true iff {@link #isRewritableWindow} holds for every
     * {@link RexOver} anywhere in the project's expression tree, AND at least
     * one {@link RexOver} is present. Used as the {@code LogicalProject}
     * operand predicate.
     */
    static boolean allOversRewritable(Project project) {
        final boolean[] sawOver = {false};
        final boolean[] allOk = {true};
        RexVisitorImpl<Void> v = new RexVisitorImpl<>(true) {
            @Override public Void visitOver(RexOver over) {
                sawOver[0] = true;
                if (!isRewritableWindow(over)) {
                    allOk[0] = false;
                }
                // The visitor is deep and super.visitOver walks the operands and window too, so an
                // OVER nested inside another expression is also checked.
                return super.visitOver(over);
            }
        };
        for (RexNode p : project.getProjects()) {
            p.accept(v);
            if (!allOk[0]) return false;
        }
        // A project with no OVER at all does not match.
        return sawOver[0] && allOk[0];
    }

    /** Strips Hep graph wrappers. */
    private static RelNode strip(RelNode rel) {
        return rel instanceof HepRelVertex
                ? ((org.apache.calcite.plan.hep.HepRelVertex) rel).getCurrentRel()
                : rel;
    }

    /**
     * Returns whether the input can be read twice (once for the aggregate and
     * once for the join) with the same result: no non-deterministic or dynamic
     * function call may appear anywhere in its subtree.
     */
    private static boolean inputIsSafeToReadTwice(RelNode input) {
        RelNode cur = strip(input);
        final boolean[] ok = {true};
        // The shuttle sees only this node's own expressions; the loop over inputs below covers the
        // rest of the subtree.
        cur.accept(new RexShuttle() {
            @Override public org.apache.calcite.rex.RexNode visitCall(
                    org.apache.calcite.rex.RexCall call) {
                if (!call.getOperator().isDeterministic()
                        || call.getOperator().isDynamicFunction()) {
                    ok[0] = false;
                }
                return super.visitCall(call);
            }
        });
        if (!ok[0]) return false;
        // Inputs may be Hep vertices, which strip unwraps on entry to each call.
        for (RelNode child : cur.getInputs()) {
            if (!inputIsSafeToReadTwice(child)) return false;
        }
        return true;
    }

    /**
     * Returns the partition-key NDV when the cost gates pass, or null when the
     * row count or NDV is unknown or a gate fails; the caller treats null as
     * "do not fire".
     */
    private static Double passesCostGate(
            RelNode input, ImmutableBitSet partitionKeys,
            RelMetadataQuery mq, PlannerSettings settings) {
        Double rowCount = mq.getRowCount(input);
        // An unknown or non-positive row count makes the gate fail, so the rule never fires blind.
        if (rowCount == null || rowCount <= 0d) {
            return null;
        }
        Double ndv = TalrotixRelMdSelectivity.keyDomainNdv(
                input, partitionKeys, rowCount, mq);
        if (ndv == null || ndv <= 0d) {
            return null;
        }
        // Reject when the NDV exceeds the configured fraction of the row count.
        if (ndv > settings.getWindowToGroupByJoinNdvRatio() * rowCount) {
            return null;
        }
        // Replication check: NDV times shards must fit the broadcast cap.
        int numShards = Math.max(1, settings.getNumShards());
        if (ndv * numShards > settings.getWindowToGroupByJoinMaxBroadcastRows()) {
            return null;
        }
        return ndv;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final RelNode input = project.getInput();
        final RelBuilder builder = call.builder();
        final RexBuilder rx = builder.getRexBuilder();
        final RelMetadataQuery mq = call.getMetadataQuery();
        // The cast requires the planner context to be a TalrotixPlannerContext; any other context
        // throws here.
        final TalrotixPlannerContext ctx =
                (TalrotixPlannerContext) project.getCluster().getPlanner().getContext();
        final PlannerSettings settings = ctx.getPlannerSettings();

        // The input is read twice; bail if the two reads could differ.
        if (!inputIsSafeToReadTwice(input)) return;

        // Group OVERs by partition-key bitset so each distinct partition set
        // gets one aggregate and one join.
        Map<ImmutableBitSet, List<RexOver>> byPartition = new LinkedHashMap<>();
        RexVisitorImpl<Void> collector = new RexVisitorImpl<>(true) {
            @Override public Void visitOver(RexOver over) {
                // Keys form a set, so PARTITION BY a, b and PARTITION BY b, a share one aggregate,
                // with keys in ascending column order.
                ImmutableBitSet keys = partitionKeyBits(over);
                List<RexOver> bucket = byPartition.computeIfAbsent(
                        keys, k -> new ArrayList<>());
                // De-dup by string equality so identical OVERs share one
                // aggregate call.
                boolean dup = false;
                for (RexOver seen : bucket) {
                    // overKeyToSlot uses the same string key, so every textual copy of an OVER
                    // resolves to one slot.
                    if (seen.toString().equals(over.toString())) {
                        dup = true; break;
                    }
                }
                if (!dup) bucket.add(over);
                return super.visitOver(over);
            }
        };
        for (RexNode p : project.getProjects()) {
            p.accept(collector);
        }
        if (byPartition.isEmpty()) return;

        // Cost gate per partition group.
        for (ImmutableBitSet keys : byPartition.keySet()) {
            // All groups must pass; one failure abandons the whole rewrite rather than rewriting
            // part of the project.
            if (passesCostGate(input, keys, mq, settings) == null) return;
        }

        // Build a chain of (aggregate + INNER JOIN) entries, one per distinct
        // partition-key bitset. Each iteration joins the previously rewritten
        // relation with the next aggregate, producing a left-deep join chain.
        // {@code overKeyToSlot} keys each rewritten {@link RexOver} by its
        // toString for substitution afterwards.
        RelNode current = input;
        int currentFieldCount = input.getRowType().getFieldCount();
        Map<String, Integer> overKeyToSlot = new LinkedHashMap<>();
        for (Map.Entry<ImmutableBitSet, List<RexOver>> e : byPartition.entrySet()) {
            ImmutableBitSet keys = e.getKey();
            List<RexOver> overs = e.getValue();
            List<AggregateCall> aggCalls = new ArrayList<>();
            for (RexOver over : overs) {
                aggCalls.add(toAggregateCall(over));
            }

            // Build the GROUP BY K aggregate from the raw input, not from the
            // previous chain tail.
            builder.push(input);
            builder.aggregate(builder.groupKey(keys), aggCalls);
            RelNode aggRel = builder.build();

            // Record where each aggregate value lands in the joined row.
            int aggBase = currentFieldCount;
            int keyCount = keys.cardinality();
            for (int i = 0; i < overs.size(); i++) {
                // The aggregate emits group keys first, then calls, and the join appends it after
                // the current row. Example: 5 input fields, keys {1,3}, two OVERs give slots 7 and
                // 8.
                overKeyToSlot.put(overs.get(i).toString(), aggBase + keyCount + i);
            }

            // INNER JOIN to bring agg values back onto pass-through rows.
            builder.push(current);
            builder.push(aggRel);
            // peek(2, 0) is current, the left probe side; peek(2, 1) is aggRel.
            builder.join(JoinRelType.INNER, buildJoinCondition(
                    rx, builder.peek(2, 0), builder.peek(2, 1),
                    keys, currentFieldCount));
            current = builder.build();
            // After join: probe + aggregate.key + agg.aggCalls.
            currentFieldCount += keyCount + aggCalls.size();
        }
        final RelNode joined = current;
        // Replace each rewritten RexOver with a reference to its aggregate
        // column, casting when the types differ.
        RexShuttle subst = new RexShuttle() {
            @Override public RexNode visitOver(RexOver over) {
                Integer slot = overKeyToSlot.get(over.toString());
                if (slot == null) {
                    return super.visitOver(over);
                }
                RexNode ref = rx.makeInputRef(joined, slot);
                if (ref.getType().equals(over.getType())) {
                    return ref;
                }
                // The aggregate column's type can differ from the OVER's, for example in
                // nullability, so a cast keeps the project's declared row type.
                return rx.makeAbstractCast(over.getType(), ref);
            }
        };
        List<RexNode> newProjects = new ArrayList<>();
        for (RexNode p : project.getProjects()) {
            newProjects.add(p.accept(subst));
        }

        // The original row type is kept so the replacement is type-equivalent to the matched
        // project.
        RelNode result = LogicalProject.create(
                joined,
                Collections.emptyList(),
                newProjects,
                project.getRowType(),
                project.getVariablesSet());
        call.transformTo(result);
    }

    private static ImmutableBitSet partitionKeyBits(RexOver over) {
        ImmutableBitSet.Builder b = ImmutableBitSet.builder();
        for (RexNode k : over.getWindow().partitionKeys) {
            // The predicate guarantees every partition key is a RexInputRef.
            b.set(((RexInputRef) k).getIndex());
        }
        return b.build();
    }

    /**
     * Builds the conjunction of key comparisons between the probe side and the
     * aggregate's group keys, which come first in the aggregate's output.
     */
    private static RexNode buildJoinCondition(
            RexBuilder rx, RelNode probe, RelNode build,
            ImmutableBitSet keys, int probeFieldCount) {
        List<RexNode> conjuncts = new ArrayList<>();
        int buildIdx = 0;
        // Set bits come in ascending order, which is also the order of the aggregate's group
        // columns, so buildIdx tracks the matching build field.
        for (int key : keys) {
            RexNode left = rx.makeInputRef(
                    probe.getRowType().getFieldList().get(key).getType(),
                    key);
            RexNode right = rx.makeInputRef(
                    build.getRowType().getFieldList().get(buildIdx).getType(),
                    probeFieldCount + buildIdx);
            // Null-safe equality only when either side is nullable. Falls back
            // to plain EQUALS for inherently non-null columns to keep the join
            // condition simpler in the common case.
            boolean nullable = left.getType().isNullable()
                    || right.getType().isNullable();
            conjuncts.add(rx.makeCall(
                    nullable
                            ? SqlStdOperatorTable.IS_NOT_DISTINCT_FROM
                            : SqlStdOperatorTable.EQUALS,
                    left, right));
            buildIdx++;
        }
        // Keys are never empty here, so the condition is never the bare TRUE of an empty list.
        return RexUtilShim.composeConjunction(rx, conjuncts);
    }

    /** Small wrapper around {@link RexUtil#composeConjunction}. */
    private static final class RexUtilShim {
        /** Composes the conjunction; an empty list yields TRUE. */
        static RexNode composeConjunction(RexBuilder rx, List<RexNode> nodes) {
            return RexUtil.composeConjunction(rx, nodes, false);
        }
    }

    private static AggregateCall toAggregateCall(RexOver over) {
        SqlAggFunction agg = over.getAggOperator();
        // Convert RexInputRef operand to int arg index. Caller is responsible
        // for guaranteeing all operands are RexInputRef via the predicate.
        List<Integer> argList = new ArrayList<>();
        for (org.apache.calcite.rex.RexNode op : over.getOperands()) {
            // The predicate guarantees every operand is a RexInputRef.
            argList.add(((RexInputRef) op).getIndex());
        }
        // filterArg -1 means no FILTER clause; the OVER's own type is used so the slot usually
        // needs no cast.
        return AggregateCall.create(
                agg,
                over.isDistinct(),
                /* approximate */ false,
                /* ignoreNulls */ over.ignoreNulls(),
                ImmutableList.copyOf(argList),
                /* filterArg */ -1,
                org.apache.calcite.rel.RelCollations.EMPTY,
                over.getType(),
                /* name */ null);
    }

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config {
        /**
         * Matches a {@link LogicalProject} in which at least one {@link RexOver}
         * appears and every {@link RexOver} is rewritable.
         */
        Config DEFAULT = ImmutableTalrotixWindowToGroupByJoinRule.Config.of()
                .withOperandSupplier(b -> b
                        .operand(LogicalProject.class)
                        .predicate(TalrotixWindowToGroupByJoinRule::allOversRewritable)
                        .anyInputs())
                .as(Config.class);

        @Override default TalrotixWindowToGroupByJoinRule toRule() {
            return new TalrotixWindowToGroupByJoinRule(this);
        }
    }
}
