/*
 * Join node in the Talrotix convention that carries a distribution context and works out its own
 * cost. computeSelfCost prices the join two ways from the input row counts, a sort-and-merge
 * estimate and a pairwise estimate. It keeps the lower one as judged by the cost factory's isLt,
 * adds one unit to each cost part and logs the result at debug level. copy keeps variablesSet from
 * this node and shares its context object.
 */
package org.apache.calcite.rel.logical;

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

/**
 * Sub-class of Join for the Talrotix calling convention.
 */
public class TalrotixJoin extends Join implements TalrotixRel {
  public static Logger log = LoggerFactory.getLogger(TalrotixJoin.class);

  public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(
          false, false, new ArrayList<>());

  /*
   * TalrotixJoin Constructor.
   */
  public TalrotixJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition,
          Set<CorrelationId> variablesSet, JoinRelType joinType) {
    super(cluster, traitSet, left, right, condition, variablesSet, joinType);
  }

  /*
   * Deprecated constructor taking variable names.
   */
  @Deprecated
  public TalrotixJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition,
          JoinRelType joinType, Set<String> variablesStopped) {
    // The names are turned into correlation ids before delegating. This constructor then assigns a
    // fresh context with the same starting values as the field initializer.
    this(cluster, traitSet, left, right, condition, CorrelationId.setOf(variablesStopped), joinType);
    this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
  }

  /*
   * Copies of new TalrotixJoin with provided traits.
   */
  @Override
  public TalrotixJoin copy(RelTraitSet traitSet, RexNode condition, RelNode left, RelNode right, JoinRelType joinType,
          boolean semiJoinDone) {
    // semiJoinDone is not passed on, and variablesSet comes from this node rather than the caller.
    TalrotixJoin newTalrotixJoin = new TalrotixJoin(getCluster(), traitSet, left, right, condition, variablesSet,
            joinType);
    newTalrotixJoin.relDistCtxt = this.relDistCtxt;
    return newTalrotixJoin;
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

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner,
                                      RelMetadataQuery mq) {

    double lRowCount = mq.getRowCount(left).doubleValue();
    double rRowCount = mq.getRowCount(right).doubleValue();

    // The estimate is n·ln(n) per input for sorting plus one pass over both inputs for the merge.
    // With 100 rows on each side this is about 460.5 + 460.5 + 200 = 1121.
    double lSortCost = lRowCount * Math.log(lRowCount);
    double rSortCost = rRowCount * Math.log(rRowCount);
    double mergeCost = lRowCount + rRowCount;
    double totalCost = lSortCost + rSortCost + mergeCost;

    RelOptCost eJoinCost = planner.getCostFactory().makeCost(
            mq.getRowCount(this).doubleValue(), totalCost, 0);

     // The pairwise estimate is the product of the row counts, 10000 for the same 100-by-100 case.
     // Both costs use the join's own row count as the first value and 0 as the third.
     totalCost = mq.getRowCount(left).doubleValue() *
            mq.getRowCount(right).doubleValue();

    RelOptCost pJoinCost = planner.getCostFactory().makeCost(
            mq.getRowCount(this).doubleValue(), totalCost, 0);

    RelOptCost cost = pJoinCost;
    // eJoinCost is kept only when the cost factory ranks it strictly below pJoinCost; on a tie, or
    // in any other case, pJoinCost is used.
    if (eJoinCost.isLt(pJoinCost)) {
        cost = eJoinCost;
    }

    cost = cost.plus(planner.getCostFactory().makeCost(1.0, 1.0, 1.0));

      log.debug("Talrotix JOIN cost:" + cost + " left rows:" + mq.getRowCount(left).doubleValue() + "right rows: " + mq.getRowCount(right).doubleValue());

      return cost;
  }
}
