/*
 * Converts a LogicalRemoteQuerySpool with no convention into a TalrotixRemoteQuerySpool in the
 * Talrotix convention. The input is converted first, and the read type, write type, remote query
 * and data source name are copied unchanged.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixRemoteQuerySpool;
import org.apache.calcite.rel.logical.LogicalRemoteQuerySpool;

/**
 * Only a configuration is exposed here, so a rule instance comes from calling toRule on
 * DEFAULT_CONFIG.
 */
public class TalrotixRemoteQuerySpoolRule extends ConverterRule {

    /** Default configuration */
    public static final Config DEFAULT_CONFIG = Config.INSTANCE
            .withConversion(LogicalRemoteQuerySpool.class, Convention.NONE, TalrotixConvention.INSTANCE,
                    "TalrotixRemoteQuerySpoolRule")
            .withRuleFactory(TalrotixRemoteQuerySpoolRule::new);

    protected TalrotixRemoteQuerySpoolRule(Config config) {
        super(config);
    }

    @Override
    public RelNode convert(RelNode rel) {
        final LogicalRemoteQuerySpool spool = (LogicalRemoteQuerySpool) rel;

        // The input is requested in the Talrotix convention so the new spool sits on a Talrotix
        // input.
        return TalrotixRemoteQuerySpool.create(
                convert(
                        spool.getInput(),
                        spool.getInput()
                                .getTraitSet()
                                .replace(TalrotixConvention.INSTANCE)
                ),
                spool.readType,
                spool.writeType,
                spool.remoteQuery,
                spool.dataSourceName);
    }
}
