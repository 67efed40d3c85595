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
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Util;

/**
 * Exchange in the Talrotix convention. Its cost model differs depending on whether cascades
 * planning is on.
 */
public class TalrotixExchange extends Exchange implements TalrotixRel {

    private List<Integer> distributionFileds;
    public TalrotixRelDistributionContext relDistCtxt;
    /** Optional alignment keys; when non-null the exchange is costed higher and
     *  shown as "align" in the plan. */
    private List<Integer> alignKeys;
    /**
     * Added to every exchange's CPU cost under cascades, so even tiny movements cost at least this
     * much.
     */
    public static final double MATERIALIZATION_FLOOR = 1E06;

    public TalrotixExchange(RelOptCluster cluster, RelTraitSet traitSet, RelNode child, RelDistribution distribution, List<Integer> distFields) {
        super(cluster, traitSet, child, distribution);
        assert getConvention() instanceof TalrotixConvention;
        List<RelDistribution> distList = new ArrayList<>();

        // Random and broadcast distributions have no keys, so distList stays empty and
        // distributionFileds stays null for them.
        if (getDistribution().getType() != RelDistributions.RANDOM_DISTRIBUTED.getType() &&
                getDistribution().getType() != RelDistributions.BROADCAST_DISTRIBUTED.getType()) {
            distList.add(distribution);
            setDistributionFileds(distFields);
        }

        // The first flag is set only for a broadcast distribution. Marking the context derived
        // lets the non-cascades cost path apply its broadcast rule.
        relDistCtxt = new TalrotixRelDistributionContext(getDistribution().getType() == RelDistributions.BROADCAST_DISTRIBUTED.getType(), false, distList);
        relDistCtxt.setDerived(true);
    }


    /**  Creates a Talrotix Exchange. */
    public static TalrotixExchange create(RelNode inputRel, RelDistribution distribution, List<Integer> distFields) {
        final RelOptCluster cluster = inputRel.getCluster();
        cluster.getMetadataQuery();
        final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
                .replaceIf(RelDistributionTraitDef.INSTANCE,
                        () -> RelMdDistribution.exchange(distribution));

        return new TalrotixExchange(cluster, traitSet, inputRel, distribution, distFields);
    }


    @Override public TalrotixExchange copy(RelTraitSet traitSet, RelNode newInput, RelDistribution newDistribution) {
        newDistribution.getKeys();
        // A copy onto another distribution takes that distribution's keys and keeps the context
        // the constructor builds for it.
        boolean sameDistribution = newDistribution.equals(getDistribution());
        TalrotixExchange exchNode = new TalrotixExchange(getCluster(), traitSet, newInput, newDistribution,
                sameDistribution ? getDistributionFileds() : newDistribution.getKeys());
        // Carry over the distribution context and the alignment keys of the same distribution.
        if (sameDistribution) {
            exchNode.relDistCtxt = this.relDistCtxt;
            exchNode.alignKeys = this.alignKeys;
        }
        return exchNode;
    }

    /** The alignment keys, or {@code null}. */
    public List<Integer> getAlignKeys() {
        return alignKeys;
    }

    public void setAlignKeys(List<Integer> alignKeys) {
        this.alignKeys = alignKeys;
    }

    /** Movement cost of {@code rows} rows of {@code bytesPerRow} bytes each; a
     *  BROADCAST is scaled by the broadcast factor times the number of shards. */
    public static double movementCost(ShardingTrait outT, double rows, double bytesPerRow,
                                      TalrotixPlannerContext context) {
        double factor = 1.0;
        if (outT != null && outT.getType() == ShardingTrait.Type.BROADCAST) {
            // For example, a broadcast factor of 2.0 with 8 shards makes a broadcast cost 16 times
            // a non-broadcast move of the same volume.
            factor = context.getPlannerSettings().getCascadesBroadcastFactor()
                    * context.getPlannerSettings().getNumShards();
        }
        // Rows are clamped to at least 1, so an estimate of zero rows is still costed as one row.
        return factor * Util.nLogN(Math.max(rows, 1.0)) * bytesPerRow;
    }

