/*
 * Physical intersect node for the Talrotix planner. It keeps the core intersect semantics and
 * cost, types rows as Object arrays and lets a TalrotixRelShuttle visit it. copy builds a node
 * with the given traits and inputs and hands over the distribution context by reference, so the
 * original and its copies share one context object.
 */
package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPIntersect extends Intersect implements TalrotixRel {
	/**
	 * Starts as a context built from two false flags and an empty list until copy or other code
	 * replaces it.
	 */
	public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

  public TalrotixPIntersect(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      List<RelNode> inputs,
      boolean all) {
    super(
        cluster,
        traitSet,
        inputs,
        all);

  }

  public static Logger log = LoggerFactory.getLogger(TalrotixPIntersect.class);

  @Override public TalrotixPIntersect copy(RelTraitSet traitSet,
		      List<RelNode> inputs, boolean all) {
     final TalrotixPIntersect pIntersectNode = new TalrotixPIntersect(getCluster(), traitSet, inputs, all);
     pIntersectNode.relDistCtxt = this.relDistCtxt;
     return pIntersectNode;
  }

  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Defers to the core intersect cost, so no Talrotix-specific estimate applies here.
    return super.computeSelfCost(planner, mq);
  }

  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    // Double dispatch to the shuttle's overload for this class.
    return shuttle.visit(this);
  }

}
