/*
 * Physical join node for arbitrary join conditions, costed as a comparison of every left row
 * against every right row. It is built like the equi-join node: a deprecated constructor maps
 * variable names to correlation ids, and copy keeps this node's correlation variables and shares
 * its distribution context object. A TalrotixRelShuttle visits it through accept, and rows are
 * typed as Object arrays.
 */
package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPredicateJoin extends Join implements TalrotixRel {
	/**
	 * Default distribution context has two false flags and an empty list; copies share this object
	 * by reference.
	 */
	public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

  public TalrotixPredicateJoin(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RelNode left,
      RelNode right,
      RexNode condition,
      Set<CorrelationId> variablesSet,
      JoinRelType joinType) {
    super(
        cluster,
        traitSet,
        left,
        right,
        condition,
		variablesSet,
        joinType);

  }

  public static Logger log = LoggerFactory.getLogger(TalrotixPredicateJoin.class);

  /** Deprecated version of the constructor. Use {@link TalrotixPredicateJoin#TalrotixPredicateJoin(RelOptCluster, RelTraitSet, RelNode, RelNode, RexNode, Set, JoinRelType)} instead. */
  @Deprecated
  public TalrotixPredicateJoin(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      RelNode left,
      RelNode right,
      RexNode condition,
      JoinRelType joinType,
      Set<String> variablesStopped) {

	  this(
	        cluster,
	        traitSet,
	        left,
	        right,
	        condition,
			CorrelationId.setOf(variablesStopped),
	        joinType);
	  // Replaces the context that the delegated constructor already set, leaving a fresh one with
	  // two false flags and an empty list.
	  this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
  }


  @Override public TalrotixPredicateJoin copy(RelTraitSet traitSet, RexNode conditionExpr,  RelNode left, RelNode right, JoinRelType joinType,
                                 boolean semiJoinDone) {
    // Correlation variables come from this node rather than from the arguments.
    final TalrotixPredicateJoin pJoin = new TalrotixPredicateJoin(getCluster(), traitSet, left, right, conditionExpr, variablesSet, joinType);
    pJoin.relDistCtxt = this.relDistCtxt;
	return pJoin;
  }

  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    final double lRowCount = mq.getRowCount(left);
    final double rRowCount = mq.getRowCount(right);
    
    // Every left row is compared against every right row
    double totalCost = lRowCount * rRowCount;
    // For example, 1,000 left rows and 50 right rows give 50,000 as the CPU part. The row part is
    // the join's own estimated output, and I/O is 0.
    double rowCount = mq.getRowCount(this);

    RelOptCost cost;
    
    	cost =  planner.getCostFactory().makeCost(rowCount, totalCost, 0);
    // Row counts are fetched again only to build the debug message.
    log.debug("Talrotix PredicateJoin cost:" + cost + " left rows:" + mq.getRowCount(left).doubleValue() + "right rows: " + mq.getRowCount(right).doubleValue());
 
    
    return cost;
  }

  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    // Double dispatch to the shuttle's overload for this class.
    return shuttle.visit(this);
  }

}
