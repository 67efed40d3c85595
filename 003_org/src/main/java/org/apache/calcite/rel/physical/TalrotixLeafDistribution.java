package org.apache.calcite.rel.physical;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.config.PlannerSettings;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;

// Helpers for setting the sharding trait of leaf nodes, gated on the
// CASCADES distribution planner setting.
public final class TalrotixLeafDistribution
{
    private TalrotixLeafDistribution()
    {
    }

    // Return traitSet with sharding=trait when CASCADES sharding is on for this
    // cluster, or traitSet unchanged otherwise.
    public static RelTraitSet withSharding(RelOptCluster cluster, RelTraitSet traitSet, ShardingTrait trait)
    {
        // When the setting is off, the leaf keeps the trait set it already had.
        return cascadesOn(cluster) ? traitSet.replace(trait) : traitSet;
    }

    // Whether CASCADES sharding distribution is on. Lenient: anything other than
    // "explicitly set to true" (including a missing context or settings, or any
    // error) returns false.
    public static boolean cascadesOn(RelOptCluster cluster)
    {
        try
        {
            // The context can be any object. Only a TalrotixPlannerContext carries planner
            // settings.
            Object ctx = cluster.getPlanner().getContext();
            if (!(ctx instanceof TalrotixPlannerContext))
            {
                return false;
            }
            PlannerSettings s = ((TalrotixPlannerContext) ctx).getPlannerSettings();
            return (s != null) && s.isUseCascadesDistribution();
        }
        catch (Throwable e)
        {
            // Catches Throwable, Errors included, so that any failure while reading settings
            // counts as off.
            return false;
        }
    }
}
