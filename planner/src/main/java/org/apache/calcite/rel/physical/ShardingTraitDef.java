package org.apache.calcite.rel.physical;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

/**
 * Computes and converts the {@link ShardingTrait} property.
 *
 * <p>When a rel's required sharding trait is not already satisfied, a
 * {@link TalrotixExchange} carrying the matching distribution is inserted for
 * {@code HASH} and {@code BROADCAST}; other required traits are declined.
 *
 * @see ShardingTrait
 */
public final class ShardingTraitDef extends RelTraitDef<ShardingTrait> {

    public static final ShardingTraitDef INSTANCE = new ShardingTraitDef();

    private ShardingTraitDef() {}

    @Override
    public Class<ShardingTrait> getTraitClass() {
        return ShardingTrait.class;
    }

    @Override
    public String getSimpleName() {
        return "sharding";
    }

    @Override
    public ShardingTrait getDefault() {
        // ANY imposes no sharding requirement.
        return ShardingTrait.ANY;
    }

    @Override
    public boolean canConvert(
            final RelOptPlanner planner,
            final ShardingTrait from,
            final ShardingTrait to) {
        // Every pair is reported convertible; unsupported targets are declined later by convert()
        // returning null.
        return true;
    }

    @Override
    public RelNode convert(
            final RelOptPlanner planner,
            final RelNode rel,
            final ShardingTrait toTrait,
            final boolean allowInfiniteCostConverters) {
        final ShardingTrait cur = rel.getTraitSet().getTrait(INSTANCE);
        // A rel without a sharding trait always goes on to the switch below.
        if (cur != null && cur.satisfies(toTrait)) {
            return rel;
        }

        switch (toTrait.getType()) {
            case HASH: {
                final List<Integer> keys = toTrait.getKeys();
                // Keys must be in range, distinct, and over a shard-compatible
                // type; otherwise the conversion is declined (returns null).
                final Set<Integer> seen = new HashSet<>();
                for (int k : keys) {
                    // For example, keys [2, 2] fail seen.add and decline. An empty key list passes
                    // the loop and yields a hash exchange with no keys.
                    if (k < 0 || k >= rel.getRowType().getFieldCount() || !seen.add(k)
                            || !TalrotixJoinUtils.isFieldShardCompatible(
                                    rel.getRowType().getFieldList().get(k))) {
                        return null;
                    }
                }
                final TalrotixExchange ex = TalrotixExchange.create(
                        rel, RelDistributions.hash(keys), keys);
                // A non-ascending key list carries itself as the align spec.
                if (!isAscending(keys)) {
                    ex.setAlignKeys(keys);
                }
                // Replacing with toTrait, flag included, lets a later satisfies(toTrait) check on
                // the exchange succeed.
                return ex.copy(ex.getTraitSet().replace(toTrait), ex.getInputs());
            }
            case BROADCAST: {
                // A track row type is never replicated; decline the conversion.
                if (EndpointOpUtil.isTrackType(rel.getRowType())) {
                    return null;
                }
                final TalrotixExchange ex = TalrotixExchange.create(
                        rel, RelDistributions.BROADCAST_DISTRIBUTED, toTrait.getKeys());
                return ex.copy(ex.getTraitSet().replace(toTrait), ex.getInputs());
            }
            case ANY:
                // Reached only when rel has no sharding trait, since every trait satisfies ANY.
                return rel;
            default:
                // RANDOM, SINGLETON and HASH_NVL requirements have no converter.
                return null;
        }
    }

    private static boolean isAscending(final List<Integer> keys) {
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i) <= keys.get(i - 1)) {
                return false;
            }
        }
        return true;
    }
}
