package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.config.PlannerSettings;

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
 * Helpers for co-locating the partition columns of window functions
 * ({@link RexOver}) in a project across shards.
 */
public final class WindowPartitionColocation {
  private WindowPartitionColocation() {
  }

  /**
   * Requires a Talrotix planner context with non-null settings, distributed ops enabled, and
   * cascades on.
   */
  public static boolean isEnabled(RelOptCluster cluster) {
    Object ctx = cluster.getPlanner().getContext();
    if (!(ctx instanceof TalrotixPlannerContext)) {
      return false;
    }
    PlannerSettings ps = ((TalrotixPlannerContext) ctx).getPlannerSettings();
    return ps != null && ps.isDistributedOpsEnabled()
        && TalrotixLeafDistribution.cascadesOn( cluster );
  }

  /**
   * The partition column-set of every {@link RexOver} reachable from the
   * given project whose partition keys are all plain input references, keyed
   * by the input column indexes and mapped to how often each set occurs.
   */
  public static Map<ImmutableBitSet, Integer> partitionSets(Project project) {
    // Insertion order follows first occurrence, so iteration is deterministic.
    Map<ImmutableBitSet, Integer> counts = new LinkedHashMap<>();
    RexShuttle counter = new RexShuttle() {
      @Override public RexNode visitOver(RexOver over) {
        List<RexNode> partition = over.getWindow().partitionKeys;
        ImmutableBitSet.Builder keys = ImmutableBitSet.builder();
        // A window without PARTITION BY is not counted. Any key that is not a plain input
        // reference excludes the whole window.
        boolean plain = !partition.isEmpty();
        for (RexNode key : partition) {
          if (key instanceof RexInputRef) {
            keys.set( ((RexInputRef) key).getIndex() );
          } else {
            plain = false;
          }
        }
        if (plain) {
          counts.merge( keys.build(), 1, Integer::sum );
        }
        // Descending into the operands also counts windows nested inside this one.
        return super.visitOver( over );
      }
    };
    for (RexNode expr : project.getProjects()) {
      expr.accept( counter );
    }
    return counts;
  }

  /**
   * Picks a shared partition column-set to co-locate on: the intersection of
   * all partitionings, or, if that is empty, the most frequent partitioning
   * (ties go to the smaller set, then to the lower set). Returns null if there
   * are no partitionings or a chosen column is not shard compatible.
   */
  public static @Nullable List<Integer> requiredKeys(Project project) {
    Map<ImmutableBitSet, Integer> windows = partitionSets( project );
    if (windows.isEmpty()) {
      return null;
    }
    ImmutableBitSet chosen = null;
    for (ImmutableBitSet set : windows.keySet()) {
      // For example, {1,2} and {1,3} intersect to {1}.
      chosen = chosen == null ? set : chosen.intersect( set );
    }
    // chosen is non-null here because windows is non-empty.
    if (chosen.isEmpty()) {
      chosen = null;
      // best starts at -1, so the first entry always wins on count before chosen is dereferenced.
      int best = -1;
      for (Map.Entry<ImmutableBitSet, Integer> e : windows.entrySet()) {
        ImmutableBitSet set = e.getKey();
        final int count = e.getValue();
        // For example, {1}×2 and {2,3}×2 pick {1}, because equal counts favor the smaller set.
        if (count > best
            || (count == best
            && (set.cardinality() < chosen.cardinality()
            || (set.cardinality() == chosen.cardinality()
            && set.compareTo( chosen ) < 0)))) {
          chosen = set;
          best = count;
        }
      }
    }
    final List<Integer> keys = new ArrayList<>( chosen.asList() );
    for (Integer key : keys) {
      // One incompatible or out-of-range column rejects the whole choice instead of dropping just
      // that column.
      if (key >= project.getInput().getRowType().getFieldCount()
          || !TalrotixJoinUtils.isFieldShardCompatible(
          project.getInput().getRowType().getFieldList().get( key ) )) {
        return null;
      }
    }
    return keys;
  }

  /**
   * The partition columns to co-locate on, provided they spread across
   * shards; otherwise null.
   */
  public static @Nullable List<Integer> windowKeys(Project project) {
    List<Integer> keys = requiredKeys( project );
    // Keys are returned only when NestedAggregateColocation.spreadsAcrossShards accepts them for
    // the input.
    if (keys != null
        && NestedAggregateColocation.spreadsAcrossShards( project.getInput(), keys )) {
      return keys;
    }
    return null;
  }

  /**
   * The number of re-shards needed for partitionings not covered by the
   * input's hash keys: 0 for a broadcast or singleton input or when all are
   * covered, 1 when the uncovered partitionings share a column, and otherwise
   * the number of uncovered partitionings.
   */
  public static int engineReshards(Project project, @Nullable ShardingTrait input) {
    // A broadcast or singleton input already holds all rows of every partition on one shard.
    if (input != null && (input.getType() == ShardingTrait.Type.BROADCAST
        || input.getType() == ShardingTrait.Type.SINGLETON)) {
      return 0;
    }
    // Only a HASH trait with keys counts as coverage. A null or any other trait leaves every
    // partitioning uncovered.
    final ImmutableBitSet inputKeys =
        input != null && input.getType() == ShardingTrait.Type.HASH
            && !input.getKeys().isEmpty()
            ? ImmutableBitSet.of( input.getKeys() ) : null;
    final List<ImmutableBitSet> uncovered = new ArrayList<>();
    for (ImmutableBitSet set : partitionSets( project ).keySet()) {
      // A set is covered when it contains every hash key. For example, hash {1} covers {1,2} but
      // not {2}, since equal partition values imply equal hash values.
      if (inputKeys == null || !set.contains( inputKeys )) {
        uncovered.add( set );
      }
    }
    if (uncovered.isEmpty()) {
      return 0;
    }
    ImmutableBitSet common = uncovered.get( 0 );
    for (ImmutableBitSet set : uncovered) {
      common = common.intersect( set );
    }
    // For example, uncovered {1,2} and {1,3} share {1}, giving 1. Uncovered {1} and {2} give 2.
    return common.isEmpty() ? uncovered.size() : 1;
  }
}
