package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.LogicalExchange;

/**
 * Shuttles from logical convention into the Talrotix physical convention.
 */
public class TalrotixExchangeRule extends ConverterRule {
    public static final ConverterRule INSTANCE =
            Config.INSTANCE
                    .withConversion(
                            LogicalExchange.class,
                            Convention.NONE,
                            TalrotixConvention.INSTANCE,
                            "TalrotixExchangeRule")
                    .withRuleFactory(TalrotixExchangeRule::new)
                    .toRule(TalrotixExchangeRule.class);

    protected TalrotixExchangeRule(Config config) {
        super(config);
    }

    @Override
    public RelNode convert(RelNode rel) {
        LogicalExchange exchange = (LogicalExchange) rel;
        // When the trait cascade is on, a broadcast or an ascending hash distribution is
        // carried as a typed sharding trait; other distributions keep the plain convention.
        org.apache.calcite.plan.RelTraitSet traits = rel.getTraitSet().replace(TalrotixConvention.INSTANCE);
        // With the cascade off, the exchange carries only the Talrotix convention.
        if (org.apache.calcite.rel.physical.TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
            RelDistribution dist = exchange.getDistribution();
            if (dist.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
                traits = traits.replace(org.apache.calcite.rel.physical.ShardingTrait.BROADCAST);
            } else if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED
                    && !dist.getKeys().isEmpty() && isAscending(dist.getKeys())) {
                traits = traits.replace(org.apache.calcite.rel.physical.ShardingTrait.hash(dist.getKeys()));
            }
        }
        // The exchange always keeps the original distribution and keys, whatever trait was chosen.
        // Its input is converted to the Talrotix convention with its other traits kept.
        return new TalrotixExchange(rel.getCluster(), traits,
                convert(exchange.getInput(),
                        exchange.getInput()
                                .getTraitSet()
                                .replace(TalrotixConvention.INSTANCE)),
                exchange.getDistribution(),
                exchange.getDistribution().getKeys()
        );
    }

    /** True when the hash keys are in ascending column-index order, the representable typed-hash form. */
    private static boolean isAscending(java.util.List<Integer> keys) {
        // Strictly ascending: [0, 2, 5] passes, while [2, 0] and [1, 1] fail.
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i) <= keys.get(i - 1)) {
                return false;
            }
        }
        return true;
    }
}
