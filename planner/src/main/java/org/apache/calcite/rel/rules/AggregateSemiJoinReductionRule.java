package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Rewrites an INNER JOIN with an AGGREGATE child by pushing a semi-join
 * reducer below the aggregate.
 *
 * <p>Pattern:</p>
 * <pre>
 *   INNER JOIN
 *     /      \
 *   OTHER    AGGREGATE(GROUP BY join_key)
 *                |
 *             AGG INPUT
 * </pre>
 * becomes:
 * <pre>
 *   INNER JOIN
 *     /      \
 *   OTHER    AGGREGATE            (same group keys and calls)
 *              |
 *        SEMI JOIN               (reducer pushed below aggregate)
 *          /    \
 *    AGG INPUT  PROJECT
 *                 |
 *             SELECT join_key FROM OTHER
 * </pre>
 *
 * <p>The semi-join reduces the aggregate input to only rows whose join key
 * exists on the other side of the join. The outer join and its condition
 * remain unchanged.</p>
 */
public class AggregateSemiJoinReductionRule extends RelOptRule {

  public static final AggregateSemiJoinReductionRule INSTANCE =
      new AggregateSemiJoinReductionRule();

  private AggregateSemiJoinReductionRule() {
    super(operand(LogicalJoin.class, any()),
        RelFactories.LOGICAL_BUILDER,
        "AggregateSemiJoinReductionRule");
  }

  private static RelNode unwrap(RelNode rel) {
    return rel instanceof HepRelVertex ? ((HepRelVertex) rel).getCurrentRel() : rel;
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    LogicalJoin join = call.rel(0);
    if (join.getJoinType() != JoinRelType.INNER) {
      return false;
    }
    RelNode left = unwrap(join.getLeft());
    RelNode right = unwrap(join.getRight());
    // Match when either side is a LogicalAggregate (right side preferred)
    LogicalAggregate agg;
    if (right instanceof LogicalAggregate) {
      agg = (LogicalAggregate) right;
    } else if (left instanceof LogicalAggregate) {
      agg = (LogicalAggregate) left;
    } else {
      return false;
    }
    // Guard: don't fire if the aggregate's input is already a SEMI join,
    // which indicates this rule already fired on this aggregate
    RelNode aggInput = unwrap(agg.getInput());
    if (aggInput instanceof LogicalJoin
        && ((LogicalJoin) aggInput).getJoinType() == JoinRelType.SEMI) {
      return false;
    }
    return true;
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalJoin join = call.rel(0);

    if (!isToggleEnabled(join.getCluster())) {
      return;
    }

    RelNode leftChild = unwrap(join.getLeft());
    RelNode rightChild = unwrap(join.getRight());

    // Identify which child is the LogicalAggregate and which is the "other" side
    boolean aggOnRight;
    if (rightChild instanceof LogicalAggregate) {
      aggOnRight = true;
    } else if (leftChild instanceof LogicalAggregate) {
      aggOnRight = false;
    } else {
      return;
    }

    LogicalAggregate agg = (LogicalAggregate) (aggOnRight ? rightChild : leftChild);
    RelNode otherSide = aggOnRight ? leftChild : rightChild;

    // Only handle aggregates with GROUP BY
    int groupCount = agg.getGroupCount();
    if (groupCount == 0) {
      return;
    }
    // Only handle simple GROUP BY (no GROUPING SETS)
    if (agg.getGroupSets().size() != 1) {
      return;
    }
    ImmutableBitSet groupSet = agg.getGroupSet();

    // Compute field offsets in the join's output
    int leftFieldCount = leftChild.getRowType().getFieldCount();
    int aggFieldOffset = aggOnRight ? leftFieldCount : 0;
    int otherFieldOffset = aggOnRight ? 0 : leftFieldCount;
    int otherFieldCount = otherSide.getRowType().getFieldCount();
    int aggFieldCount = agg.getRowType().getFieldCount();

    // Decompose the join condition into conjunctions and collect equi-pairs
    // between the group key columns and columns on the other side.
    // Map: agg input column index -> other side column index
    RelNode aggInput = unwrap(agg.getInput());
    Map<Integer, Integer> aggInputToOtherCol = new LinkedHashMap<>();
    List<RexNode> conjuncts = RelOptUtil.conjunctions(join.getCondition());
    for (RexNode conj : conjuncts) {
      if (conj.getKind() != SqlKind.EQUALS
          || !(conj instanceof RexCall)) {
        continue;
      }
      RexCall eq = (RexCall) conj;
      if (eq.getOperands().size() != 2) {
        continue;
      }
      RexNode op0 = eq.getOperands().get(0);
      RexNode op1 = eq.getOperands().get(1);
      if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexInputRef)) {
        continue;
      }
      int idx0 = ((RexInputRef) op0).getIndex();
      int idx1 = ((RexInputRef) op1).getIndex();

