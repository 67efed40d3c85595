/*
 * Minus set operation in the Talrotix convention that holds a distribution context; its
 * constructor takes the traits as given, without a convention check. copy builds a node with the
 * new traits, inputs and all flag, then reuses this node's context object, so a change to the
 * context is seen by every copy.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

/**
 * Sub-class of Minus for the Talrotix calling convention.
 */
public class TalrotixMinus extends Minus implements TalrotixRel {

  /**
   * Made once per instance by the field initializer; copy overwrites it.
   */
  public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(
          false, false, new ArrayList<>());

  /*
   * TalrotixMinus Constructor.
   */
  public TalrotixMinus(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
    super(cluster, traitSet, inputs, all);
  }

  /*
   * Copies of new TalrotixMinus with provided traits.
   */
  @Override
  public TalrotixMinus copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
    TalrotixMinus minusObj = new TalrotixMinus(getCluster(), traitSet, inputs, all);
    minusObj.relDistCtxt = this.relDistCtxt;
    return minusObj;
  }

  /*
   * Get the element type.
   */
  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  /*
   * Accept function definition
   */
  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }
}
