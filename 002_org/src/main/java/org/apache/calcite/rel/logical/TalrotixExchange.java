/*
 * Exchange node that marks where rows are redistributed in the Talrotix convention, recording the
 * shard key columns and a distribution context whose flags come from the distribution type. create
 * builds a trait set with the Talrotix convention and the exchange distribution, then calls the
 * constructor. copy keeps the shard key list and shares the context only when the distribution is
 * unchanged. computeSelfCost reads the shard count from the planner context, so the planner's
 * context must be a TalrotixPlannerContext.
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
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.metadata.RelMdDistribution;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Util;

/*
* Exchange for Talrotix, it is used to indicate when data need to move from one location/distribution type to another.
*/
public class TalrotixExchange extends Exchange implements TalrotixRel {

    /**
     * Holds the shard key column indexes. It stays null for random and broadcast distributions,
     * because only the constructor's other branch sets it.
     */
    private List<Integer> distributionFileds;
    public TalrotixRelDistributionContext relDistCtxt;
    /*
     * TalrotixExchange is constructor.
     */
    public TalrotixExchange(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RelDistribution distribution,
                            List<Integer> distFileds) {
        super(cluster, traitSet, input, distribution);
        assert getConvention() instanceof TalrotixConvention;
        List<RelDistribution> distList = new ArrayList<>();
        // For any type other than random or broadcast, the distribution goes into the context's
        // list and distFileds becomes the shard key. For those two types the list stays empty and
        // distFileds is ignored.
        if (getDistribution().getType() != RelDistributions.RANDOM_DISTRIBUTED.getType() &&
            getDistribution().getType() != RelDistributions.BROADCAST_DISTRIBUTED.getType()) {
            distList.add(distribution);
            this.setDistributionFileds(distFileds);
        }
        // The first flag is true only for a broadcast distribution. The context is always marked
        // derived, which computeSelfCost checks.
        this.relDistCtxt = new TalrotixRelDistributionContext(getDistribution().getType() == RelDistributions.BROADCAST_DISTRIBUTED.getType(),
                false, distList);
        this.relDistCtxt.setDerived(true);
    }

    /*
     *  Creates of builder for new TalrotixExchage.
     */
    public static TalrotixExchange create(RelNode input, RelDistribution relDistribution,
                                          List<Integer> distFields) {
        RelOptCluster cluster = input.getCluster();
        cluster.getMetadataQuery();
        // replaceIf sets the distribution trait only when the planner has the distribution trait
        // def registered; otherwise the trait set carries just the convention.
        RelTraitSet traitSet =
                cluster.traitSetOf(TalrotixConvention.INSTANCE)
                        .replaceIf(
                                RelDistributionTraitDef.INSTANCE,
                                () -> RelMdDistribution.exchange(relDistribution));
        return new TalrotixExchange(cluster, traitSet, input, relDistribution, distFields);
    }

    /*
     *  Creates of new TalrotixExchage for new distribution.
     */
    @Override
    public TalrotixExchange copy(RelTraitSet traitSet, RelNode newInput,
                                 RelDistribution newDistribution) {
        newDistribution.getKeys();
        boolean sameDistribution = newDistribution.equals(getDistribution());
        // When the distribution differs, the shard key is taken from the new distribution's keys
        // and the node keeps the fresh context built by its constructor; for example, changing
        // hash[0] to hash[1] gives shard_key [1].
        TalrotixExchange exchNode = new TalrotixExchange(getCluster(), traitSet, newInput,
                newDistribution,  sameDistribution ? this.getDistributionFileds() : newDistribution.getKeys());
        // Only a copy on the same distribution shares this node's context object.
        if (sameDistribution) {
            exchNode.relDistCtxt = this.relDistCtxt;
        }
        return exchNode;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner,
                                      RelMetadataQuery mq) {
        // Higher cost if rows are wider discourages pushing a project through an
        // exchange.
        double rowCount = mq.getRowCount(this);
        // Counts each field as 4 bytes, so a row of 3 fields counts as 12 bytes.
        double bytesPerRow = 4 * getRowType().getFieldCount();
        TalrotixPlannerContext context = (TalrotixPlannerContext) getCluster().getPlanner().getContext();
        int numOfShards = context.getPlannerSettings().getNumShards();
        // The shard multiplier applies only above 1000 rows on a derived, replicated context. With
        // 2000 rows, 3 fields and 4 shards, the first cost value is four times what the else
        // branch gives; exactly 1000 rows takes the else branch. In both branches the row count is
        // passed unchanged as the second value and 0 as the third.
        if(rowCount > 1000 && relDistCtxt.isDerived() && relDistCtxt.isReplicated()) {
            return planner.getCostFactory().makeCost(
                    numOfShards * Util.nLogN(rowCount) * bytesPerRow, rowCount, 0);
        } else {
            return planner.getCostFactory().makeCost(
                    Util.nLogN(rowCount) * bytesPerRow, rowCount, 0);
        }
    }

    /*
     * Accept function definition
     */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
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
        // Prints the shard key even when it is null, which is the case for random and broadcast
        // exchanges.
        return super.explainTerms(pw)
                .item("distribution", distribution)
                .item("shard_key", this.getDistributionFileds());

    }
}
