/*
 * Physical join node costed as a sort of each input followed by one linear merge pass, exposed
 * through the Talrotix rel interface so a TalrotixRelShuttle can visit it. Each instance carries a
 * distribution context, and copy hands that context to the new node by reference, so a node and
 * its copies share one context object. Rows are typed as Object arrays.
 */
package org.apache.calcite.rel.physical;

import com.talrotix.planner.TalrotixPlannerContext;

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

public class TalrotixEquiJoin extends Join implements TalrotixRel {
	public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());

  public TalrotixEquiJoin(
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

  public static Logger log = LoggerFactory.getLogger(TalrotixEquiJoin.class);

  /** Deprecated version of the constructor. Use {@link TalrotixEquiJoin#TalrotixEquiJoin(RelOptCluster, RelTraitSet, RelNode, RelNode, RexNode, Set, JoinRelType)} instead. */
  @Deprecated
  public TalrotixEquiJoin(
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
	  // Runs after the delegated constructor has already set the field, so a node built this way
	  // also ends up with a fresh context of its own.
	  this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
  }


  @Override public TalrotixEquiJoin copy(RelTraitSet traitSet, RexNode conditionExpr,  RelNode left, RelNode right, JoinRelType joinType,
                                 boolean semiJoinDone) {
    final TalrotixPlannerContext plannerContext =  (TalrotixPlannerContext) left.getCluster().getPlanner().getContext();
    // variablesSet is taken from this node rather than from the arguments, so correlation
    // variables carry over unchanged to the copy.
    final TalrotixEquiJoin newNode = new TalrotixEquiJoin(getCluster(), traitSet, left, right, conditionExpr, variablesSet, joinType);
	newNode.relDistCtxt = relDistCtxt; 
	return newNode;
  }

  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    final double lRowCount = mq.getRowCount(left);
    final double rRowCount = mq.getRowCount(right);
    
    // Natural-log n·log n sort estimate: 100 left rows give 100 × ln 100 ≈ 460.5, and a one-row
    // input costs 0.
    final double lSortCost = lRowCount * Math.log(lRowCount);
    final double rSortCost = rRowCount * Math.log(rRowCount);

    // With 100 left and 10 right rows, the total is 460.5 + 23.0 + 110 ≈ 593.5. That total goes
    // into the CPU slot below, while the row slot uses this join's own estimated output and I/O is
    // 0.
    final double mergeCost = lRowCount + rRowCount;
    double totalCost = lSortCost + rSortCost + mergeCost;
    double rowCount = mq.getRowCount(this);

    RelOptCost cost;
    
    	cost =  planner.getCostFactory().makeCost(rowCount, totalCost, 0);
    log.debug("Talrotix EquiJoin cost:" + cost + " left rows:" + mq.getRowCount(left).doubleValue() + "right rows: " + mq.getRowCount(right).doubleValue());
 
    return cost;
  }

  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    // Double dispatch: the shuttle picks its overload for this concrete class.
    return shuttle.visit(this);
  }

}
