package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;

/**
 * Sharding trait for distributed query planning.
 *
 * Captures how data is distributed across MidaDex shards.
 * Used by the Cascades planner to decide where to place exchanges.
 */
public final class ShardingTrait implements RelTrait {

  public enum Type {
    /** No distribution requirement — matches everything. */
    ANY,
    /** Data is randomly distributed. */
    RANDOM,
    /** Data is hash-partitioned on specific key columns. */
    HASH,
    /** Data is broadcast to all shards. */
    BROADCAST,
    /** Data is on a single node (for final gather). */
    SINGLETON,
    /** Hash-partitioned on a canonically ordered pair of key slots, so
     *  {@code hashNvl(a, b)} and {@code hashNvl(b, a)} are the same
     *  partition scheme. */
    HASH_NVL,
    /** Sharded with no advertised key set. As a requirement it is satisfied
     *  by any HASH, HASH_NVL or RANDOM placement. */
    SHARDED
  }

  /** Trivial singletons to avoid allocation during planning. */
  public static final ShardingTrait ANY = new ShardingTrait(Type.ANY, ImmutableList.of());
  /**
   * Shared instances. Equality is by value, so newly built equal traits match them.
   */
  public static final ShardingTrait RANDOM = new ShardingTrait(Type.RANDOM, ImmutableList.of());
  public static final ShardingTrait BROADCAST = new ShardingTrait(Type.BROADCAST, ImmutableList.of());
  public static final ShardingTrait SINGLETON = new ShardingTrait(Type.SINGLETON, ImmutableList.of());
  public static final ShardingTrait SHARDED = new ShardingTrait(Type.SHARDED, ImmutableList.of());

  /**
   * Where a HASH claim's keys came from. A VIA_REPLICATED claim does not
   * satisfy a STRICT requirement.
   */
  public enum KeySource { ANY, VIA_REPLICATED, STRICT }

  private final Type type;
  private final ImmutableList<Integer> keys;
  private final KeySource source;

  /**
   * Key source defaults to ANY.
   */
  private ShardingTrait(Type type, List<Integer> keys) {
    this(type, keys, KeySource.ANY);
  }

  private ShardingTrait(Type type, List<Integer> keys, KeySource source) {
    this.type = type;
    // The key list is copied into an immutable list, so later changes to the caller's list do not
    // reach the trait.
    this.keys = ImmutableList.copyOf(keys);
    this.source = source;
  }

  public static ShardingTrait hash(List<Integer> keys) {
    return new ShardingTrait(Type.HASH, keys);
  }

  /** HASH whose key set was reached via a replicated input. */
  public static ShardingTrait hashViaReplicated(List<Integer> keys) {
    return new ShardingTrait(Type.HASH, keys, KeySource.VIA_REPLICATED);
  }

  /** HASH with a strict key set; not satisfied by a VIA_REPLICATED claim. */
  public static ShardingTrait hashStrict(List<Integer> keys) {
    return new ShardingTrait(Type.HASH, keys, KeySource.STRICT);
  }

  public KeySource getKeySource() {
    return source;
  }

  /** Same trait with a re-mapped key set; source kept. */
  public ShardingTrait withKeys(List<Integer> keys) {
    return new ShardingTrait(type, keys, source);
  }

  /** Canonical pair-NVL distribution: keys stored in ascending order so
   *  {@code hashNvl(a, b)} and {@code hashNvl(b, a)} satisfy each other. */
  public static ShardingTrait hashNvl(int keyA, int keyB) {
    // For example, hashNvl(5, 2) and hashNvl(2, 5) both store [2, 5] and are equal.
    return new ShardingTrait(Type.HASH_NVL,
        keyA <= keyB ? ImmutableList.of(keyA, keyB) : ImmutableList.of(keyB, keyA));
  }

  public Type getType() {
    return type;
  }

  public ImmutableList<Integer> getKeys() {
    return keys;
  }

  @Override
  public RelTraitDef getTraitDef() {
    return ShardingTraitDef.INSTANCE;
  }

  @Override
  public boolean satisfies(RelTrait trait) {
    if (!(trait instanceof ShardingTrait)) {
      return false;
    }
    ShardingTrait req = (ShardingTrait) trait;
    if (req.type == Type.ANY) {
      return true;
    }

    switch (type) {
      case HASH:
        // HASH keys must match in order, so [0, 1] does not satisfy [1, 0]. Only a VIA_REPLICATED
        // claim against a STRICT requirement fails on source. A STRICT claim satisfies a plain
        // HASH requirement.
        return req.type == Type.SHARDED
            || (req.type == Type.HASH && keys.equals(req.keys)
            // A VIA_REPLICATED key set never satisfies a STRICT requirement.
            && (source != KeySource.VIA_REPLICATED || req.source != KeySource.STRICT));
      case BROADCAST:
        // A BROADCAST claim does not satisfy SHARDED or HASH.
        return req.type == Type.BROADCAST;
      case RANDOM:
        return req.type == Type.RANDOM || req.type == Type.SHARDED;
      case SINGLETON:
        return req.type == Type.SINGLETON;
      case HASH_NVL:
        return req.type == Type.SHARDED
            || (req.type == Type.HASH_NVL && keys.equals(req.keys));
      // Covers ANY and SHARDED claims. A SHARDED claim satisfies only SHARDED, and an ANY claim
      // satisfies only an ANY requirement, which is handled above.
      default:
        return this.equals(req);
    }
  }

  @Override
  public void register(RelOptPlanner planner) {
    // No registration needed
  }

  @Override
  public int hashCode() {
    // Source is part of the hash, matching equals, so hash(k) and hashStrict(k) are distinct
    // traits.
    return (type.hashCode() * 31 + keys.hashCode()) * 31 + source.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ShardingTrait)) {
      return false;
    }
    ShardingTrait that = (ShardingTrait) obj;
    return this.type == that.type && this.keys.equals(that.keys)
        && this.source == that.source;
  }

  @Override
  public String toString() {
    if (type == Type.HASH) {
      // Prints, for example, HASH[0, 2], HASH_STRICT[0, 2] or HASH_VIA_REPLICATED[1].
      return (source == KeySource.ANY ? "HASH" : "HASH_" + source) + keys;
    }
    if (type == Type.HASH_NVL) {
      return "HASH_NVL" + keys;
    }
    return type.toString();
  }
}
