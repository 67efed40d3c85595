/*
 * Defines a Talrotix-convention exchange node that repartitions its input and carries a
 * distribution context, which its cost model reads. The constructor builds that context. The
 * replicated flag is true exactly for a broadcast. The distribution list and the shard key columns
 * are filled only for distributions that are neither random nor broadcast. create derives the
 * trait set from the input's cluster, and copy hands the existing context to copies that keep the
 * same distribution. computeSelfCost needs the planner context to be a TalrotixPlannerContext,
 * because it reads the shard count from it.
 */
package org.apache.calcite.rel.logical;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.metadata.RelMdDistribution;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Util;

/**
 * An exchange in the Talrotix convention. Its distribution context marks the node as replicated
 * for a broadcast, or as carrying the key distribution otherwise.
 */
public class TalrotixExchange extends Exchange implements TalrotixRel {
	/**
	 * Shard key column indexes printed by explainTerms; the constructor sets them only for
	 * non-random, non-broadcast distributions, so otherwise they stay null unless the setter is
	 * called.
	 */
	private List<Integer> distributionFileds;
	/**
	 * Public and possibly shared: copy assigns this same object to copies with an equal
	 * distribution, so a change made through one node is seen by them.
	 */
	public  TalrotixRelDistributionContext  relDistCtxt;

	public TalrotixExchange(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
			RelDistribution distribution, List<Integer> distributionFileds) {
		super(cluster, traitSet, input, distribution);
		assert getConvention() instanceof TalrotixConvention;
		// Stays empty for random and broadcast exchanges; for any other type it holds the single
		// distribution passed in.
		List<RelDistribution> distList = new ArrayList<RelDistribution>();
		if(getDistribution().getType() != RelDistribution.Type.RANDOM_DISTRIBUTED &&
				getDistribution().getType() != RelDistribution.Type.BROADCAST_DISTRIBUTED) {
			distList.add(distribution);
			this.setDistributionFileds(distributionFileds);
		}
		relDistCtxt = new TalrotixRelDistributionContext(
				(getDistribution().getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED)?true:false,
				false,
				distList
				);
		// computeSelfCost applies its broadcast penalty only to contexts marked derived.
		relDistCtxt.setDerived(true);
	}
	
	public static TalrotixExchange create(RelNode input, RelDistribution distribution,
			List<Integer> distributionFileds) {
		RelOptCluster cluster = input.getCluster();
		cluster.getMetadataQuery();
		final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
				.replaceIf(RelDistributionTraitDef.INSTANCE, () -> RelMdDistribution.exchange(distribution));
		return new TalrotixExchange(cluster, traitSet, input, distribution, distributionFileds);
	}

	@Override
	public TalrotixExchange copy(RelTraitSet traitSet, RelNode newInput,
			RelDistribution newDistribution) {

		newDistribution.getKeys();

		// When the distribution changes, the new node takes its shard key columns from
		// newDistribution.getKeys() instead of this node's.
		boolean sameDistribution = newDistribution.equals(getDistribution());
		TalrotixExchange exchNode = new TalrotixExchange(getCluster(), traitSet, newInput, newDistribution,
				sameDistribution ? this.getDistributionFileds() : newDistribution.getKeys());
		// Only a copy on the same distribution shares this node's context object; a copy onto
		// another distribution keeps the one built for newDistribution.
		if (sameDistribution) {
			exchNode.relDistCtxt = this.relDistCtxt;
		}
		return exchNode;
	}

	@Override
	public RelOptCost computeSelfCost(RelOptPlanner planner,
			RelMetadataQuery mq) {
		final double rowCount = mq.getRowCount(this);
		// Wider rows make the exchange more expensive.
		Double avgRowSize = mq.getAverageRowSize(this);
		// With no usable average row size, 4 bytes per field are assumed, e.g. 5 fields give 20
		// bytes per row.
		double bytesPerRow = (avgRowSize != null && avgRowSize > 0)?avgRowSize:getRowType().getFieldCount() * 4;

		// Get the number of shards from planner context.
		TalrotixPlannerContext context = (TalrotixPlannerContext)getCluster().getPlanner().getContext();
		int numOfShards = context.getPlannerSettings().getNumShards();
		
		// Broadcasting large inputs is penalized per shard, and forbidden above a hard limit
		if( ( rowCount > 1000.0 ) && relDistCtxt.isDerived() && relDistCtxt.isReplicated() ) {
			if( rowCount > 1E06 ) {
				return planner.getCostFactory().makeInfiniteCost();
			}
			// The shard count scales only the first cost term; the second stays rowCount.
			return planner.getCostFactory().makeCost(numOfShards * Util.nLogN(rowCount) * bytesPerRow, rowCount, 0);
		}
		
		return planner.getCostFactory().makeCost(Util.nLogN(rowCount) * bytesPerRow,
				rowCount, 0);
	}

	@Override
	public TalrotixRel accept(TalrotixRelShuttle shuttle) {
		// Double dispatch so that a shuttle can handle exchanges through its own visit overload.
		return shuttle.visit(this);
	}
	
	public List<Integer> getDistributionFileds() {
		return distributionFileds;
	}

	public void setDistributionFileds(List<Integer> distributionFileds) {
		this.distributionFileds = distributionFileds;
	}
	
	@Override
	public RelWriter explainTerms(RelWriter pw) {
		// shard_key prints null for random and broadcast exchanges, since their shard key columns
		// are never set.
		return super.explainTerms(pw)
				.item("distribution", distribution)
				.item("shard_key", getDistributionFileds());
	}

}
