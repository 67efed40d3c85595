package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;

/**
 * A sharding physical property describing how a row stream is spread
 * across shards.
 *
 * <p>Supported shapes: {@code ANY} (no requirement), {@code HASH} (rows
 * co-located by a set of integer key field indices), {@code RANDOM} (arbitrary
 * row spread), {@code BROADCAST} (the full row stream available on every
 * shard), {@code SINGLETON} (the whole stream lives on a single shard) and
 * {@code HASH_NVL} (an order-independent hash over two keys).
 *
 * @see ShardingTraitDef
 */
public final class ShardingTrait implements RelTrait {

    /**
     * Declaration order is not used by any comparison here; satisfies() and equals() work by
     * explicit type checks.
     */
    public enum Type { ANY, RANDOM, HASH, BROADCAST, SINGLETON, HASH_NVL }

    public static final ShardingTrait ANY =
            new ShardingTrait(Type.ANY, ImmutableList.of());

    public static final ShardingTrait RANDOM =
            new ShardingTrait(Type.RANDOM, ImmutableList.of());

    public static final ShardingTrait BROADCAST =
            new ShardingTrait(Type.BROADCAST, ImmutableList.of());

    public static final ShardingTrait SINGLETON =
            new ShardingTrait(Type.SINGLETON, ImmutableList.of());

    private final Type type;

    /** Field indices of the shard key for a hash trait; empty otherwise. */
    private final ImmutableList<Integer> keys;

    /**
     * Whether a hash distribution is a <em>physical materialization</em> &mdash;
     * the dataset is already stored on the shards by this hash.
     */
    private final boolean materialized;

    /**
     * Non-materialized by default, so the shared constants and hash() all carry a false flag.
     */
    private ShardingTrait(final Type type, final List<Integer> keys) {
        this(type, keys, false);
    }

    private ShardingTrait(final Type type, final List<Integer> keys, final boolean materialized) {
        this.type = type;
        // copyOf detaches the trait from the caller's list, so later edits to that list cannot
        // change equals() or hashCode(); null elements are rejected.
        this.keys = ImmutableList.copyOf(keys);
        this.materialized = materialized;
    }

    /** Creates a HASH sharding trait over the given field indices. */
    public static ShardingTrait hash(final List<Integer> keys) {
        return new ShardingTrait(Type.HASH, keys);
    }

    /** Creates a physically-materialized HASH trait over the given field indices. */
    public static ShardingTrait hashMaterialized(final List<Integer> keys) {
        return new ShardingTrait(Type.HASH, keys, true);
    }

    /** Returns a HASH trait with a different key list but the same materialization
     *  flag. */
    public ShardingTrait withKeys(final List<Integer> keys) {
        // Always builds a HASH trait, even when called on a HASH_NVL or non-hash trait; only the
        // materialization flag carries over.
        return new ShardingTrait(Type.HASH, keys, materialized);
    }

    /** Whether this distribution is a physical materialization. */
    public boolean isMaterialized() {
        return materialized;
    }

    /**
     * Order-independent hash trait over two integer keys.
     *
     * <p>Canonicalized to keys sorted ascending so that
     * {@code hashNvl(1, 0).satisfies(hashNvl(0, 1))} holds.
     */
    public static ShardingTrait hashNvl(final int keyA, final int keyB) {
        // For example, hashNvl(5, 2) and hashNvl(2, 5) both hold [2, 5]; equal keys give [k, k].
        return new ShardingTrait(Type.HASH_NVL,
                (keyA <= keyB) ? ImmutableList.of(keyA, keyB) : ImmutableList.of(keyB, keyA));
    }

    public Type getType() { return type; }

    public ImmutableList<Integer> getKeys() { return keys; }

    @Override
    public RelTraitDef getTraitDef() {
        return ShardingTraitDef.INSTANCE;
    }

    @Override
    public boolean satisfies(final RelTrait trait) {
        if (!(trait instanceof ShardingTrait)) {
            return false;
        }
        final ShardingTrait req = (ShardingTrait) trait;
        // Checked before the switch, so every trait, ANY included, satisfies an ANY requirement.
        if (req.type == Type.ANY) {
            return true;
        }
        switch (type) {
            // The materialization flag is not compared, so HASH[0] and HASH_MATERIALIZED[0]
            // satisfy each other.
            case HASH:
                // A hash trait satisfies only the identically keyed hash trait.
                return req.type == Type.HASH && keys.equals(req.keys);
            case HASH_NVL:
                // Keys are canonicalized ascending at construction, so
                // equal-as-sets is equal-as-list.
                return req.type == Type.HASH_NVL && keys.equals(req.keys);
            case BROADCAST:
                // The full row stream on every shard also satisfies a RANDOM
                // requirement.
                return req.type == Type.BROADCAST || req.type == Type.RANDOM;
            case RANDOM:
                return req.type == Type.RANDOM;
            case SINGLETON:
                return req.type == Type.SINGLETON;
            default:
                // Only ANY reaches here, and req is never ANY at this point, so ANY satisfies
                // nothing but ANY.
                return equals(req);
        }
    }

    @Override
    public void register(final RelOptPlanner planner) {
        // Physical property enforced by ShardingTraitDef.convert().
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals() so equal traits hash alike.
        return (type.hashCode() * 31 + keys.hashCode()) * 31
                + (materialized ? 1 : 0);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShardingTrait)) {
            return false;
        }
        final ShardingTrait that = (ShardingTrait) obj;
        return this.type == that.type
                && this.keys.equals(that.keys)
                && this.materialized == that.materialized;
    }

    @Override
    public String toString() {
        if (type == Type.HASH) {
            // Include the materialization flag so distinct traits render to
            // distinct strings.
            return (materialized ? "HASH_MATERIALIZED" : "HASH") + keys;
        }
        if (type == Type.HASH_NVL) {
            return "HASH_NVL" + keys;
        }
        return type.toString();
    }
}
