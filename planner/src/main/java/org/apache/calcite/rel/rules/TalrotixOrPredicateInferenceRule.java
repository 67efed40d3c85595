package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule that, for each top-level {@code OR} in a join condition, derives the single-column
 * predicates implied by every branch and appends them to the condition. The original
 * {@code OR} is kept.
 *
 * <h3>Example</h3>
 * <pre>ON ((t1.a = 1 AND t2.b = 2) OR (t1.a = 3 AND t2.c = 4))</pre>
 * becomes
 * <pre>ON ((t1.a = 1 AND t2.b = 2)
 *      OR (t1.a = 3 AND t2.c = 4))
 *  AND (t1.a = 1 OR t1.a = 3)</pre>
 *
 * <h3>Skips</h3>
 * <ul>
 *   <li>Only fires for INNER and SEMI joins.</li>
 *   <li>Only considers top-level {@code OR} conjuncts in the join condition.</li>
 *   <li>Only uses deterministic conjuncts that reference exactly one column.</li>
 *   <li>Does not emit predicates already present in the condition.</li>
 * </ul>
 */
public class TalrotixOrPredicateInferenceRule extends RelOptRule {

    protected static final Logger LOG = LoggerFactory.getLogger(TalrotixOrPredicateInferenceRule.class);

    public static final TalrotixOrPredicateInferenceRule INSTANCE =
            new TalrotixOrPredicateInferenceRule(RelFactories.LOGICAL_BUILDER);

    private TalrotixOrPredicateInferenceRule(RelBuilderFactory relBuilderFactory) {
        super(operand(Join.class, any()), relBuilderFactory,
                "TalrotixOrPredicateInferenceRule");
    }

    @Override
    public boolean matches(final RelOptRuleCall call) {
        final Join join = call.rel(0);
        final JoinRelType type = join.getJoinType();
        // The javadoc restricts the rule to these two join types.
        return type == JoinRelType.INNER || type == JoinRelType.SEMI;
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        final Join join = call.rel(0);
        final RexBuilder rexBuilder = join.getCluster().getRexBuilder();

        final RexNode newCondition = deriveImpliedPredicates(rexBuilder, join.getCondition());

        // Null means nothing new was derived. Skipping the transform avoids registering a join
        // with an equal condition.
        if (newCondition == null) {
            return;
        }

        // Traits, inputs and join type are kept, and only the condition changes.
        final RelNode newJoin = join.copy(join.getTraitSet(),
                newCondition, join.getLeft(), join.getRight(),
                join.getJoinType(), join.isSemiJoinDone());
        call.transformTo(newJoin);
    }

    /**
     * Walks the join condition; for each top-level {@code OR}, derives the single-column
     * predicates common to all branches and ANDs them onto the condition. Returns {@code null}
     * when nothing new was derived (callers should skip the transform).
     */
    public static RexNode deriveImpliedPredicates(
            final RexBuilder rexBuilder,
            final RexNode condition) {
        // Duplicates are detected by toString. Predicates that are equal but print differently are
        // not recognised. Derived predicates are added to this set too, so two ORs implying the
        // same predicate emit it once.
        final Set<String> existing = new HashSet<>();
        for (RexNode c : RelOptUtil.conjunctions(condition)) {
            existing.add(c.toString());
        }

        List<RexNode> derived = new ArrayList<>();
        for (final RexNode topConjunct : RelOptUtil.conjunctions(condition)) {
            if (topConjunct.getKind() != SqlKind.OR) {
                continue;
            }
            final List<RexNode> branches = RelOptUtil.disjunctions(topConjunct);
            // An OR that flattens to fewer than two branches implies nothing beyond itself.
            if (branches.size() < 2) {
                continue;
            }

            // For each branch, bucket its single-column conjuncts by column index.
            // A branch without any such conjunct is "unconstrained" and stops the inference
            // for this OR.
            final List<Map<Integer, List<RexNode>>> branchBuckets =
                    new ArrayList<>(branches.size());
            boolean unconstrainedBranch = false;
            for (final RexNode branch : branches) {
                final Map<Integer, List<RexNode>> buckets = new HashMap<>();
                for (final RexNode conj : RelOptUtil.conjunctions(branch)) {
                    final ImmutableBitSet cols =
                            RelOptUtil.InputFinder.bits(conj);
                    // Column indices span the join's combined row, left fields first. A two-column
                    // conjunct such as t1.a = t2.b is ignored here.
                    if (cols.cardinality() != 1) {
                        continue;
                    }
                    // Only consider deterministic predicates.
                    if (!RexUtil.isDeterministic(conj)) {
                        continue;
                    }
                    final int col = cols.nextSetBit(0);
                    buckets.computeIfAbsent(col, k -> new ArrayList<>()).add(conj);
                }
                // Such a branch leaves every column unconstrained, so no single-column predicate
                // can hold across all branches.
                if (buckets.isEmpty()) {
                    unconstrainedBranch = true;
                    break;
                }
                branchBuckets.add(buckets);
            }
            if (unconstrainedBranch) {
                continue;
            }

            // Intersect column indices across all branches.
            Set<Integer> derivableCols = new HashSet<>(branchBuckets.get(0).keySet());
            for (int i = 1; i < branchBuckets.size(); i++) {
                derivableCols.retainAll(branchBuckets.get(i).keySet());
            }
            // No column is constrained in every branch, so this OR contributes nothing.
            if (derivableCols.isEmpty()) {
                continue;
            }

            // For each derivable column, build a disjunction of the per-branch conjunctions.
            for (final int col : derivableCols) {
                final List<RexNode> perBranch = new ArrayList<>(branchBuckets.size());
                for (final Map<Integer, List<RexNode>> buckets : branchBuckets) {
                    // Each branch's conjuncts on this column are ANDed, then ORed across branches.
                    // In the class example, t1.a gives (t1.a = 1 OR t1.a = 3), while t2.b and t2.c
                    // occur in only one branch each and are dropped.
                    perBranch.add(RexUtil.composeConjunction(rexBuilder, buckets.get(col)));
                }
                final RexNode implied = RexUtil.composeDisjunction(rexBuilder, perBranch);
                // add returns false when the predicate's text is already present, so it is not
                // emitted twice.
                if (existing.add(implied.toString())) {
                    derived.add(implied);
                }
            }
        }

        if (derived.isEmpty()) {
            return null;
        }
        List<RexNode> all = new ArrayList<>(derived.size() + 1);
        // The original condition comes first, and the derived predicates are ANDed after it.
        all.add(condition);
        all.addAll(derived);
        final RexNode newCondition = RexUtil.composeConjunction(rexBuilder, all);
        // Compares the printed form to catch the case where composing produced no visible change.
        if (newCondition.toString().equals(condition.toString())) {
            return null; // no structural change
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Derived {} implied predicate(s) from join disjunction(s): {}",
                    derived.size(), derived);
        }
        return newCondition;
    }

}
