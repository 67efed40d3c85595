/*
 * Converts a logical sort with no convention into a TalrotixSort in the Talrotix convention,
 * asking the planner for its input in that convention.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.LogicalSort;

public class TalrotixSortRule extends ConverterRule {
	
	/**
	 * Built once from the config; the factory reference lets toRule call the protected
	 * constructor.
	 */
	public static final ConverterRule INSTANCE = Config.INSTANCE.withConversion(LogicalSort.class,
	    Convention.NONE, TalrotixConvention.INSTANCE, "TalrotixSortRule")
	        .withRuleFactory(TalrotixSortRule::new)
	        .toRule(TalrotixSortRule.class);
	
	protected TalrotixSortRule(Config config) {
		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		Sort sort = (Sort) rel;
		// Only the convention trait is swapped, so the sort's collation trait stays in the new
		// trait set.
		RelTraitSet traitSet = sort.getTraitSet().replace(TalrotixConvention.INSTANCE);
		RelNode input = sort.getInput();

		// Collation, offset and fetch are copied as they are, so ordering and limits keep their
		// meaning.
		return new TalrotixSort(rel.getCluster(), traitSet,
				convert(input, input.getTraitSet().replace(TalrotixConvention.INSTANCE)),
				sort.getCollation(), sort.offset, sort.fetch);
	}
}
