package org.apache.calcite.rel.rules;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converts a LogicalAggregate to a TalrotixAggregate. When cascades distribution is on and shard
 * keys are hinted, it can also register a copy placed on HASH of those keys.
 */
public class TalrotixAggregateRule extends ConverterRule {

    public static final Config DEFAULT_CONFIG = Config.INSTANCE
            .withConversion(LogicalAggregate.class,
                    Convention.NONE,
                    TalrotixConvention.INSTANCE,
                    "TalrotixAggregateRule")
            .withRuleFactory(TalrotixAggregateRule::new);

    protected TalrotixAggregateRule(Config config) {
        super(config);
    }

    @Override public @Nullable RelNode convert(RelNode rel) {
        LogicalAggregate agg = (LogicalAggregate) rel;
        RelTraitSet traitSet =
                agg.getTraitSet().replace(TalrotixConvention.INSTANCE);
        // If TalrotixAggregate rejects the call list or group sets, the InvalidRelException is
        // only logged at debug level. Returning null then registers nothing for this aggregate.
        try {
            return new TalrotixAggregate(rel.getCluster(),
                    traitSet,
                    agg.getHints(),
                    convert(agg.getInput(), traitSet),
                    agg.getGroupSet(),
                    agg.getGroupSets(),
                    agg.getAggCallList());
        } catch (InvalidRelException e) {
            RelOptPlanner.LOGGER.debug(e.toString());
        }
        return null;
    }

    /**
     * Registers the base conversion and, when cascades distribution is on
     * and the {@link LogicalAggregate} carries hinted shard keys, also an
     * alternative placed on HASH(shard keys). The alternative is skipped
     * when its sharding equals that of the plain conversion.
     *
     * @param call pending call
     */
    @Override public void onMatch(RelOptRuleCall call) {
        // Registers the plain conversion first, so the hash-placed variant is always an extra
        // alternative and never the only one.
        super.onMatch(call);

        LogicalAggregate agg = (LogicalAggregate) call.rel(0);
        if (!TalrotixLeafDistribution.cascadesOn(agg.getCluster())) {
            return;
        }
        List<Integer> keys = NestedAggregateColocation.hintedShardKeys(agg);
        // Null means no shard keys were hinted, so only the plain conversion registered above
        // remains.
        if (keys == null) {
            return;
        }
        RelTraitSet traitSet =
                agg.getTraitSet().replace(TalrotixConvention.INSTANCE);
        // Only the output trait carries HASH(keys). The input below is still converted with the
        // unplaced traitSet, so no sharding is demanded of it.
        RelTraitSet placed = traitSet.replace(ShardingTrait.hash(keys));
        try {
            TalrotixAggregate onReaderKeys = new TalrotixAggregate(agg.getCluster(),
                    placed,
                    agg.getHints(),
                    convert(agg.getInput(), traitSet),
                    agg.getGroupSet(),
                    agg.getGroupSets(),
                    agg.getAggCallList());
            // Built on the unconverted input and never registered. It exists only so its sharding
            // trait can be compared with the placed one.
            TalrotixAggregate onAllKeys = new TalrotixAggregate(agg.getCluster(),
                    traitSet,
                    agg.getHints(),
                    agg.getInput(),
                    agg.getGroupSet(),
                    agg.getGroupSets(),
                    agg.getAggCallList());
            // Equal sharding means the alternative would repeat the plain conversion, so nothing
            // more is registered.
            if (onReaderKeys.getTraitSet()
                    .getTrait(ShardingTraitDef.INSTANCE)
                    .equals(onAllKeys.getTraitSet().getTrait(ShardingTraitDef.INSTANCE))) {
                return;
            }
            call.transformTo(onReaderKeys);
        } catch (InvalidRelException e) {
            RelOptPlanner.LOGGER.debug(e.toString());
        }
    }
}
