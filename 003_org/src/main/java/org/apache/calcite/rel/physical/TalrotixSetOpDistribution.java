package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

/**
 * Shared set-operation distribution helpers for UNION (commutative) and
 * EXCEPT / INTERSECT (non-commutative).
 */
public final class TalrotixSetOpDistribution {

  /**
   * Column indexes usable as hash keys: shard-compatible fields whose name is null or lacks
   * "__KI_FUNC". For example, fields [a, b__KI_FUNC, c] with a and c compatible give [0, 2]. The
   * result may be empty, and SHARDED conversion then declines.
   */
  public static List<Integer> collocationKeys(RelDataType rowType) {
    List<Integer> keys = new ArrayList<>();
    List<RelDataTypeField> fields = rowType.getFieldList();
    for (int i = 0; i < fields.size(); i++) {
      RelDataTypeField f = fields.get(i);
      if (f.getName() == null || !f.getName().contains("__KI_FUNC")) {
        if (TalrotixJoinUtils.isFieldShardCompatible(f)) {
          keys.add(i);
        }
      }
    }
    return keys;
  }

  private TalrotixSetOpDistribution() {
  }

  /** Whether {@code input} already yields one row per distinct value of every
   *  column, resolving a {@link RelSubset} to its original rel where present. */
  public static boolean producesDistinct(RelNode input) {
    RelNode n = input;
    if (n instanceof RelSubset && ((RelSubset) n).getOriginal() != null) {
      n = ((RelSubset) n).getOriginal();
    }
    // An aggregate's group keys are distinct by construction.
    if (n instanceof Aggregate) {
      return true;
    }
    if (n instanceof Intersect) {
      return !((Intersect) n).all;
    }
    if (n instanceof Minus) {
      return !((Minus) n).all;
    }
    if (n instanceof Union) {
      return !((Union) n).all;
    }
    // Other rels count as distinct only if metadata answers TRUE for all columns together. An
    // unknown (null) answer, or a row with zero columns, counts as not distinct.
    int fieldCount = input.getRowType().getFieldCount();
    return fieldCount > 0
        && Boolean.TRUE.equals(
            input.getCluster().getMetadataQuery().areColumnsUnique(input,
                ImmutableBitSet.range(fieldCount)));
  }

  /**
   * Partial DISTINCT insertion for a member that will be DISTINCT-ed above:
   * wraps {@code talrotixInput} in a partial-distinct aggregate grouping on
   * every column.
   *
   * Only applies to non-ALL set operations with partial distinct enabled, and
   * only when the original input does not already yield distinct rows (see
   * {@link #producesDistinct}).
   *
   * Inputs with a BINARY column or no columns get no aggregate.
   */
  public static RelNode wrapPartialDistinct(RelNode talrotixInput,
      RelNode originalInput, boolean all, boolean partialDistinctEnabled) {
    // ALL keeps duplicates, so a distinct step below would change the result.
    if (all || !partialDistinctEnabled) {
      return talrotixInput;
    }
    // Already distinct: a further aggregation would be duplicated work.
    if (producesDistinct(originalInput)) {
      return talrotixInput;
    }
    // Any BINARY column suppresses the aggregate for the whole input.
    for (RelDataTypeField f : talrotixInput.getRowType().getFieldList()) {
      if (f.getType().getSqlTypeName() == SqlTypeName.BINARY) {
        return talrotixInput;
      }
    }
    int n = talrotixInput.getRowType().getFieldCount();
    if (n == 0) {
      return talrotixInput;
    }
    // Groups on every column with a single grouping set and no aggregate calls. For example, 3
    // fields give {0, 1, 2}.
    ImmutableBitSet groupSet = ImmutableBitSet.range(n);
    try {
      return new TalrotixAggregate(talrotixInput.getCluster(),
          talrotixInput.getTraitSet(), ImmutableList.of(), talrotixInput,
          groupSet, ImmutableList.of(groupSet),
          new ArrayList<>(), true);
    } catch (InvalidRelException e) {
      // Fall back to the unwrapped input.
      return talrotixInput;
    }
  }

  /**
   * Pass-through: a BROADCAST or HASH requirement maps onto every input; any
   * other requirement is not passed through.
   */
  public static Pair<RelTraitSet, List<RelTraitSet>> passThrough(SetOp op, RelTraitSet required) {
    // A null result means no pass-through. This also applies when the requirement has no sharding
    // trait.
    ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
    if (req == null) {
      return null;
    }
    if (req.getType() == ShardingTrait.Type.BROADCAST) {
      List<RelTraitSet> insB = new ArrayList<>();
      for (RelNode in : op.getInputs()) {
        insB.add(in.getTraitSet().replace(ShardingTrait.BROADCAST));
      }
      return Pair.of(op.getTraitSet().replace(ShardingTrait.BROADCAST), insB);
    }
    if (req.getType() != ShardingTrait.Type.HASH) {
      return null;
    }
    List<RelTraitSet> ins = new ArrayList<>();
    for (RelNode in : op.getInputs()) {
      // Set-op inputs line up with the output column by position, so the same key indexes hold for
      // every input.
      ins.add(in.getTraitSet().replace(ShardingTrait.hash(req.getKeys())));
    }
    return Pair.of(op.getTraitSet().replace(ShardingTrait.hash(req.getKeys())), ins);
  }

  /**
   * Derive: output follows the BROADCAST or HASH distribution of the given
   * child, and every other child is required to match it.
   */
  public static Pair<RelTraitSet, List<RelTraitSet>> derive(
      SetOp op, RelTraitSet childTraits, int childOrdinal) {
    // Trait types other than BROADCAST or HASH give null.
    ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
    if (cd == null) {
      return null;
    }
    List<RelNode> inputs = op.getInputs();
    if (cd.getType() == ShardingTrait.Type.BROADCAST) {
      List<RelTraitSet> insB = new ArrayList<>();
      for (int i = 0; i < inputs.size(); i++) {
        // The deriving child keeps its full trait set as given. Only its siblings are re-traited.
        insB.add(i == childOrdinal
            ? childTraits : inputs.get(i).getTraitSet().replace(ShardingTrait.BROADCAST));
      }
      return Pair.of(op.getTraitSet().replace(ShardingTrait.BROADCAST), insB);
    }
    if (cd.getType() != ShardingTrait.Type.HASH) {
      return null;
    }
    List<RelTraitSet> ins = new ArrayList<>();
    for (int i = 0; i < inputs.size(); i++) {
      // For example, child 0 at HASH[1] on a 3-input op makes inputs 1 and 2 required HASH[1], and
      // the output HASH[1].
      ins.add(i == childOrdinal
          ? childTraits : inputs.get(i).getTraitSet().replace(ShardingTrait.hash(cd.getKeys())));
    }
    // hash() builds a KeySource.ANY trait, so a STRICT or VIA_REPLICATED source on the child does
    // not carry to the output.
    return Pair.of(op.getTraitSet().replace(ShardingTrait.hash(cd.getKeys())), ins);
  }
}
