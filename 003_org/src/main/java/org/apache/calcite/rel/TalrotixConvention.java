/*
 * A single-instance calling convention whose nodes implement TalrotixRel and which never converts
 * to or from other conventions. When the planner's context is a TalrotixPlannerContext with
 * cascades distribution turned on, enforce handles only sharding. It adds a sharding conversion
 * when the required sharding is specific and the input's current sharding does not satisfy it. In
 * every other case it defers to the default Convention behaviour.
 */
package org.apache.calcite.rel;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.config.PlannerSettings;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;

/**
 * Calling convention for relational operations that occur in Talrotix.
 */
public enum TalrotixConvention implements Convention {
    INSTANCE;

    public static final double COST_MULTIPLIER = 2.0d;

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public Class getInterface() {
        return TalrotixRel.class;
    }

    @Override
    public String getName() {
        return "TALROTIX";
    }

    @Override
    public RelTraitDef getTraitDef() {
        return ConventionTraitDef.INSTANCE;
    }

    @Override
    public boolean satisfies(RelTrait trait) {
        // Satisfaction is by identity, so no other convention trait satisfies this one.
        return this == trait;
    }

    @Override
    public void register(RelOptPlanner planner) {
    }

    @Override
    public boolean canConvertConvention(Convention toConvention) {
        // Returning false means the planner is never told it can convert from this convention to
        // another one.
        return false;
    }

    @Override
    public boolean useAbstractConvertersForConversion(RelTraitSet fromTraits, RelTraitSet toTraits) {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>When the planner uses cascades distribution, converts the input to the
     * required {@link ShardingTrait} if that trait is not {@code ANY} and the
     * input's current sharding does not satisfy it. Otherwise falls back to the
     * default behaviour.
     */
    @Override
    public RelNode enforce(final RelNode input, final RelTraitSet required) {
        if (!isCascadesDistribution(input)) {
            return Convention.super.enforce(input, required);
        }
        ShardingTrait cur = input.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        // A missing or ANY requirement places no demand, so the input is returned unchanged. A
        // specific requirement on an input that has no sharding trait falls through to the
        // conversion.
        if (req == null || req.getType() == ShardingTrait.Type.ANY
                || (cur != null && cur.satisfies(req))) {
            return input;
        }
        // The final true is Calcite's allowInfiniteCostConverters flag for RelTraitDef.convert.
        return ShardingTraitDef.INSTANCE.convert(
                input.getCluster().getPlanner(), input, req, true);
    }

    private static boolean isCascadesDistribution(final RelNode input) {
        // Any failure while reading the planner context or settings, including a non-Exception
        // Throwable, reads as cascades distribution being off.
        try {
            Object ctx = input.getCluster().getPlanner().getContext();
            if (!(ctx instanceof TalrotixPlannerContext)) {
                return false;
            }
            PlannerSettings s = ((TalrotixPlannerContext) ctx).getPlannerSettings();
            return s != null && s.isUseCascadesDistribution();
        } catch (Throwable e) {
            return false;
        }
    }

}
