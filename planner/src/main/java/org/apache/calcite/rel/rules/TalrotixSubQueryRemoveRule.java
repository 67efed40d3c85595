package org.apache.calcite.rel.rules;

import org.immutables.value.Value;

/**
 * Removes the sub-queries of projects, filters and joins, as {@link SubQueryRemoveRule} does, for
 * the Talrotix rule sets.
 */
@Value.Enclosing
public class TalrotixSubQueryRemoveRule extends SubQueryRemoveRule {

    protected TalrotixSubQueryRemoveRule(Config config) {
        super(config);
    }

    /** Rule configuration: the project, filter and join variants of SubQueryRemoveRule. */
    @Value.Immutable(singleton = false)
    public interface Config extends SubQueryRemoveRule.Config {
        Config PROJECT = of(SubQueryRemoveRule.Config.PROJECT);
        Config FILTER = of(SubQueryRemoveRule.Config.FILTER);
        Config JOIN = of(SubQueryRemoveRule.Config.JOIN);

        static Config of(SubQueryRemoveRule.Config config) {
            return ImmutableTalrotixSubQueryRemoveRule.Config.builder()
                    .withOperandSupplier(config.operandSupplier())
                    .withDescription(config.description())
                    .withRelBuilderFactory(config.relBuilderFactory())
                    .withMatchHandler(config.matchHandler())
                    .build();
        }

        @Override default TalrotixSubQueryRemoveRule toRule() {
            return new TalrotixSubQueryRemoveRule(this);
        }
    }
}