    /** True when the movement is a BROADCAST and the row count exceeds the
     *  configured threshold; a non-positive threshold disables the check. */
    public static boolean overBroadcastThreshold(ShardingTrait outT, double rows, TalrotixPlannerContext context) {
        if (outT != null && outT.getType() == ShardingTrait.Type.BROADCAST) {
            long thresholdRows = context.getPlannerSettings().getCascadesBroadcastThresholdRows();
            // A row count exactly equal to the threshold is still allowed.
            return thresholdRows > 0 && rows > thresholdRows;
        }
        return false;
    }

    @Override public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double rowCount = mq.getRowCount(this);
        Double avgRowSize = mq.getAverageRowSize(this);
        // When no positive average row size is available, 4 bytes per field is assumed. For
        // example, 10 fields give 40 bytes.
        double bytesPerRow = (avgRowSize != null && avgRowSize > 0)
                ? avgRowSize : (getRowType().getFieldCount() * 4);

        // The planner context is required to be a TalrotixPlannerContext, otherwise this cast
        // throws.
        TalrotixPlannerContext context = (TalrotixPlannerContext) getCluster().getPlanner().getContext();
        int numOfShards = context.getPlannerSettings().getNumShards();

        if (TalrotixLeafDistribution.cascadesOn(getCluster())) {
            ShardingTrait inT = getInput().getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
            ShardingTrait myT = getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
            // A non-materialized HASH exchange over a BROADCAST input is nearly free.
            if (inT != null && inT.getType() == ShardingTrait.Type.BROADCAST
                    && myT != null && myT.getType() == ShardingTrait.Type.HASH && !myT.isMaterialized()) {
                return planner.getCostFactory().makeCost(0.1, 0, 0);
            }
            // A broadcast over the row threshold is infeasible.
            if (overBroadcastThreshold(myT, rowCount, context)) {
                return planner.getCostFactory().makeInfiniteCost();
            }
            double moveCpu = MATERIALIZATION_FLOOR + movementCost(myT, rowCount, bytesPerRow, context);
            if (myT != null && myT.getType() == ShardingTrait.Type.BROADCAST) {
                moveCpu += 0.01;  // tie-break in favour of hash over broadcast
            }
            // Alignment adds a cost proportional to the moved volume.
            if (alignKeys != null) {
                // For example, 1000 rows of 40 bytes add 80000 to the CPU cost.
                moveCpu += 2.0 * rowCount * bytesPerRow;
            }
            return planner.getCostFactory().makeCost(moveCpu, rowCount, 0);
        }

        // Replicated (broadcast) exchange: infeasible over the row threshold,
        // otherwise scaled by the broadcast factor and the number of shards.
        if (rowCount > 1000 && relDistCtxt.isDerived() && relDistCtxt.isReplicated()) {
            long thresholdRows = context.getPlannerSettings().getCascadesBroadcastThresholdRows();
            if (thresholdRows > 0 && rowCount > thresholdRows) {
                return planner.getCostFactory().makeInfiniteCost();
            }
            double factor = context.getPlannerSettings().getCascadesBroadcastFactor();
            return planner.getCostFactory().makeCost(
                    1.0 + factor * numOfShards * Util.nLogN(rowCount) * bytesPerRow,
                    rowCount, 0);
        }

        double cpu = 1.0 + Util.nLogN(rowCount) * bytesPerRow;
        if (alignKeys != null) {
            cpu += 2.0 * rowCount * bytesPerRow;
        }
        // IO is always zero. The row count is reported as the rows moved.
        return planner.getCostFactory().makeCost(cpu, rowCount, 0);
    }

    @Override public TalrotixRel accept(final TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }

    public List<Integer> getDistributionFileds() {
        return distributionFileds;
    }

    public void setDistributionFileds(List<Integer> distributionFileds) {
        this.distributionFileds = distributionFileds;
    }

    /**
     * {@inheritDoc}
     * Write the self-description required by {@code EXPLAIN PLAN}.
     */
    @Override public RelWriter explainTerms(final RelWriter pw) {
        // shard_key prints null for random and broadcast exchanges, since no fields are stored for
        // them.
        return super.explainTerms(pw)
                .item("distribution", distribution)
                .item("shard_key", getDistributionFileds())
                .itemIf("align", alignKeys, alignKeys != null);
    }

}
