package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexUtil;

/**
 * Pushes a filter past an aggregate, as {@link FilterAggregateTransposeRule} does, except a
 * non-deterministic condition, which must be evaluated once per aggregated row.
 */
public class TalrotixFilterAggregateTransposeRule extends FilterAggregateTransposeRule {

	public static final TalrotixFilterAggregateTransposeRule INSTANCE =
			new TalrotixFilterAggregateTransposeRule();

	private TalrotixFilterAggregateTransposeRule() {
		super(Filter.class, RelFactories.LOGICAL_BUILDER, Aggregate.class);
	}

	@Override public boolean matches(RelOptRuleCall call) {
		final Filter filterRel = call.rel(0);
		return RexUtil.isDeterministic(filterRel.getCondition()) && super.matches(call);
	}
}