      // One must reference the agg side, other must reference the non-agg side
      int aggOutCol;
      int otherCol;
      if (idx0 >= aggFieldOffset && idx0 < aggFieldOffset + aggFieldCount
          && idx1 >= otherFieldOffset && idx1 < otherFieldOffset + otherFieldCount) {
        aggOutCol = idx0 - aggFieldOffset;
        otherCol = idx1 - otherFieldOffset;
      } else if (idx1 >= aggFieldOffset && idx1 < aggFieldOffset + aggFieldCount
          && idx0 >= otherFieldOffset && idx0 < otherFieldOffset + otherFieldCount) {
        aggOutCol = idx1 - aggFieldOffset;
        otherCol = idx0 - otherFieldOffset;
      } else {
        continue;
      }

      // Map the aggregate output column to its input column via groupSet
      if (aggOutCol >= groupCount) {
        continue; // not a GROUP BY column — skip
      }
      int aggInputCol = groupSet.nth(aggOutCol);
      aggInputToOtherCol.putIfAbsent(aggInputCol, otherCol);
    }

    if (aggInputToOtherCol.isEmpty()) {
      return;
    }

    // Cardinality check: only add the semi-join reducer if the other side's
    // row count is small relative to the aggregate input's distinct key count.
    RelMetadataQuery mq = call.getMetadataQuery();
    Double otherRowCount = mq.getRowCount(otherSide);
    ImmutableBitSet aggInputCols = ImmutableBitSet.of(
        aggInputToOtherCol.keySet().stream().mapToInt(Integer::intValue).toArray());
    Double aggInputDistinct = mq.getDistinctRowCount(aggInput, aggInputCols, null);

    if (otherRowCount == null || aggInputDistinct == null
        || aggInputDistinct <= 0) {
      return;
    }

    // If both row count and distinct count are at most 1, statistics are
    // likely missing; apply the rewrite without the threshold check.
    boolean statsLikelyMissing = otherRowCount <= 1.0 && aggInputDistinct <= 1.0;
    if (!statsLikelyMissing) {
      double threshold = getThreshold(join.getCluster());
      double cardinalityRatio = otherRowCount / aggInputDistinct;
      if (cardinalityRatio >= threshold) {
        return; // ratio too high — semi-join would not significantly reduce
      }
    }

    // Build the semi-join reducer: SELECT key FROM other_side
    RelBuilder relBuilder = call.builder();
    RexBuilder rexBuilder = relBuilder.getRexBuilder();

    relBuilder.push(otherSide);
    List<RexNode> dedupFields = new ArrayList<>(aggInputToOtherCol.size());
    // Project the join key columns from the other side, in the same order
    // as the aggregate input keys.
    for (Integer otherColIndex : aggInputToOtherCol.values()) {
      dedupFields.add(relBuilder.field(otherColIndex));
    }
    relBuilder.project(dedupFields);
    RelNode otherProjection = relBuilder.build();

    // Semi-join the aggregate input against the projected keys so only rows
    // with a matching key on the other side remain.
    relBuilder.push(aggInput);
    relBuilder.push(otherProjection);
    int aggInputFieldCount = aggInput.getRowType().getFieldCount();

    // Build join condition: agg_input.key_col = projection.key_col
    List<RexNode> semiJoinConds = new ArrayList<>(aggInputToOtherCol.size());
    int projKeyIdx = 0;
    for (Integer aggInputCol : aggInputToOtherCol.keySet()) {
      RexNode aggKey = rexBuilder.makeInputRef(
          aggInput.getRowType().getFieldList().get(aggInputCol).getType(), aggInputCol);
      RexNode projKey = rexBuilder.makeInputRef(
          otherProjection.getRowType().getFieldList().get(projKeyIdx).getType(),
          aggInputFieldCount + projKeyIdx);
      semiJoinConds.add(
          rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, aggKey, projKey));
      projKeyIdx++;
    }

    relBuilder.join(JoinRelType.SEMI,
        semiJoinConds.size() == 1 ? semiJoinConds.get(0) : relBuilder.and(semiJoinConds));
    RelNode reducedInput = relBuilder.build();

    // Recreate the aggregate on top of the reduced input
    RelNode newAgg = LogicalAggregate.create(reducedInput,
        agg.getHints(),
        agg.getGroupSet(),
        agg.getGroupSets(),
        agg.getAggCallList());

    // Recreate the join with the new aggregate child
    RelNode newJoin = aggOnRight
        ? LogicalJoin.create(leftChild, newAgg, join.getHints(),
            join.getCondition(), join.getVariablesSet(), join.getJoinType())
        : LogicalJoin.create(newAgg, rightChild, join.getHints(),
            join.getCondition(), join.getVariablesSet(), join.getJoinType());

    call.transformTo(newJoin);
  }

  private static boolean isToggleEnabled(RelOptCluster cluster) {
    Object ctx = cluster.getPlanner().getContext();
    if (!(ctx instanceof TalrotixPlannerContext)) {
      return false;
    }
    return ((TalrotixPlannerContext) ctx).getPlannerSettings()
        .isUseAggregateSemiJoinReduction();
  }

  private static double getThreshold(RelOptCluster cluster) {
    Object ctx = cluster.getPlanner().getContext();
    if (!(ctx instanceof TalrotixPlannerContext)) {
      return 0.5;
    }
    return ((TalrotixPlannerContext) ctx).getPlannerSettings()
        .getAggregateSemiJoinReductionThreshold();
  }
}
