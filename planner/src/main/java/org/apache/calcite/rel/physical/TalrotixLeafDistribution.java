package org.apache.calcite.rel.physical;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.PlannerSettings;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;

/**
 * Helpers for stamping sharding traits, gated on the Cascades distribution
 * setting of the planner.
 */
public final class TalrotixLeafDistribution {

    private TalrotixLeafDistribution() {
    }

    /**
     * Replaces the sharding trait in {@code traitSet} with {@code trait} when
     * Cascades distribution is on; otherwise returns {@code traitSet} unchanged.
     */
    public static RelTraitSet withSharding(RelOptCluster cluster, RelTraitSet traitSet,
            ShardingTrait trait) {
        // With Cascades off, the trait set is returned as given and no sharding trait is added.
        return cascadesOn(cluster) ? traitSet.replace(trait) : traitSet;
    }

    /**
     * True when the planner runs the Cascades distribution domain — i.e.
     * {@code PlannerSettings.isUseCascadesDistribution()}. False when the planner
     * context is not a {@code TalrotixPlannerContext}, has no settings, or cannot
     * be read.
     */
    public static boolean cascadesOn(RelOptCluster cluster) {
        // Catches Throwable, so any failure while reading the planner or its context counts as
        // Cascades off rather than aborting planning.
        try {
            Object ctx = cluster.getPlanner().getContext();
            if (!(ctx instanceof TalrotixPlannerContext)) {
                return false;
            }
            PlannerSettings s = ((TalrotixPlannerContext) ctx).getPlannerSettings();
            // Missing settings count as off.
            return s != null && s.isUseCascadesDistribution();
        } catch (Throwable e) {
            return false;
        }
    }
}

// End TalrotixLeafDistribution.java
