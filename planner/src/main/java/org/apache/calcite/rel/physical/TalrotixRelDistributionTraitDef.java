/*
 * Trait definition for the Talrotix distribution trait, used through a single shared INSTANCE. The
 * planner may ask to convert any trait to any other. convert then returns the rel unchanged,
 * returns a TalrotixExchange that redistributes it, or returns null when no conversion is made.
 */
package org.apache.calcite.rel.physical;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

public class TalrotixRelDistributionTraitDef extends RelTraitDef<TalrotixRelDistributionTrait> {
	public static final TalrotixRelDistributionTraitDef INSTANCE = new TalrotixRelDistributionTraitDef();

	private TalrotixRelDistributionTraitDef() {
		super();
	}
	@Override
	public boolean canConvert(RelOptPlanner planner, TalrotixRelDistributionTrait fromTrait,
			TalrotixRelDistributionTrait toTrait) {
		// Every pair is reported as convertible; whether a converter actually exists is decided in
		// convert, which may return null.
		return true;
	}

	@Override
	public Class<TalrotixRelDistributionTrait> getTraitClass() {
		return TalrotixRelDistributionTrait.class;
	}

	@Override
	public TalrotixRelDistributionTrait getDefault() {
		return TalrotixRelDistributionTrait.DEFAULT;
	}

	@Override
	public String getSimpleName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public RelNode convert(RelOptPlanner planner, RelNode rel, TalrotixRelDistributionTrait toDist, boolean allowInfiniteCostConverters) {
		TalrotixRelDistributionTrait currentDist = rel.getTraitSet().getTrait(TalrotixRelDistributionTraitDef.INSTANCE);

		if (currentDist.equals(toDist)) {
			return rel;
		}
		// A non-subset rel that still has the default trait is not converted
		if(currentDist.equals(TalrotixRelDistributionTrait.DEFAULT) && !(rel instanceof RelSubset)) {
			return null;
		}
		
		// if the convention of the rel isn't TalrotixConvention, there is no need to convert
		
		if(!(rel.getConvention() instanceof TalrotixConvention)) {
			return null;
		}
		
		// Only hash and broadcast targets get an exchange; singleton, any and every other type
		// return null.
		switch(toDist.getType())
		{
		case SINGLETON:
			return null;
		case HASH_DISTRIBUTED:
			// Both the hash distribution and the exchange's own key argument come from the same
			// call on the target trait's fields.
			return	TalrotixExchange.create(rel,
			        RelDistributions.hash(TalrotixJoinUtils.getDistributionKeys(toDist.getFields())),
			        		TalrotixJoinUtils.getDistributionKeys(toDist.getFields()));
		case BROADCAST_DISTRIBUTED:
			// Broadcast uses the fixed broadcast distribution but still passes keys from the
			// target's fields to the exchange.
			return	TalrotixExchange.create(rel,
			        RelDistributions.BROADCAST_DISTRIBUTED,
			        TalrotixJoinUtils.getDistributionKeys(toDist.getFields()));
		case ANY: 
			return null;
		default:
			return null;
		}
	}
}
