/*
 * A node of literal rows in the Talrotix convention. Each instance derives its distribution
 * context from metadata when it is constructed, and copy then replaces that context with the
 * source node's.
 */
package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.metadata.TalrotixRelMdDistributionContext;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;

public class TalrotixValues extends Values implements TalrotixRel {
    public TalrotixRelDistributionContext relDistCtxt;
  /**
   * Creates a TalrotixValues.
   */
  public TalrotixValues(RelOptCluster cluster, RelDataType rowType, ImmutableList<ImmutableList<RexLiteral>> tuples,
                        RelTraitSet traitSet) {
    super(cluster, rowType, tuples, traitSet);
      // Running in the constructor means every instance, copies included, queries metadata once
      // during construction.
      TalrotixRelDistributionContext relDistributionContext = TalrotixRelMdDistributionContext._getDistributionContext(this, this.getCluster().getMetadataQuery(), false);
      relDistCtxt = relDistributionContext;
  }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // Values has no inputs; this is checked only when assertions are enabled.
        assert inputs.isEmpty();
        TalrotixValues valuesNode = new TalrotixValues(getCluster(), rowType, tuples, traitSet);
        // The copy shares the source's context object rather than keeping the one its own
        // constructor just derived.
        valuesNode.relDistCtxt = relDistCtxt;
        return valuesNode;
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
