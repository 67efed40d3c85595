package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.logical.TalrotixSpool;
import org.apache.calcite.rel.logical.LogicalRuntimeFilterSource;
import org.apache.calcite.rel.logical.LogicalSpool;

/**
 * Rule to convert a {@link org.apache.calcite.rel.logical.LogicalSpool}
 * (other than a {@link LogicalRuntimeFilterSource})
 * to a {@link org.apache.calcite.rel.logical.TalrotixSpool}.
 */
public class TalrotixSpoolRule extends ConverterRule {

    /**
     * The predicate excludes LogicalRuntimeFilterSource, a LogicalSpool subclass, so this rule
     * never converts runtime filter sources.
     */
    public static final ConverterRule.Config DEFAULT_CONFIG =
        Config.INSTANCE.withConversion(
                LogicalSpool.class,
                spool -> !(spool instanceof LogicalRuntimeFilterSource),
                Convention.NONE,
                TalrotixConvention.INSTANCE,
                "TalrotixSpoolRule")
            .withRuleFactory(TalrotixSpoolRule::new);

    protected TalrotixSpoolRule(ConverterRule.Config config) {
        super(config);
    }

    @Override
    public RelNode convert(RelNode rel) {
        final Spool spool = (Spool) rel;
        // The input is asked for in Talrotix convention with its other traits unchanged, and the
        // read and write types are carried over as they are.
        return TalrotixSpool.create(
            convert(spool.getInput(),
                spool.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)),
            spool.readType,
            spool.writeType);
    }
}
