package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;
import org.immutables.value.Value;

/**
 * Rewrites trivial, unpartitioned, unordered window aggregates (e.g.
 * {@code SELECT *, SUM(x) OVER() FROM t}) by routing them through a plain
 * {@link org.apache.calcite.rel.core.Aggregate}.
 *
 * <p>The rewrite turns
 * <pre>
 *   Project(p1..pN, SUM(x) OVER(), ...)
 *     input
 * </pre>
 * into
 * <pre>
 *   Project(p1..pN, agg1.s0, agg2.s0, ...)
 *     Join(inner, cond=TRUE)
 *       input
 *       Aggregate(groupKey(), aggs=[SUM(x)])
 *         input
 * </pre>
 * with one such cross-join per distinct OVER expression.
 *
 * <p>Only rewrites windows where partition keys and order keys are empty.
 */
@Value.Enclosing
public class TalrotixEmptyOverAggRule
        extends RelRule<TalrotixEmptyOverAggRule.Config>
        implements SubstitutionRule
{
    /** Creates a TalrotixEmptyOverAggRule. */
    protected TalrotixEmptyOverAggRule(Config config)
    {
        super(config);
    }

    // ==========================================================================
    //  Predicate
    // ==========================================================================

    /**
     * Returns true when the expression is a window aggregate with no
     * PARTITION BY and no ORDER BY, whose function is COUNT, SUM, SUM0,
     * MIN, MAX or AVG and whose operands are all plain input references.
     */
    static boolean isTrivialEmptyOverAgg(RexOver over)
    {
        // A PARTITION BY or ORDER BY makes the value differ per row or per group, so a single
        // global aggregate could not replace it.
        if (!over.getWindow().partitionKeys.isEmpty()) {
            return false;
        }
        if (!over.getWindow().orderKeys.isEmpty()) {
            return false;
        }
        // A ROWS frame narrower than the whole input gives each row its own moving value.
        if (over.getWindow().isRows()
            && !(over.getWindow().getLowerBound().isUnbounded()
                && over.getWindow().getUpperBound().isUnbounded())) {
            return false;
        }

        SqlKind kind = over.getOperator().getKind();
        if (kind != SqlKind.COUNT
            && kind != SqlKind.SUM
            && kind != SqlKind.SUM0
            && kind != SqlKind.MIN
            && kind != SqlKind.MAX
            && kind != SqlKind.AVG) {
            return false;
        }

        for (RexNode op : over.getOperands()) {
            // Only plain column references can be turned into an aggregate argument list;
            // toAggregateCall relies on this.
            if (!(op instanceof RexInputRef)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the Project contains at least one OVER and every OVER
     * in it qualifies as a trivial empty aggregate.
     */
    static boolean allOversAreTrivialEmptyOverAgg(Project project)
    {
        // Single-element arrays let the anonymous visitor update these flags.
        final boolean[] sawOver = {false};
        final boolean[] allTrivial = {true};
        RexVisitorImpl<Void> v = new RexVisitorImpl<Void>(true)
        {
            @Override
            public Void visitOver(RexOver over)
            {
                sawOver[0] = true;
                if (!isTrivialEmptyOverAgg(over)) {
                    allTrivial[0] = false;
                }
                return super.visitOver(over);
            }
        };
        for (RexNode p : project.getProjects()) {
            p.accept(v);
            // Stop at the first expression that holds a non-trivial OVER; later expressions cannot
            // change the answer.
            if (!allTrivial[0]) {
                return false;
            }
        }
        // A Project without any OVER is rejected, so the rule does not fire on ordinary
        // projections.
        return sawOver[0] && allTrivial[0];
    }

    // ==========================================================================
    //  Rewrite
    // ==========================================================================

    @Override
    public void onMatch(RelOptRuleCall call)
    {
        Project project = call.rel(0);
        RelNode input = project.getInput();

        RelBuilder builder = call.builder();
        RexBuilder rx = builder.getRexBuilder();
        int inputFieldCount = input.getRowType().getFieldCount();

        // Collect every unique OVER reference in the Project, keyed by its
        // toString. Same OVER appearing twice in the SELECT list reuses the
        // same agg column.
        final LinkedHashMap<String, RexOver> uniqueOvers =
                new LinkedHashMap<>();
        RexVisitorImpl<Void> collector = new RexVisitorImpl<Void>(true)
        {
            @Override
            public Void visitOver(RexOver over)
            {
                // Keying by toString merges OVERs that print identically; a second occurrence
                // keeps the first RexOver and shares its join slot.
                uniqueOvers.putIfAbsent(over.toString(), over);
                return super.visitOver(over);
            }
        };
        for (RexNode p : project.getProjects()) {
            p.accept(collector);
        }
        // Nothing to rewrite when the Project holds no OVER; the operand predicate normally
        // excludes this, so this only guards direct calls.
        if (uniqueOvers.isEmpty()) {
            return;
        }

        // Build a cross-join against a single-row Aggregate per unique OVER.
        // Each new aggregate adds exactly one scalar column to the joined result.
        RelNode current = input;
        int currentFieldCount = inputFieldCount;
        final Map<String, Integer> overKeyToJoinSlot =
                new LinkedHashMap<>();

        for (Map.Entry<String, RexOver> e : uniqueOvers.entrySet()) {
            RexOver over = e.getValue();

            // Aggregate(empty group, one agg call) over the original input.
            AggregateCall aggCall = toAggregateCall(over);
            // Each aggregate reads the original input, not the growing join, so operand indexes
            // taken from the OVER still point at the right columns.
            builder.push(input);
            // An aggregate with an empty group key outputs a single row.
            builder.aggregate(builder.groupKey(), ImmutableList.of(aggCall));
            RelNode aggRel = builder.build();

            // JOIN current with aggRel on TRUE (cross-join).
            builder.push(current);
            builder.push(aggRel);
            // The empty-group aggregate yields exactly one row, so joining on TRUE repeats its
            // value on every input row without changing the row count.
            builder.join(
                JoinRelType.INNER,
                rx.makeLiteral(true));
            current = builder.build();

            // The new aggregate column lands right after all columns joined so far: with a
            // 3-column input, the first OVER maps to slot 3, the second to slot 4.
            overKeyToJoinSlot.put(e.getKey(), currentFieldCount);
            currentFieldCount += 1;
        }

        // Rewrite the Project's expressions: every OVER reference becomes a
        // RexInputRef into the joined relation.
        final RelNode joined = current;
        RexShuttle subst = new RexShuttle()
        {
            @Override
            public RexNode visitOver(RexOver over)
            {
                Integer slot = overKeyToJoinSlot.get(over.toString());
                // An OVER not collected earlier is left to the default shuttle, which rebuilds it
                // unchanged apart from its operands.
                if (slot == null) {
                    return super.visitOver(over);
                }
                RexNode ref = rx.makeInputRef(joined, slot);
                // When the aggregate's derived type differs from the window's declared type, a
                // cast keeps the Project's row type unchanged, which LogicalProject.create below
                // is given verbatim.
                if (ref.getType().equals(over.getType())) {
                    return ref;
                }
                return rx.makeAbstractCast(over.getType(), ref);
            }
        };

        List<RexNode> newProjects = new ArrayList<>();
        for (RexNode p : project.getProjects()) {
            newProjects.add(p.accept(subst));
        }

        RelNode result = LogicalProject.create(
                joined,
                Collections.emptyList(),
                newProjects,
                project.getRowType(),
                project.getVariablesSet());

        call.transformTo(result);
    }

    private static AggregateCall toAggregateCall(RexOver over)
    {
        SqlAggFunction agg = over.getAggOperator();
        List<Integer> argList = new ArrayList<>();
        for (RexNode op : over.getOperands()) {
            // The cast cannot fail for OVERs accepted by isTrivialEmptyOverAgg, which requires
            // every operand to be a RexInputRef.
            argList.add(((RexInputRef) op).getIndex());
        }
        // No filter argument (-1), no approximate flag, no ordering; the result type is the
        // window's own type so the replacement reference matches it where possible.
        return AggregateCall.create(
                agg,
                over.isDistinct(),
                false,
                over.ignoreNulls(),
                ImmutableList.copyOf(argList),
                -1,
                RelCollations.EMPTY,
                over.getType(),
                null);
    }

    // ==========================================================================
    //  Config
    // ==========================================================================

    /**
     * RelRule configuration.
     */
    @Value.Immutable
    public interface Config extends RelRule.Config
    {
        /**
         * The predicate runs before onMatch, so onMatch only ever sees Projects whose OVERs all
         * pass isTrivialEmptyOverAgg.
         */
        TalrotixEmptyOverAggRule.Config DEFAULT = ImmutableTalrotixEmptyOverAggRule
            .Config.of()
            .withOperandSupplier(b ->
                b.operand(LogicalProject.class)
                    .predicate(TalrotixEmptyOverAggRule::allOversAreTrivialEmptyOverAgg)
                    .anyInputs())
            .as(TalrotixEmptyOverAggRule.Config.class);

        @Override default TalrotixEmptyOverAggRule toRule()
        {
            return new TalrotixEmptyOverAggRule(this);
        }
    }
}
