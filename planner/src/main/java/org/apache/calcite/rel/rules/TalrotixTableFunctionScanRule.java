/*
 * Converts a logical table function scan into a TalrotixTableFunctionScan in the Talrotix
 * convention, converting every input and copying the call, element type, row type and column
 * mappings unchanged.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalTableFunctionScan;

public class TalrotixTableFunctionScanRule extends ConverterRule {
	
    public static final ConverterRule INSTANCE = Config.INSTANCE.withConversion(
	        LogicalTableFunctionScan.class, Convention.NONE, TalrotixConvention.INSTANCE,
	            "TalrotixTableFunctionScanRule")
	        .withRuleFactory(TalrotixTableFunctionScanRule::new)
	        .toRule(TalrotixTableFunctionScanRule.class);
   
    protected TalrotixTableFunctionScanRule(Config config) {
 		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		// Only the convention is replaced, so the scan's other traits are kept.
		final RelTraitSet traitSet = rel.getTraitSet().replace(TalrotixConvention.INSTANCE);
		final LogicalTableFunctionScan scan = (LogicalTableFunctionScan) rel;
		// Each input is converted to the trait at position 0 of the new set, not to its own trait
		// set with the convention swapped.
		return new TalrotixTableFunctionScan(rel.getCluster(), traitSet,
				convertList(scan.getInputs(), traitSet.getTrait(0)),
				scan.getElementType(), scan.getRowType(), scan.getCall(), scan.getColumnMappings());
	}
}
