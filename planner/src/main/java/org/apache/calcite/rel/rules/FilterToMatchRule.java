package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalGraphMatch;
import org.apache.calcite.rel.match.MatchFilter;

/**
 * Moves a filter on the paths of a graph match into the path pattern, as a MatchFilter on top of
 * the pattern, so that it can be pushed to the vertices and edges it tests.
 */
public class FilterToMatchRule extends RelOptRule {

    public static final FilterToMatchRule INSTANCE = new FilterToMatchRule();

    private FilterToMatchRule() {
        super(operand(LogicalFilter.class, operand(LogicalGraphMatch.class, any())),
                RelFactories.LOGICAL_BUILDER, "FilterToMatchRule");
    }

    @Override public void onMatch(RelOptRuleCall call) {
        LogicalFilter filter = call.rel(0);
        LogicalGraphMatch match = call.rel(1);
        call.transformTo(match.copy(MatchFilter.create(match.getPathPattern(), filter.getCondition())));
    }
}
