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
 * Distribution helpers for set-ops: full-key collocation keys, partial-distinct
 * wrapping of set-op inputs, and sharding trait pass-through and derivation.
 */
public final class TalrotixSetOpDistribution {

    /**
     * Shard-compatible key list for a set-op's full-key collocation {@code hash}:
     * every field that passes {@link TalrotixJoinUtils#isFieldShardCompatible},
     * by ascending position, skipping fields whose name contains
     * {@code __KI_FUNC}.
     */
    public static List<Integer> collocationKeys(RelDataType rowType) {
        // Example: three compatible fields, where field 1's name contains __KI_FUNC, give [0,2].
        // An empty row type gives an empty list.
        List<Integer> keys = new ArrayList<>();
        List<RelDataTypeField> fields = rowType.getFieldList();
        for (int i = 0; i < fields.size(); i++) {
            RelDataTypeField f = fields.get(i);
            // A field with a null name is not skipped by this check. It still goes through the
            // compatibility test.
            if (f.getName() != null && f.getName().contains("__KI_FUNC")) {
                continue;
            }
            if (TalrotixJoinUtils.isFieldShardCompatible(f)) {
                keys.add(i);
            }
        }
        return keys;
    }

    private TalrotixSetOpDistribution() {
    }

    /**
     * True when the input stream is already deduplicated: an {@link Aggregate},
     * a non-ALL {@link Intersect}, {@link Minus} or {@link Union}, or an input
     * whose columns the metadata query reports as unique together. An input with
     * no fields is not considered distinct.
     */
    public static boolean producesDistinct(RelNode input) {
        // Unwrap a RelSubset to its original rel so the deduping-shape check below
        // sees the underlying node.
        RelNode n = input;
        // Only the shape checks use the unwrapped rel. The field count and uniqueness query below
        // still use the subset.
        if (n instanceof RelSubset) {
            RelNode orig = ((RelSubset) n).getOriginal();
            if (orig != null) {
                n = orig;
            }
        }
        if (n instanceof Aggregate) {
            return true;
        }
        // ALL forms may emit duplicates, so only the non-ALL forms count as distinct.
        if (n instanceof Intersect) {
            return !((Intersect) n).all;
        }
        if (n instanceof Minus) {
            return !((Minus) n).all;
        }
        if (n instanceof Union) {
            return !((Union) n).all;
        }
        int fieldCount = input.getRowType().getFieldCount();
        // Only a definite TRUE counts as unique; false or null means "may have
        // duplicates".
        return fieldCount > 0 && Boolean.TRUE.equals(input.getCluster().getMetadataQuery()
                .areColumnsUnique(input, ImmutableBitSet.range(fieldCount)));
    }

    /**
     * Wraps the set-op input with a partial-distinct {@link TalrotixAggregate}
     * that groups on every column of {@code talrotixInput}. Returns
     * {@code talrotixInput} unchanged for ALL, when partial distinct is disabled,
     * when {@code originalInput} already deduplicates ({@link #producesDistinct}),
     * when a column is BINARY, when there are no columns, or when the aggregate
     * cannot be built.
     */
    public static RelNode wrapPartialDistinct(RelNode talrotixInput,
            RelNode originalInput,
            boolean all,
            boolean partialDistinctEnabled) {
        // The flag checks run before the metadata query in producesDistinct.
        if (all || !partialDistinctEnabled) {
            return talrotixInput;
        }
        if (producesDistinct(originalInput)) {
            return talrotixInput;
        }
        // BINARY columns are not used as group keys.
        for (RelDataTypeField f : talrotixInput.getRowType().getFieldList()) {
            // Only SqlTypeName.BINARY is tested. Columns of every other type are grouped.
            if (f.getType().getSqlTypeName() == SqlTypeName.BINARY) {
                return talrotixInput;
            }
        }
        int n = talrotixInput.getRowType().getFieldCount();
        if (n == 0) {
            return talrotixInput;
        }
        // Groups on all columns, for example {0,1,2} for three fields, with one grouping set and
        // no aggregate calls. The output keeps the input's columns and drops duplicate rows.
        ImmutableBitSet groupSet = ImmutableBitSet.range(n);
        try {
            return new TalrotixAggregate(talrotixInput.getCluster(),
                    talrotixInput.getTraitSet(),
                    ImmutableList.of(),
                    talrotixInput,
                    groupSet,
                    ImmutableList.of(groupSet),
                    new ArrayList<>(),
                    true);
        } catch (InvalidRelException e) {
            // A construction failure falls back to the unwrapped input instead of failing
            // planning.
            return talrotixInput;
        }
    }

    /**
     * Pass-through of a required sharding trait. A required {@code broadcast} is
     * requested from every input and stamped on the set-op. A required
     * {@code hash(keys)} requests {@code hashMaterialized(keys)} from every input
     * and stamps the set-op with plain {@code hash(keys)}. Any other or missing
     * trait returns {@code null}.
     */
    public static Pair<RelTraitSet, List<RelTraitSet>> passThrough(
            final SetOp op, final RelTraitSet required) {
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        // A null return means no pass-through is offered.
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
            // Inputs are asked for the materialized variant while the set-op is stamped plain
            // hash. Both use the same keys in the same order.
            ins.add(in.getTraitSet().replace(ShardingTrait.hashMaterialized(req.getKeys())));
        }
        return Pair.of(op.getTraitSet().replace(ShardingTrait.hash(req.getKeys())), ins);
    }

    /**
     * Derives the set-op's traits from the traits of the child at
     * {@code childOrdinal}: that child keeps its traits, and every other input is
     * requested at {@code broadcast} (for a broadcast child) or at
     * {@code hashMaterialized(keys)} (for a hash child). The set-op is stamped
     * {@code broadcast} or plain {@code hash(keys)} respectively.
     *
     * @return {@code Pair(parentTrait, [perInputTraits])}, or {@code null} when the
     *         child has no sharding trait or one of another type.
     */
    public static Pair<RelTraitSet, List<RelTraitSet>> derive(final SetOp op,
            final RelTraitSet childTraits, final int childOrdinal) {
        ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
        // A null return means nothing can be derived from this child.
        if (cd == null) {
            return null;
        }
        List<RelNode> inputs = op.getInputs();
        if (cd.getType() == ShardingTrait.Type.BROADCAST) {
            List<RelTraitSet> insB = new ArrayList<>();
            for (int i = 0; i < inputs.size(); i++) {
                // The child at childOrdinal keeps its full trait set, including traits other than
                // sharding.
                insB.add(i == childOrdinal ? childTraits
                        : inputs.get(i).getTraitSet().replace(ShardingTrait.BROADCAST));
            }
            return Pair.of(op.getTraitSet().replace(ShardingTrait.BROADCAST), insB);
        }
        // Only broadcast and hash children derive traits. Any other sharding type yields null.
        if (cd.getType() != ShardingTrait.Type.HASH) {
            return null;
        }
        List<RelTraitSet> ins = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            ins.add(i == childOrdinal ? childTraits
                    : inputs.get(i).getTraitSet().replace(ShardingTrait.hashMaterialized(cd.getKeys())));
        }
        return Pair.of(op.getTraitSet().replace(ShardingTrait.hash(cd.getKeys())), ins);
    }
}

// End TalrotixSetOpDistribution.java
