/*
 * A union in the Talrotix convention whose all flag keeps duplicates when true. copy reuses this
 * node's cluster and hints and makes the new node share the source's distribution context.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

public class TalrotixUnion extends Union implements TalrotixRel {
    /**
     * Default context with an empty list, replaced on copies by the source node's shared object.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

    public TalrotixUnion(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints,
                         List<RelNode> inputs, boolean all) {
        super(cluster, traitSet, hints, inputs, all);

    }

    @Override
    public TalrotixUnion copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
        // Only traits, inputs and the all flag can change through copy; the hints always come from
        // this node.
        TalrotixUnion unionNode = new TalrotixUnion(getCluster(), traitSet, hints, inputs, all);
        unionNode.relDistCtxt = relDistCtxt;
        return unionNode;
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    @Override public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
