package org.apache.calcite.rel.metadata;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.util.BuiltInMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Non-cumulative cost handler for joins.
 */
public class TalrotixRelMdNonCumulativeCost
                implements MetadataHandler<BuiltInMetadata.NonCumulativeCost> {

  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
                  BuiltInMethod.NON_CUMULATIVE_COST.method, new TalrotixRelMdNonCumulativeCost());

  private TalrotixRelMdNonCumulativeCost() {}

  @Override
  public MetadataDef<BuiltInMetadata.NonCumulativeCost> getDef() {
    return BuiltInMetadata.NonCumulativeCost.DEF;
  }

  /*
   Joins with non-equi conditions are costed from the row counts of both inputs
   instead of the join's self cost.
   */
  public @Nullable RelOptCost getNonCumulativeCost(Join rel, RelMetadataQuery mq) {
    // Non-equi joins cost rows as the join's own row estimate and CPU as the cross product. With
    // inputs of 100 and 50 rows, CPU is 5000.
    if(rel.getCondition() != null && !rel.analyzeCondition().nonEquiConditions.isEmpty()) {
      Double l = mq.getRowCount(rel.getLeft());
      Double r = mq.getRowCount(rel.getRight());
      // Without both input row counts, the join's self cost is used instead.
      if (l == null || r == null) {
        return rel.computeSelfCost(rel.getCluster().getPlanner(), mq);
      }

      double rowCount = l * r;
      // A failure in the join's row count estimate is ignored, and rows stay at l * r.
      try {
        Double rc = mq.getRowCount(rel);
        if (rc != null) {
          rowCount = rc;
        }
      } catch (Throwable t) {
        // Keep the cross-product estimate if the join's row count cannot be computed.
      }

      return withProbedRows(rel, mq, rel.getCluster().getPlanner().getCostFactory().makeCost(rowCount, l * r, 0));
    } else {
      return withProbedRows(rel, mq, rel.computeSelfCost(rel.getCluster().getPlanner(), mq));
    }
  }

  /**
   * Adds the number of rows probed on the left side of a semi or anti
   * {@link LogicalJoin} to the rows and CPU of its cost.
   *
   * @param rel the join for which to adjust the cost
   * @param mq the metadata query
   * @param cost the cost to adjust
   *
   * @return the adjusted cost, {@code null} if {@code cost} is null
   */
  private static @Nullable RelOptCost withProbedRows(Join rel,
                                                     RelMetadataQuery mq,
                                                     @Nullable RelOptCost cost) {
    final JoinRelType type = rel.getJoinType();
    // Only semi and anti LogicalJoins are adjusted. A null cost is passed through unchanged.
    if (cost == null || !(rel instanceof LogicalJoin) || (type != JoinRelType.SEMI && type != JoinRelType.ANTI)) {
      return cost;
    }

    Double probed = mq.getRowCount(rel.getLeft());
    // A missing or non-positive left row count leaves the cost unchanged.
    if (probed == null || probed <= 0) {
      return cost;
    }

    // With rows 10, CPU 20 and 100 probed rows, the result is rows 110 and CPU 120. IO is
    // unchanged.
    return rel.getCluster().getPlanner().getCostFactory().makeCost(cost.getRows() + probed, cost.getCpu() + probed, cost.getIo());
  }
}
