/*
 * Physical INTERSECT node for the cost-based planner. Calcite's Intersect supplies the self-cost.
 * Both trait hooks forward this node and their arguments unchanged to TalrotixSetOpDistribution.
 * copy rebuilds the node on the same cluster and carries over the distribution context object.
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
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Physical INTERSECT. Sharding requirements and derivation go to TalrotixSetOpDistribution, shared
 * with minus and union.
 */
public class TalrotixPIntersect extends Intersect implements TalrotixRel, PhysicalNode
{
    /**
     * Starts as a context built with two false flags and an empty list. copy hands the same object
     * to the new node instead of building another.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    public static Logger log = LoggerFactory.getLogger(TalrotixPIntersect.class);

    public TalrotixPIntersect(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelNode> inputs,
            boolean all)
    {
        super(cluster, traitSet, inputs, all);
    }

    @Override
    public TalrotixPIntersect copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all)
    {
        TalrotixPIntersect intersectNode = new TalrotixPIntersect(getCluster(), traitSet, inputs, all);
        // Assigns the reference, so the original and the copy share one context. A change made
        // through either node is seen by both.
        intersectNode.relDistCtxt = relDistCtxt;
        return intersectNode;
    }

    /**
     * Rows of this node are represented as Object arrays.
     */
    public Class<Object[]> getElementType()
    {
        return Object[].class;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq)
    {
        // Uses the Intersect default cost, not a Talrotix-specific formula.
        return super.computeSelfCost(planner, mq);
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle)
    {
        // Double dispatch: the shuttle's overload for TalrotixPIntersect decides what happens to
        // this node.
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

    /**
     * BOTH makes the planner call deriveTraits with the traits of each input in turn, not only the
     * first.
     */
    @Override
    public DeriveMode getDeriveMode()
    {
        return DeriveMode.BOTH;
    }
}
