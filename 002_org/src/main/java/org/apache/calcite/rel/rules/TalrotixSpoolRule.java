/*
 * Converts a logical spool with no convention into a TalrotixSpool in the Talrotix convention,
 * converting its input to that convention first and keeping its read and write types.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.logical.TalrotixSpool;
import org.apache.calcite.rel.logical.LogicalSpool;

public class TalrotixSpoolRule extends ConverterRule {
	
	/**
	 * This is a configuration rather than a rule; callers turn it into a rule with toRule, which
	 * builds instances through the protected constructor.
	 */
	public static final ConverterRule.Config DEFAULT_CONFIG = Config.INSTANCE.withConversion(LogicalSpool.class,
            Convention.NONE, TalrotixConvention.INSTANCE, "TalrotixSpoolRule")
            .withRuleFactory(TalrotixSpoolRule::new);
	
	
	protected TalrotixSpoolRule(Config config) {
		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		Spool spool = (Spool) rel;
		return TalrotixSpool.create(
				convert(spool.getInput(),
						spool.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
				spool.readType, spool.writeType);
	}
}
