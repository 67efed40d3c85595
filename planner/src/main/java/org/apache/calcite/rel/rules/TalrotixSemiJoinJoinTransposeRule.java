package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Narrows the parent rule's matching with an extra check on which child-join input the semi-join
 * condition reads.
 */
public class TalrotixSemiJoinJoinTransposeRule extends SemiJoinJoinTransposeRule {

    public static final TalrotixSemiJoinJoinTransposeRule INSTANCE = new TalrotixSemiJoinJoinTransposeRule(SemiJoinJoinTransposeRule.Config.DEFAULT);

    protected TalrotixSemiJoinJoinTransposeRule(Config config) {
        super(config);
    }

    @Override public boolean matches(RelOptRuleCall call) {
        final Join semiJoin = call.rel(0);
        final Join join = call.rel(1);

        // 1. We don't push a semi-join into the RHS of any join, since
        //    there's currently no way to keep the semi-join on the RHS.
        if (!join.getJoinType().projectsRight()) {
            return false;
        }

        // 2. We only push the semi-join down if its condition does not
        //    reference columns from both inputs of the child join.

        // Determine the number of fields of X and of the semi-join's LHS.
        final int nFieldsX = join.getLeft().getRowType().getFieldCount();

        // The semi-join's left input is the child join, so field indexes below nFieldsX come from
        // X, those from nFieldsX up to nFieldsLeft come from Y, and the rest come from the
        // semi-join's right input. For example, with X = 3, Y = 4: 0..2 is X, 3..6 is Y, and 7
        // onward is the right input.
        final int nFieldsLeft = semiJoin.getLeft().getRowType().getFieldCount();

        // Determine which columns are referenced in the semi-join condition.
        final ImmutableBitSet refs =
                RelOptUtil.InputFinder.bits(semiJoin.getCondition());

        // set flag when bitset has value from first table
        // set flag when bitset has value from second table (or third)
        boolean refsX = false;
        boolean refsY = false;
        for (int bit : refs) {
            if (bit >= nFieldsLeft) {
                // this is column from scalar subquery and it is on right input of semi join
                continue;
            }
            if (bit < nFieldsX) {
                // LHS references columns from X (first table)
                refsX = true;
            } else {
                refsY = true;
            }
        }
        // we cannot push down if the LHS columns reference both X and Y
        return refsX && refsY ? false : true;
    }
}
