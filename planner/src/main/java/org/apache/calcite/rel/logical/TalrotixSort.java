/*
 * A sort in the Talrotix convention with optional offset and fetch. The constructor asserts the
 * convention and starts with an empty distribution context, and copy makes the new node share the
 * original's context object.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexNode;

public class TalrotixSort extends Sort implements TalrotixRel {
    public TalrotixRelDistributionContext relDistCtxt;

    public TalrotixSort(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RelCollation collation, RexNode offset,
                        RexNode fetch) {
        super(cluster, traitSet, input, collation, offset, fetch);
        // Checked only with assertions enabled; a trait set of any other convention fails here.
        assert getConvention() instanceof TalrotixConvention;
        // Starts with an empty list, where the table scan's default uses null.
        relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    @Override
    public TalrotixSort copy(RelTraitSet traitSet, RelNode newInput, RelCollation newCollation, RexNode offset,
                             RexNode fetch) {
        TalrotixSort sortNode = new TalrotixSort(getCluster(), traitSet, newInput, newCollation, offset, fetch);
        // The reference is shared, not duplicated, so a change made to the context through either
        // node shows in both.
        sortNode.relDistCtxt = this.relDistCtxt;
        return sortNode;
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
