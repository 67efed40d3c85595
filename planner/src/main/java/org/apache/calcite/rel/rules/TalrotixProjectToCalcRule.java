/*
 * Builds a RexProgram from the project's expressions over its input row type, with no condition,
 * and wraps it in a TalrotixCalc on the same input. The project's distribution context is handed
 * to the calc before the calc replaces the project.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Turns a {@link TalrotixProject} into a {@link TalrotixCalc} with the same projections, keeping
 * its distribution context (derived first when distributed operations are on).
 */
public class TalrotixProjectToCalcRule extends RelOptRule {

	public static final TalrotixProjectToCalcRule INSTANCE =
		new TalrotixProjectToCalcRule(RelFactories.LOGICAL_BUILDER);

	public TalrotixProjectToCalcRule(RelBuilderFactory relBuilderFactory) {
		// With a null description, RelOptRule makes one from the class name.
		super(operand(TalrotixProject.class, any()), relBuilderFactory, null);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		final TalrotixProject project = call.rel(0);
		final RelNode input = project.getInput();
		// The null argument is the condition, so the calc drops no rows; the project's row type
		// gives the output fields.
		final RexProgram program = RexProgram.create(input.getRowType(), project.getProjects(), null,
				project.getRowType(), project.getCluster().getRexBuilder());
		final TalrotixCalc calc = TalrotixCalc.create(input, program);

		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) project.getCluster().getPlanner().getContext();
		// The planner's context is cast to TalrotixPlannerContext. The context is derived only
		// when distributed operations are on and it is not derived yet.
		if (plannerContext.getPlannerSettings().isDistributedOpsEnabled() && !project.relDistCtxt.isDerived()) {
			TalrotixJoinUtils.getDerivedDistributionContextType(project, false);
		}
		// The calc gets the same context object as the project, not a copy.
		calc.relDistCtxt = project.relDistCtxt;

		call.transformTo(calc);
	}
}
