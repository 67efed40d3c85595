package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;

/**
 * Merges a project that only passes join fields through into the aggregate above it, so that the
 * aggregate sits directly on the join and can be pushed past it by
 * {@link TalrotixAggregateJoinTransposeRule}.
 */
public class TalrotixAggregateProjectJoinTransposeRule extends RelOptRule {

    public static final TalrotixAggregateProjectJoinTransposeRule INSTANCE =
            new TalrotixAggregateProjectJoinTransposeRule();

    private TalrotixAggregateProjectJoinTransposeRule() {
        super(operand(LogicalAggregate.class, operand(LogicalProject.class, operand(LogicalJoin.class, any()))),
                RelFactories.LOGICAL_BUILDER, "TalrotixAggregateProjectJoinTransposeRule");
    }

    @Override public void onMatch(RelOptRuleCall call) {
        // apply returns null when the project computes expressions the aggregate cannot absorb
        RelNode merged = AggregateProjectMergeRule.apply(call, call.rel(0), call.rel(1));
        if (merged != null) {
            call.transformTo(merged);
        }
    }
}
