/*
 * Intersect set operation in the Talrotix convention that carries a distribution context; unlike
 * the filter and aggregate nodes, its constructor does not assert the convention. copy builds a
 * node with the new traits and inputs, then points it at this node's context object, so copies
 * share it.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

/*
 * Class for intersect operator of SET operations.
 */
public class TalrotixIntersect extends Intersect implements TalrotixRel {

  /**
   * Set by the field initializer before the constructor body runs; copy replaces it afterwards.
   */
  public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(
          false, false, new ArrayList<>());

  /*
   * TalrotixIntersect is constructor.
   */
  public TalrotixIntersect(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
    super(cluster, traitSet, inputs, all);
  }

  /*
   * TalrotixIntersect copy function to new instance.
   */
  @Override
  public TalrotixIntersect copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
    TalrotixIntersect intersectObj = new TalrotixIntersect(getCluster(), traitSet, inputs, all);
    intersectObj.relDistCtxt = this.relDistCtxt;
    return intersectObj;
  }

  /*
   * Get the element type.
   */
  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  /*
   * TalrotixIntersect accept function for node visitor.
   */
  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }
}
