package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for co-locating the window functions of a project with the
 * {@code PARTITION BY} keys of its input.
 */
public final class WindowPartitionColocation {
  private WindowPartitionColocation() {
  }

  /**
   * Enabled only with a Talrotix context, non-null settings, distributed ops on and cascades on.
   */
  public static boolean isEnabled(RelOptCluster cluster) {
    Object ctx = cluster.getPlanner().getContext();
    if (!(ctx instanceof TalrotixPlannerContext)) {
      return false;
    }
    PlannerSettings ps = ((TalrotixPlannerContext) ctx).getPlannerSettings();
    return ps != null
      && ps.isDistributedOpsEnabled()
      && TalrotixLeafDistribution.cascadesOn(cluster);
  }

  /**
   * @return each non-empty PARTITION BY set made only of input refs in {@code p},
   *         with the number of window calls using it; empty when there are none.
   */
  public static Map<ImmutableBitSet, Integer> partitionSets(Project p) {
    Map<ImmutableBitSet, Integer> counts = new LinkedHashMap<>();
    RexShuttle counter = new RexShuttle() {
      @Override public RexNode visitOver(RexOver over) {
        List<RexNode> partition = over.getWindow().partitionKeys;
        ImmutableBitSet.Builder s = ImmutableBitSet.builder();
        // An empty PARTITION BY is never counted. A single non-input-ref key drops that whole
        // window.
        boolean plain = !partition.isEmpty();
        for (RexNode k : partition) {
          if (k instanceof RexInputRef) {
            s.set(((RexInputRef) k).getIndex());
          } else {
            plain = false;
          }
        }
        if (plain) {
          // Windows with the same key set add up. Insertion order is kept for iteration.
          counts.merge(s.build(), 1, Integer::sum);
        }
        // Descending into the operands also counts windows nested inside this one.
        return super.visitOver(over);
      }
    };
    for (RexNode expr : p.getProjects()) {
      expr.accept(counter);
    }
    return counts;
  }

  /**
   * The intersection when there is a common key, otherwise the most frequent PARTITION BY
   * (narrowest wins ties). Null when any key is not a shard-compatible input field.
   */
  public static @Nullable List<Integer> requiredKeys(Project p) {
    Map<ImmutableBitSet, Integer> windows = partitionSets(p);
    if (windows.isEmpty()) {
      return null;
    }
    ImmutableBitSet required = null;
    for (ImmutableBitSet s : windows.keySet()) {
      // All sets are intersected; {0,1} and {1,2} give {1}.
      required = required == null ? s : required.intersect(s);
    }
    if (required.isEmpty()) {
      required = null;
      int best = -1;
      for (Map.Entry<ImmutableBitSet, Integer> e : windows.entrySet()) {
        ImmutableBitSet s = e.getKey();
        int count = e.getValue();
        // Since best starts at -1, the first entry is always taken, so required is set before any
        // cardinality is compared. Ties go to fewer columns, then to the lower set by compareTo.
        if (count > best
          || (count == best && s.cardinality() < required.cardinality())
          || (count == best && s.cardinality() == required.cardinality()
            && s.compareTo(required) < 0)) {
          required = s;
          best = count;
        }
      }
    }
    List<Integer> keys = new ArrayList<>(required.asList());
    for (int k : keys) {
      // One key that is out of range or not shard-compatible rejects the whole result.
      if (k >= p.getInput().getRowType().getFieldCount()
        || !TalrotixJoinUtils.isFieldShardCompatible(
            p.getInput().getRowType().getFieldList().get(k))) {
        return null;
      }
    }
    return keys;
  }

  /** Required keys, when the input spreads across shards on them. */
  public static @Nullable List<Integer> windowKeys(Project p) {
    List<Integer> keys = requiredKeys(p);
    if (keys != null
      && NestedAggregateColocation.spreadsAcrossShards(p.getInput(), keys)) {
      return keys;
    }
    return null;
  }

  /**
   * Engine-reshard count: none when the child is BROADCAST or SINGLETON, or when every
   * PARTITION BY set contains the child's HASH keys. Otherwise one reshard if the uncovered
   * sets share a common key, else one per uncovered set.
   */
  public static int engineReshards(Project p, @Nullable ShardingTrait input) {
    if (input != null
      && (input.getType() == ShardingTrait.Type.BROADCAST
        || input.getType() == ShardingTrait.Type.SINGLETON)) {
      return 0;
    }
    // A HASH trait with no keys counts as unknown, so every set is uncovered.
    ImmutableBitSet key = input != null
      && input.getType() == ShardingTrait.Type.HASH
      && !input.getKeys().isEmpty()
      ? ImmutableBitSet.of(input.getKeys())
      : null;
    List<ImmutableBitSet> uncovered = new ArrayList<>();
    for (ImmutableBitSet s : partitionSets(p).keySet()) {
      // A set is covered when it holds all hash keys: with hash on {0}, {0,1} is covered and {2}
      // is not.
      if (key == null || !s.contains(key)) {
        uncovered.add(s);
      }
    }
    if (uncovered.isEmpty()) {
      return 0;
    }
    ImmutableBitSet common = uncovered.get(0);
    for (ImmutableBitSet s : uncovered) {
      common = common.intersect(s);
    }
    // {1,2} and {2,3} share {2}, giving one reshard; {1} and {3} give two.
    return common.isEmpty() ? uncovered.size() : 1;
  }
}
