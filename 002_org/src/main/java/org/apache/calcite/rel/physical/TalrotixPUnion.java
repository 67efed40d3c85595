/*
 * Physical union node for the Talrotix planner that passes hints, inputs and the all flag to the
 * core union. It adds a partialDistinct flag, whose comment limits de-duplication to this union
 * alone. copy rebuilds the node with this node's hints, then carries over partialDistinct and
 * shares the same distribution context object.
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
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPUnion extends Union implements TalrotixRel {
	public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
	public boolean partialDistinct ;  // Only have de-dupe on this particular union alone
  public TalrotixPUnion(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      List<RelHint> hints,
      List<RelNode> inputs,
      boolean all) {
    super(
        cluster,
        traitSet,
        hints,
        inputs,
        all);
	  // The five-argument form always leaves partialDistinct false; the six-argument constructor
	  // is the way to set it at creation.
	  partialDistinct = false;
  }

  public TalrotixPUnion(
	      RelOptCluster cluster,
	      RelTraitSet traitSet,
	      List<RelHint> hints,
	      List<RelNode> inputs,
	      boolean all, boolean partialDistinct) {
	    super(
	        cluster,
	        traitSet,
	        hints,
	        inputs,
	        all);
	    this.partialDistinct = partialDistinct; 
  }
  public static Logger log = LoggerFactory.getLogger(TalrotixPUnion.class);

  @Override public TalrotixPUnion copy(RelTraitSet traitSet,
		      List<RelNode> inputs, boolean all) {
     // The five-argument constructor resets partialDistinct to false, so the flag is reassigned
     // after construction; otherwise copies made during planning would lose it.
     final TalrotixPUnion unionNode = new TalrotixPUnion(getCluster(), traitSet, hints,  inputs, all);
     unionNode.relDistCtxt = this.relDistCtxt;
     unionNode.partialDistinct = this.partialDistinct;
     return unionNode; 
  }

  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Core union cost; partialDistinct does not change it.
    return super.computeSelfCost(planner, mq);
  }

  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    // Double dispatch to the shuttle's overload for this class.
    return shuttle.visit(this);
  }

}
