/*
 * Fires on a MatchFilter whose input is another MatchFilter and replaces the pair with a copy of
 * the lower filter, still over the lower filter's input, whose condition combines both.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rex.RexUtil;

/** Merges a MatchFilter on a MatchFilter into one filter with the AND of both conditions. */
public class MatchFilterMergeRule extends RelOptRule {

    public static final MatchFilterMergeRule INSTANCE = new MatchFilterMergeRule();

    private MatchFilterMergeRule() {
        super(operand(MatchFilter.class, operand(MatchFilter.class, any())),
                RelFactories.LOGICAL_BUILDER, "MatchFilterMergeRule");
    }

    @Override public void onMatch(RelOptRuleCall call) {
        MatchFilter top = call.rel(0);
        MatchFilter bottom = call.rel(1);
        // The bottom condition comes first in the AND, and composeConjunction flattens nested
        // ANDs, so a chain of three filters folds into one flat AND over two firings.
        call.transformTo(bottom.copy(bottom.getTraitSet(), bottom.getInput(),
                RexUtil.composeConjunction(top.getCluster().getRexBuilder(),
                        ImmutableList.of(bottom.getCondition(), top.getCondition()))));
    }
}
