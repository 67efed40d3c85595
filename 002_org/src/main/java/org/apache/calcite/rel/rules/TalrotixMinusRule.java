/*
 * Registers a converter rule that turns a LogicalMinus with no convention into the planner's own
 * Minus node. convert swaps the convention trait, converts every input to the same convention with
 * convertList, and keeps the all flag, so EXCEPT ALL and plain EXCEPT stay distinct.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixMinus;
import org.apache.calcite.rel.logical.LogicalMinus;

/** Rule converting {@link LogicalMinus} to {@link TalrotixMinus}. */
public class TalrotixMinusRule extends ConverterRule {
   /**
    * INSTANCE is built from the default converter Config, and the name string given here becomes
    * the rule's description.
    */
   public static final ConverterRule INSTANCE =
        Config.INSTANCE
            .withConversion(LogicalMinus.class, Convention.NONE,
                TalrotixConvention.INSTANCE, "TalrotixMinusRule")
            .withRuleFactory(TalrotixMinusRule::new)
            .toRule(TalrotixMinusRule.class);

    /** Called from the Config. */
    protected TalrotixMinusRule(Config config) {
        super(config);
    }

    @Override public RelNode convert(RelNode rel) {
        final LogicalMinus minus = (LogicalMinus) rel;
        final TalrotixConvention out = TalrotixConvention.INSTANCE;
        final RelTraitSet traitSet = minus.getTraitSet().replace(out);
        return new TalrotixMinus(rel.getCluster(), traitSet,
            convertList(minus.getInputs(), out), minus.all);
    }
}
