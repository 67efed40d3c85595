package org.apache.calcite.rel;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.PlannerSettings;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;

/**
 * Talrotix Calling conventions for Relation Algebra calls.
 * All Talrotix RelNodes that implement TalrotixRel must
 * return a Talrotix Convention trait.
 */
public enum TalrotixConvention implements Convention {
	
    /**
     * Single instance, so trait identity and equality are the same test.
     */
    INSTANCE;
    
    public static final double COST_MULTIPLIER = 2.0d;

    public String toString() {
        return getName();
    }

    public Class getInterface() {
        return TalrotixRel.class;
    }

    public String getName() {
        return "TALROTIX";
    }

    public RelTraitDef getTraitDef() {
        return ConventionTraitDef.INSTANCE;
    }

    public boolean satisfies(RelTrait trait) {
        // Satisfied only by this convention itself, never by another convention.
        return this == trait;
    }

    public void register(RelOptPlanner planner) {}

    public boolean canConvertConvention(Convention toConvention) {
        // No conversion to other conventions is offered from this convention.
        return false;
    }

    public boolean useAbstractConvertersForConversion(RelTraitSet fromTraits, RelTraitSet toTraits) {
        return false;
    }

    /**
     * Enforce the required distribution using Talrotix's ShardingTraitDef
     * when Cascades distribution handling is enabled; otherwise fall back to
     * the default enforcer.
     */
    @Override
    public RelNode enforce(final RelNode input, RelTraitSet required) {
        // Uses the default enforcer unless the planner context is a TalrotixPlannerContext whose
        // settings turn Cascades distribution on.
        if (!isCascadesDistribution(input)) {
            return Convention.super.enforce(input, required);
        }
        ShardingTrait cur = input.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        // A missing or ANY requirement is met by any placement, so the input comes back unchanged.
        if (req == null || req.getType() == ShardingTrait.Type.ANY) {
            return input;
        }
        if (cur != null && cur.satisfies(req)) {
            return input;
        }
        return ShardingTraitDef.INSTANCE.convert(
                input.getCluster().getPlanner(), input, req, true);
    }

    private static boolean isCascadesDistribution(RelNode input) {
        try {
            Object ctx = input.getCluster().getPlanner().getContext();
            if (!(ctx instanceof TalrotixPlannerContext)) {
                return false;
            }
            PlannerSettings s = ((TalrotixPlannerContext) ctx).getPlannerSettings();
            return s != null && s.isUseCascadesDistribution();
        } catch (Throwable t) {
            return false;
        }
    }
}
