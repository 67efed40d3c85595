package org.apache.calcite.rel.metadata;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.util.BuiltInMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Non-cumulative cost for joins with non-equi conditions.
 *
 * <p>For such joins the cost's row count is the estimated join output row
 * count, with the Cartesian product ({@code left_rows * right_rows}) used
 * as CPU cost. Other joins use {@code computeSelfCost}.</p>
 */
public class TalrotixRelMdNonCumulativeCost
    implements MetadataHandler<BuiltInMetadata.NonCumulativeCost> {

  /**
   * Registered reflectively against the NON_CUMULATIVE_COST method, so only the Join handler here
   * is picked up.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.NON_CUMULATIVE_COST.method,
          new TalrotixRelMdNonCumulativeCost());

  private TalrotixRelMdNonCumulativeCost() {}

  @Override
  public MetadataDef<BuiltInMetadata.NonCumulativeCost> getDef() {
    return BuiltInMetadata.NonCumulativeCost.DEF;
  }

  public @Nullable RelOptCost getNonCumulativeCost(Join rel, RelMetadataQuery mq) {
    // Only joins with non-equi conjuncts take this path. All others keep computeSelfCost.
    if (rel.getCondition() != null
        && !rel.analyzeCondition().nonEquiConditions.isEmpty()) {
      // Join has non-equi conditions: use the estimated output row count
      // as the cost's row count instead of the Cartesian product.
      final Double l = mq.getRowCount(rel.getLeft());
      final Double r = mq.getRowCount(rel.getRight());
      if (l == null || r == null) {
        return rel.computeSelfCost(rel.getCluster().getPlanner(), mq);
      }
      // Starts from the Cartesian product, which stays in place when the join row count fails or
      // is null. CPU is always l * r and IO is zero. For example, 1000 x 200 gives CPU 200,000.
      double rowCount = l * r;
      try {
        final Double rc = mq.getRowCount(rel);
        if (rc != null) {
          rowCount = rc;
        }
      } catch (Throwable e) {
        // fall back to Cartesian if row count also fails
      }
      return rel.getCluster().getPlanner().getCostFactory()
          .makeCost(rowCount, l * r, 0);
    }
    return rel.computeSelfCost(rel.getCluster().getPlanner(), mq);
  }
}
