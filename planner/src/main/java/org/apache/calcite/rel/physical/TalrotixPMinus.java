/*
 * Physical MINUS (set difference) node with the same structure as the intersect node. Calcite's
 * Minus supplies the cost. Sharding requests from the parent and derivation from each child are
 * both forwarded to TalrotixSetOpDistribution. copy keeps the cluster and shares the distribution
 * context with the new node.
 */
package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPMinus extends Minus implements TalrotixRel, PhysicalNode
{
    /**
     * Begins with both flags false and an empty list. copy passes on this same object.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    public static Logger log = LoggerFactory.getLogger(TalrotixPMinus.class);

    public TalrotixPMinus(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            boolean all)
    {
        super(cluster, traitSet, inputs, all);
    }

    @Override
    public TalrotixPMinus copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all)
    {
        TalrotixPMinus minusNode = new TalrotixPMinus(getCluster(), traitSet, inputs, all);
        // The copy references the same context object, so later updates through either node affect
        // both.
        minusNode.relDistCtxt = relDistCtxt;
        return minusNode;
    }

    public Class<Object[]> getElementType()
    {
        return Object[].class;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq)
    {
        // Self-cost is Minus's default rather than a Talrotix formula.
        return super.computeSelfCost(planner, mq);
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle)
    {
        return shuttle.visit(this);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required)
    {
        return TalrotixSetOpDistribution.passThrough(this, required);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal)
    {
        return TalrotixSetOpDistribution.derive(this, childTraits, childOrdinal);
    }

    @Override
    public DeriveMode getDeriveMode()
    {
        return DeriveMode.BOTH;
    }
}
