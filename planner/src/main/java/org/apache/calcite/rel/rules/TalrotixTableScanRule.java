/*
 * Replaces each logical table scan with a TalrotixTableScan over the same table, keeping the
 * scan's hints.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.tools.RelBuilderFactory;

public class TalrotixTableScanRule extends RelOptRule {

	/**
	 * Shared instance using the logical RelBuilder factory, though onMatch never asks the call for
	 * a builder.
	 */
	public static final RelOptRule INSTANCE = new TalrotixTableScanRule(RelFactories.LOGICAL_BUILDER);

	public TalrotixTableScanRule(RelBuilderFactory relBuilderFactory) {
		// none() restricts matches to scans that have no inputs.
		super(operand(LogicalTableScan.class, none()), relBuilderFactory, null);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		final LogicalTableScan scan = (LogicalTableScan) call.rel(0);
		final RelOptTable table = scan.getTable();
		call.transformTo(TalrotixTableScan.create(scan.getCluster(), table, scan.getHints()));
	}
}
