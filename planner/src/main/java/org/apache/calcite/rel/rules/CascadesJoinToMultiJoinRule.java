package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalJoin;

/**
 * Collects joins into a {@link MultiJoin} for the join ordering of the cascades path, as
 * {@link JoinToMultiJoinRule} does, but only over logical (not yet converted) inputs: the cascades
 * distribution search cannot re-plan a converted subtree, so one stays out of the reordering.
 */
public class CascadesJoinToMultiJoinRule extends JoinToMultiJoinRule {

    public static final CascadesJoinToMultiJoinRule INSTANCE = new CascadesJoinToMultiJoinRule(
            JoinToMultiJoinRule.Config.DEFAULT
                    .withOperandSupplier(b0 -> b0.operand(LogicalJoin.class)
                            .inputs(b1 -> b1.operand(RelNode.class)
                                            .predicate(CascadesJoinToMultiJoinRule::isLogical).anyInputs(),
                                    b2 -> b2.operand(RelNode.class)
                                            .predicate(CascadesJoinToMultiJoinRule::isLogical).anyInputs()))
                    .as(JoinToMultiJoinRule.Config.class));

    protected CascadesJoinToMultiJoinRule(Config config) {
        super(config);
    }

    private static boolean isLogical(RelNode input) {
        return input.getConvention() == null || input.getConvention() == Convention.NONE;
    }
}
