/*
 * Converts a LogicalRepeatUnion from the NONE convention to a TalrotixRepeatUnion in the Talrotix
 * convention. The result keeps the union's all flag, iteration limit and transient table, and asks
 * for its seed and iterative inputs in the Talrotix convention too.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.RepeatUnion;
import org.apache.calcite.rel.logical.LogicalRepeatUnion;
import org.apache.calcite.rel.logical.TalrotixRepeatUnion;

/**
 * Converts a {@link LogicalRepeatUnion} (a recursive query) into a {@link TalrotixRepeatUnion},
 * with its seed and iterative inputs in the Talrotix convention.
 */
public class TalrotixRepeatUnionRule extends ConverterRule {

    /**
     * The rule factory is the constructor, so toRule on this config yields a
     * TalrotixRepeatUnionRule.
     */
    public static final Config DEFAULT_CONFIG = Config.INSTANCE
            .withConversion(LogicalRepeatUnion.class, Convention.NONE, TalrotixConvention.INSTANCE,
                    "TalrotixRepeatUnionRule")
            .withRuleFactory(TalrotixRepeatUnionRule::new);

    protected TalrotixRepeatUnionRule(Config config) {
        super(config);
    }

    @Override public RelNode convert(RelNode rel) {
        final RepeatUnion union = (RepeatUnion) rel;
        final RelNode seed = union.getSeedRel();
        final RelNode iterative = union.getIterativeRel();
        // convert(input, traits) asks the planner for the seed and iterative parts in the target
        // traits rather than converting them here, so their own rules plan them.
        return new TalrotixRepeatUnion(rel.getCluster(), rel.getTraitSet().replace(TalrotixConvention.INSTANCE),
                convert(seed, seed.getTraitSet().replace(TalrotixConvention.INSTANCE)),
                convert(iterative, iterative.getTraitSet().replace(TalrotixConvention.INSTANCE)),
                union.all, union.iterationLimit, union.getTransientTable());
    }
}
