/*
 * Rewrites each TalrotixFilter into a TalrotixCalc whose program passes every input column through
 * and applies the filter condition. It then hands the filter's distribution context to the new
 * calc, so later distribution-aware rules see the same placement information.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexProgramBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

public class TalrotixFilterToCalcRule extends RelOptRule {

	public static final TalrotixFilterToCalcRule INSTANCE =
		new TalrotixFilterToCalcRule(RelFactories.LOGICAL_BUILDER);


	public TalrotixFilterToCalcRule(RelBuilderFactory relBuilderFactory) {
		super(operand(TalrotixFilter.class, any()), relBuilderFactory, null);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		final Filter filter = (Filter) call.rel(0);
		final RelNode rel = filter.getInput();

		final RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
		final RelDataType inputRowType = rel.getRowType();
		final RexProgramBuilder programBuilder =
			new RexProgramBuilder(inputRowType, rexBuilder);

		// this will unify all input references
		programBuilder.addIdentity();
		// Because the identity projection is added first, the calc's output row type matches its
		// input's, and the filter can be replaced without shifting column positions.
		programBuilder.addCondition(filter.getCondition());
		final RexProgram program = programBuilder.getProgram();

		final TalrotixCalc calc = TalrotixCalc.create(rel, program);
		
		 TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) filter.getCluster().getPlanner().getContext();

		// When distributed operations are enabled and the filter's context is not yet derived, the
		// helper runs on the filter before the context is handed to the calc. Its return value is
		// not used.
		if (plannerContext.getPlannerSettings().isDistributedOpsEnabled() && !((TalrotixFilter) filter).relDistCtxt.isDerived()) {
			// we don't have a distribution context so the only one we could fake
			// is just using the fields.
        	TalrotixJoinUtils.getDerivedDistributionContextType(filter, false);
        } 
		
		// The calc receives the filter's own context object rather than a new one, so both nodes
		// refer to the same distribution context.
		calc.relDistCtxt = ((TalrotixFilter) filter).relDistCtxt;
		
		call.transformTo(calc);
	}
}
