package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixRuntimeFilterSource;
import org.apache.calcite.rel.logical.LogicalRuntimeFilterSource;

/**
 * Converts a LogicalRuntimeFilterSource in the NONE convention into the Talrotix convention.
 */
public class TalrotixRuntimeFilterSourceRule extends ConverterRule{

    public static final Config DEFAULT_CONFIG = Config.INSTANCE
            .withConversion(LogicalRuntimeFilterSource.class, Convention.NONE,
                    TalrotixConvention.INSTANCE, "TalrotixRuntimeFilterSourceRule")
            .withRuleFactory(TalrotixRuntimeFilterSourceRule::new);


    protected TalrotixRuntimeFilterSourceRule(Config config) {
        super(config);
    }

    @Override
    public RelNode convert(RelNode rel) {
        final LogicalRuntimeFilterSource source = (LogicalRuntimeFilterSource) rel;
        // The input is first converted to the Talrotix convention. The tag and key are carried
        // over unchanged.
        return TalrotixRuntimeFilterSource.create(convert(source.getInput(), source.getInput().getTraitSet().replace(TalrotixConvention.INSTANCE)), source.tag, source.key);
    }

}
