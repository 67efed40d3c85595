/*
 * Physical UNION node that also records a partialDistinct flag. Calcite's Union supplies the cost.
 * Trait pass-through and derivation are forwarded to TalrotixSetOpDistribution, which minus and
 * intersect also use. copy keeps the node's hints, shares its distribution context and carries
 * partialDistinct across, so planner rewrites do not lose either value.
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
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPUnion extends Union implements TalrotixRel, PhysicalNode
{
    /**
     * Starts as a context with two false flags and an empty list. Copies made through copy point
     * at this same object.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    /**
     * Set only by the six-argument constructor or by copy. The five-argument constructor leaves it
     * false.
     */
    public boolean partialDistinct;

    public static Logger log = LoggerFactory.getLogger(TalrotixPUnion.class);

    public TalrotixPUnion(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelHint> hints,
            List<RelNode> inputs,
            boolean all)
    {
        super(cluster, traitSet, hints, inputs, all);
        this.partialDistinct = false;
    }

    public TalrotixPUnion(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            List<RelHint> hints,
            List<RelNode> inputs,
            boolean all,
            boolean partialDistinct)
    {
        super(cluster, traitSet, hints, inputs, all);
        this.partialDistinct = partialDistinct;
    }

    @Override
    public TalrotixPUnion copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all)
    {
        // This builds through the five-argument constructor, which resets partialDistinct to
        // false. The next lines restore the flag and share the context, so dropping them would
        // lose both.
        TalrotixPUnion unionNode = new TalrotixPUnion(getCluster(), traitSet, hints, inputs, all);
        unionNode.relDistCtxt = relDistCtxt;
        unionNode.partialDistinct = partialDistinct;
        return unionNode;
    }

    public Class<Object[]> getElementType()
    {
        return Object[].class;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq)
    {
        // Union's default cost. Trait handling goes through TalrotixSetOpDistribution.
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
        // The required trait set is handed over unchanged, along with this node.
        return TalrotixSetOpDistribution.passThrough(this, required);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal)
    {
        // Gives TalrotixSetOpDistribution the traits of one input and that input's position.
        return TalrotixSetOpDistribution.derive(this, childTraits, childOrdinal);
    }

    @Override
    public DeriveMode getDeriveMode()
    {
        // BOTH lets derivation start from any input's traits, not only the first.
        return DeriveMode.BOTH;
    }
}
