package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilderFactory;

public class TalrotixFilterSetOpTransposeRule extends FilterSetOpTransposeRule {

	public static final TalrotixFilterSetOpTransposeRule INSTANCE =
			new TalrotixFilterSetOpTransposeRule(RelFactories.LOGICAL_BUILDER);

	public TalrotixFilterSetOpTransposeRule(RelBuilderFactory relBuilderFactory) {
		super(relBuilderFactory);
	}

	// implement RelOptRule
	@Override public boolean matches(RelOptRuleCall call) {
		final Filter filterRel = call.rel(0);
		final RexNode condition = filterRel.getCondition();
		if (!RexUtil.isDeterministic(condition)) {
	        // Do not allow non deterministic filter pushdown.  Copying the filter onto
	        // each input can change the semantics of the query.
			return false;
		}        
		return super.matches(call);
	}
}
