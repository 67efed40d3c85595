package org.apache.calcite.rel.rules;

/**
 * Pushes an aggregate past a join, with aggregate functions split between the join inputs (the
 * extended form of {@link AggregateJoinTransposeRule}), for the cascades distribution search.
 */
public class TalrotixAggregateJoinTransposeRule extends AggregateJoinTransposeRule {

    public static final TalrotixAggregateJoinTransposeRule INSTANCE =
            new TalrotixAggregateJoinTransposeRule(AggregateJoinTransposeRule.Config.EXTENDED);

    protected TalrotixAggregateJoinTransposeRule(Config config) {
        super(config);
    }
}
