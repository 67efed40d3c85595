/*
 * Turns a logical filter with no convention into a TalrotixFilter with the same condition, after
 * asking the planner for its input in the Talrotix convention.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.LogicalFilter;

public class TalrotixFilterRule extends ConverterRule {
	
    public static final ConverterRule INSTANCE =
        Config.INSTANCE 
            .withConversion(LogicalFilter.class, Convention.NONE,
                TalrotixConvention.INSTANCE, "TalrotixFilterRule")
            .withRuleFactory(TalrotixFilterRule::new)
            .toRule(TalrotixFilterRule.class);

    protected TalrotixFilterRule(Config config) {
        super(config);           
    }
    
    @Override public RelNode convert(RelNode rel) {
        LogicalFilter filter = (LogicalFilter) rel;
        // Only the input's convention trait is replaced, so the other traits of the input stay as
        // they were, and the filter condition is reused unchanged.
        return TalrotixFilter.create(
                convert(filter.getInput(),
                        filter.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
                        filter.getCondition());
    }
}
