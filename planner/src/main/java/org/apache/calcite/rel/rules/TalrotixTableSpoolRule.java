/*
 * Converts a logical table spool with no convention into a TalrotixTableSpool in the Talrotix
 * convention, converting its input first and keeping the read type, write type and spooled table.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.TableSpool;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.LogicalTableSpool;

public class TalrotixTableSpoolRule extends ConverterRule {
	
	/**
	 * This is a configuration rather than a rule; toRule builds the rule through the protected
	 * constructor referenced here.
	 */
	public static final ConverterRule.Config DEFAULT_CONFIG = Config.INSTANCE.withConversion(
			LogicalTableSpool.class,
            Convention.NONE, TalrotixConvention.INSTANCE, "TalrotixTableSpoolRule")
            .withRuleFactory(TalrotixTableSpoolRule::new);
	
	
	protected TalrotixTableSpoolRule(Config config) {
		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		TableSpool spool = (TableSpool) rel;
		return TalrotixTableSpool.create(
				convert(spool.getInput(),
						spool.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
				spool.readType, spool.writeType, spool.getTable());
	}
}
