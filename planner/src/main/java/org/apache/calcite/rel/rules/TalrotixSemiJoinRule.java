package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rex.RexOver;

/**
 * Wrappers around Calcite's {@code SemiJoinRule} variants
 * ({@code ProjectToSemiJoinRule}, {@code JoinToSemiJoinRule},
 * {@code JoinOnUniqueToSemiJoinRule}) that decline the semi-join rewrite
 * when the right side of the join contains a join with non-equi
 * conditions.
 *
 * <p>The right side is searched through equi-joins, filters, projects
 * without windowed aggregates, sorts without fetch/offset and
 * {@code UNION ALL}. Any other operator stops the search for that branch.
 */
public final class TalrotixSemiJoinRule
{
    private TalrotixSemiJoinRule()
    {
    }

    /**
     * True if a join with non-equi conditions is reachable from
     * {@code root} through the operators listed in the class comment.
     * Returns false for a null root.
     */
    public static boolean containsNonEquiJoin(RelNode root)
    {
        if (root == null) {
            return false;
        }
        return walk(root);
    }

    private static boolean walk(RelNode n)
    {
        n = unwrap(n);
        if (n instanceof Join) {
            Join j = (Join) n;
            JoinInfo info = j.analyzeCondition();
            if (!info.nonEquiConditions.isEmpty()) {
                return true;
            }
            for (RelNode child : j.getInputs()) {
                if (walk(child)) {
                    return true;
                }
            }
            return false;
        }
        if (n instanceof Filter) {
            return walk(((Filter) n).getInput());
        }
        if (n instanceof Project) {
            Project p = (Project) n;
            if (RexOver.containsOver(p.getProjects(), null)) {
                // Windowed projection: the search stops here.
                return false;
            }
            return walk(p.getInput());
        }
        if (n instanceof Sort) {
            Sort s = (Sort) n;
            // Only sorts without fetch/offset are searched through.
            if (s.fetch == null && s.offset == null) {
                return walk(s.getInput());
            }
            return false;
        }
        if (n instanceof Union && ((Union) n).all) {
            // UNION ALL: search every input.
            for (RelNode child : n.getInputs()) {
                if (walk(child)) {
                    return true;
                }
            }
            return false;
        }
        if (n instanceof TableScan || n instanceof Values) {
            return false;
        }
        // Any other operator ends the search without a match.
        return false;
    }

    /**
     * Walk through {@code HepRelVertex} / {@code RelSubset} wrappers so
     * the {@code instanceof} tests above see the real node.
     */
    private static RelNode unwrap(RelNode rel)
    {
        for (;;) {
            if (rel instanceof HepRelVertex) {
                rel = ((HepRelVertex) rel).getCurrentRel();
                continue;
            }
            if (rel instanceof RelSubset) {
                RelSubset sub = (RelSubset) rel;
                RelNode inner = sub.getBest();
                if (inner == null) {
                    inner = sub.getOriginal();
                }
                if (inner == null || inner == rel) {
                    return rel;
                }
                rel = inner;
                continue;
            }
            return rel;
        }
    }

    /**
     * Wrapper that runs {@link SemiJoinRule.ProjectToSemiJoinRule}'s
     * logic only when the aggregate's input has no non-equi join.
     */
    public static final class TalrotixProjectToSemiJoinRule
            extends SemiJoinRule.ProjectToSemiJoinRule
    {
        public static final TalrotixProjectToSemiJoinRule INSTANCE =
                new TalrotixProjectToSemiJoinRule(
                        SemiJoinRule.ProjectToSemiJoinRule.ProjectToSemiJoinRuleConfig.DEFAULT);

        private TalrotixProjectToSemiJoinRule(
                SemiJoinRule.ProjectToSemiJoinRule.ProjectToSemiJoinRuleConfig config)
        {
            super(config);
        }

        @Override
        public boolean matches(RelOptRuleCall call)
        {
            if (!super.matches(call)) {
                return false;
            }
            // The right-side aggregate is operand 3.
            Aggregate aggregate = call.rel(3);
            return !TalrotixSemiJoinRule.containsNonEquiJoin(aggregate.getInput());
        }
    }

    /**
     * Wrapper around {@link SemiJoinRule.JoinToSemiJoinRule}'s logic
     * that only fires when the aggregate's input has no non-equi join.
     */
    public static final class TalrotixJoinToSemiJoinRule
            extends SemiJoinRule.JoinToSemiJoinRule
    {
        public static final TalrotixJoinToSemiJoinRule INSTANCE =
                new TalrotixJoinToSemiJoinRule(
                        SemiJoinRule.JoinToSemiJoinRule.JoinToSemiJoinRuleConfig.DEFAULT);

        private TalrotixJoinToSemiJoinRule(
                SemiJoinRule.JoinToSemiJoinRule.JoinToSemiJoinRuleConfig config)
        {
            super(config);
        }

        @Override
        public boolean matches(RelOptRuleCall call)
        {
            if (!super.matches(call)) {
                return false;
            }
            // The right-side aggregate is operand 2.
            Aggregate aggregate = call.rel(2);
            return !TalrotixSemiJoinRule.containsNonEquiJoin(aggregate.getInput());
        }
    }

    /**
     * Wrapper around {@link SemiJoinRule.JoinOnUniqueToSemiJoinRule}'s
     * logic that only fires when the right input has no non-equi join.
     */
    public static final class TalrotixJoinOnUniqueToSemiJoinRule
            extends SemiJoinRule.JoinOnUniqueToSemiJoinRule
    {
        public static final TalrotixJoinOnUniqueToSemiJoinRule INSTANCE =
                new TalrotixJoinOnUniqueToSemiJoinRule(
                        SemiJoinRule.JoinOnUniqueToSemiJoinRule.JoinOnUniqueToSemiJoinRuleConfig.DEFAULT);

        private TalrotixJoinOnUniqueToSemiJoinRule(
                SemiJoinRule.JoinOnUniqueToSemiJoinRule.JoinOnUniqueToSemiJoinRuleConfig config)
        {
            super(config);
        }

        @Override
        public boolean matches(RelOptRuleCall call)
        {
            if (!super.matches(call)) {
                return false;
            }
            // The right input is operand 3.
            RelNode right = call.rel(3);
            return !TalrotixSemiJoinRule.containsNonEquiJoin(right);
        }
    }
}
