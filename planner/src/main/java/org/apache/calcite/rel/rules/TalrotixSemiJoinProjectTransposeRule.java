/*
 * Narrows the inherited semi-join/project transpose. The rule fires only when
 * TalrotixJoinUtils.containsKiRecordId finds nothing in the project's expressions and the
 * project's input is a join whose type projects right-side columns.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public class TalrotixSemiJoinProjectTransposeRule extends SemiJoinProjectTransposeRule {

    protected TalrotixSemiJoinProjectTransposeRule(Config config) {
        super(config);
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
        final Project project = call.rel(1);
        if (TalrotixJoinUtils.containsKiRecordId(project.getProjects()))
            return false;
        RelNode input = project.getInput();
        // Under the HEP planner, inputs are wrapped in HepRelVertex, so they are unwrapped to the
        // real node before the join test.
        while (input instanceof HepRelVertex) {
            input = ((HepRelVertex) input).getCurrentRel();
        }
        return input instanceof Join && (((Join) input).getJoinType().projectsRight());
    }

    public static final TalrotixSemiJoinProjectTransposeRule INSTANCE = new TalrotixSemiJoinProjectTransposeRule(SemiJoinProjectTransposeRule.Config.DEFAULT);
}
