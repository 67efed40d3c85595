package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.Pair;

/**
 * Static trait helpers for single-input nodes whose sharding is the same as their input's.
 */
public final class TalrotixIdentityDistribution
{
    private TalrotixIdentityDistribution()
    {
    }

    // Pass the required sharding from the parent down to the single child
    // unchanged. Return null when no sharding is required.
    public static Pair<RelTraitSet, List<RelTraitSet>> passThrough(RelNode node, RelTraitSet required)
    {
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        if (req == null)
        {
            return null;
        }
        // Build the child requirement from the child's own current trait set.
        RelNode input = node.getInputs().get(0);
        RelTraitSet inTraits = input.getTraitSet().replace(req);
        return Pair.of(node.getTraitSet().replace(req), ImmutableList.of(inTraits));
    }

    /**
     * The node takes on whatever sharding its child delivers. Null when the child has none, so no
     * alternative is offered.
     */
    public static Pair<RelTraitSet, List<RelTraitSet>> derive(RelNode node, RelTraitSet childTraits)
    {
        ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
        if (cd == null)
        {
            return null;
        }
        return Pair.of(node.getTraitSet().replace(cd), ImmutableList.of(childTraits));
    }
}
