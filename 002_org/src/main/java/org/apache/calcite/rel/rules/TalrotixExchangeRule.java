/*
 * Converts a logical exchange with no calling convention into a TalrotixExchange in the Talrotix
 * convention. Its input is requested in that same convention, and the distribution and its key
 * list are carried over unchanged.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.LogicalExchange;

public class TalrotixExchangeRule extends ConverterRule {

    public static final ConverterRule INSTANCE =
        Config.INSTANCE 
            .withConversion(LogicalExchange.class, Convention.NONE,
                    TalrotixConvention.INSTANCE, "TalrotixExchangeRule")
            .withRuleFactory(TalrotixExchangeRule::new)
            .toRule(TalrotixExchangeRule.class);


    protected TalrotixExchangeRule(Config config) {
        super(config);           
    }
    
    @Override public RelNode convert(RelNode rel) {
        LogicalExchange exchange = (LogicalExchange) rel;
        
        // The input goes through convert() instead of being used directly, so the planner must
        // supply a Talrotix-convention input before this node can be implemented.
        return new TalrotixExchange(rel.getCluster(),
                rel.getTraitSet().replace(TalrotixConvention.INSTANCE),                                    
                convert(exchange.getInput(),
                        exchange.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
                exchange.getDistribution(),
                exchange.getDistribution().getKeys());
 	}
}
