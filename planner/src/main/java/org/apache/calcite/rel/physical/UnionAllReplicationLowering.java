package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

/**
 * Lowering for UNION ALL nodes whose inputs have mixed physical placement.
 *
 * <p>If a UNION ALL has both replicated and non-replicated inputs, a
 * distribution is derived from the union's row type. If it is a broadcast
 * distribution, the non-replicated inputs are wrapped in a
 * {@link TalrotixExchange} with a BROADCAST trait; otherwise the replicated
 * inputs are wrapped in a {@link TalrotixExchange} with the matching HASH
 * trait. Unions whose inputs are all replicated or all non-replicated are
 * left untouched.
 */
public final class UnionAllReplicationLowering {
  private UnionAllReplicationLowering() {}

  public static RelNode lower(final RelNode root) {
    return root.accept(new RelShuttleImpl() {
      @Override
      public RelNode visit(final RelNode other) {
        // Children are rewritten first, so nested unions are lowered before the outer union counts
        // replicated inputs.
        final RelNode visited = super.visitChildren(other);
        if (visited instanceof Union && ((Union) visited).all) {
          return lowerOne((Union) visited);
        }
        return visited;
      }
    });
  }

  /** Whether the subtree's resolved physical placement is BROADCAST. */
  public static boolean isPhysicallyReplicated(final RelNode node) {
    final ShardingTrait t = PhysicalPlacement.resolve(node);
    // A null placement counts as not replicated.
    return t != null && t.getType() == ShardingTrait.Type.BROADCAST;
  }

  private static boolean isReplicated(final RelNode node) {
    return isPhysicallyReplicated(node);
  }

  private static RelNode lowerOne(final Union union) {
    // Count how many inputs are replicated
    int replicated = 0;
    for (final RelNode in : union.getInputs()) {
      if (isReplicated(in)) {
        replicated++;
      }
    }

    // If none or all are replicated, leave unchanged
    if (replicated == 0 || replicated == union.getInputs().size()) {
      return union;
    }

    // Mixed: some replicated, some partitioned. Determine which direction to convert.
    final RelDistribution dist = TalrotixJoinUtils.getRelDistributionByRowType(
        union.getRowType().getFieldList());
    // Direction comes from the union's row type, not from its inputs: broadcast replicates the
    // partitioned inputs, and anything else hashes the replicated ones on the distribution's keys.
    final boolean replicateOthers = dist.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED;

    final List<RelNode> newInputs = new ArrayList<>();
    for (final RelNode in : union.getInputs()) {
      final boolean repl = isReplicated(in);
      final boolean needConversion = replicateOthers ? !repl : repl;

      if (needConversion) {
        final TalrotixExchange ex = TalrotixExchange.create(in, dist, dist.getKeys());
        final ShardingTrait target = replicateOthers ?
            ShardingTrait.BROADCAST :
            ShardingTrait.hash(dist.getKeys());
        newInputs.add(ex.copy(ex.getTraitSet().replace(target), ex.getInputs()));
      } else {
        newInputs.add(in);
      }
    }
    // The union keeps its own trait set; only its inputs change.
    return union.copy(union.getTraitSet(), newInputs, union.all);
  }
}
