package org.apache.calcite.rel.physical;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitDef;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

/**
 * Trait definition for ShardingTrait.
 */
public final class ShardingTraitDef extends RelTraitDef<ShardingTrait> {

  public static final ShardingTraitDef INSTANCE = new ShardingTraitDef();

  private ShardingTraitDef() {
  }

  @Override
  public Class<ShardingTrait> getTraitClass() {
    return ShardingTrait.class;
  }

  @Override
  public String getSimpleName() {
    return "sharding";
  }

  @Override
  public ShardingTrait getDefault() {
    return ShardingTrait.ANY;
  }

  @Override
  public boolean canConvert(RelOptPlanner planner, ShardingTrait from,
      ShardingTrait to) {
    // Always convertible; convert() returns null where it cannot enforce.
    return true;
  }

  @Override
  public RelNode convert(RelOptPlanner planner, RelNode rel, ShardingTrait toTrait,
      boolean allowInfiniteCostConverters) {
    // Check if rel already satisfies the requested trait
    ShardingTrait cur = rel.getTraitSet().getTrait(INSTANCE);
    // An existing claim that satisfies the requirement needs no exchange. A rel with no sharding
    // trait falls through to enforcement.
    if (cur != null && cur.satisfies(toTrait)) {
      return rel;
    }

    switch (toTrait.getType()) {
    case HASH:
      // Every key must be a distinct, in-range, shard-compatible field of the
      // current row type; record-id carriers are never re-hashed.
      {
      List<Integer> keys = toTrait.getKeys();
      if (TalrotixJoinUtils.carriesRecordId(rel)) {
        return null;
      }
      Set<Integer> seen = new HashSet<>();
      for (int k : keys) {
        // For example, with 3 fields, keys [0, 3] fail as out of range and [1, 1] fail as a
        // duplicate. Any failure returns null.
        if (k < 0 || k >= rel.getRowType().getFieldCount() || !seen.add(k)
            || !TalrotixJoinUtils.isFieldShardCompatible(
                rel.getRowType().getFieldList().get(k))) {
          return null;
        }
      }
      TalrotixExchange ex = TalrotixExchange.create(rel,
          RelDistributions.hash(keys), keys);
      // A key order that is not ascending is kept as the alignment keys.
      if (!isAscending(keys)) {
        // Keys here are distinct, so [2, 0] are stored as align keys while [0, 2] are not.
        ex.setAlignKeys(keys);
      }
      // A STRICT requirement marks the exchange required and keeps the
      // strict trait on its output.
      if (toTrait.getKeySource() == ShardingTrait.KeySource.STRICT) {
        ex.setRequired(true);
        // Without this step the output would carry a plain HASH trait and could be matched by
        // weaker claims.
        return ex.copy(ex.getTraitSet().replace(ShardingTrait.hashStrict(keys)),
            ex.getInputs());
      }
      // A VIA_REPLICATED requirement source is not kept; the output is a plain HASH.
      return ex.copy(ex.getTraitSet().replace(ShardingTrait.hash(keys)),
          ex.getInputs());
      }
    case BROADCAST:
      // Track rows are not broadcast.
      if (EndpointOpUtil.isTrackType(rel.getRowType())) {
        return null;
      }
      // The exchange takes the requested trait's keys.
      RelNode ex = TalrotixExchange.create(rel, RelDistributions.BROADCAST_DISTRIBUTED,
          toTrait.getKeys());
      // The output carries exactly the requested trait, keys included.
      return ex.copy(ex.getTraitSet().replace(toTrait), ex.getInputs());
    case SHARDED:
      // Hash on the row type's collocation keys; no conversion when there are
      // none or the rel carries a record id.
      {
        // For example, fields [a, b__KI_FUNC, c] with a and c compatible hash on [0, 2].
        List<Integer> keys = TalrotixSetOpDistribution.collocationKeys(rel.getRowType());
        if (keys.isEmpty() || TalrotixJoinUtils.carriesRecordId(rel)) {
          return null;
        }
        TalrotixExchange sx = TalrotixExchange.create(rel,
            RelDistributions.hash(keys), keys);
        return sx.copy(sx.getTraitSet().replace(ShardingTrait.hash(keys)),
            sx.getInputs());
      }
    case ANY:
      // ANY places no requirement, so the rel is returned unchanged.
      return rel;
    default:
      // RANDOM, SINGLETON and HASH_NVL are never enforced here, even though canConvert always
      // returns true.
      return null;
    }
  }

  /** Whether the keys are strictly increasing. */
  private static boolean isAscending(List<Integer> keys) {
    // An empty or single-key list counts as ascending.
    for (int i = 1; i < keys.size(); i++) {
      if (keys.get(i) <= keys.get(i - 1)) {
        return false;
      }
    }
    return true;
  }
}
