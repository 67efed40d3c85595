package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

/**
 * Enforces that the two inputs of a Talrotix equi-join are physically hash-
 * partitioned on the equi-key pairs in {@link TalrotixEquiJoin#analyzeCondition}.
 *
 * <p>Inputs whose placement does not match get a hash exchange inserted. A hash
 * exchange over a replicated input next to a sharded side is dropped afterwards
 * where the join type allows it.
 */
public final class JoinCollocationLowering {

    private JoinCollocationLowering() {
    }

    public static RelNode lower(final RelNode root) {
        // Full recursive walk so every equi-join in the tree is visited.
        return visit(root);
    }

    /**
     * Post-order walk, so inner joins are repaired before the joins above them.
     */
    private static RelNode visit(RelNode node) {
        List<RelNode> newInputs = new ArrayList<>();
        boolean changed = false;
        for (RelNode in : node.getInputs()) {
            RelNode ni = visit(in);
            if (ni != in) {
                changed = true;
            }
            newInputs.add(ni);
        }
        RelNode out = changed ? node.copy(node.getTraitSet(), newInputs) : node;
        // Repair the join's input placement, then drop a reshard of a replicated side
        // that a sharded other side makes unnecessary.
        if (out instanceof TalrotixEquiJoin) {
            // Repair runs first so elision can also drop an exchange that repair just inserted.
            out = repair((TalrotixEquiJoin) out);
        }
        if (out instanceof TalrotixEquiJoin) {
            // Checked again because repair may have returned a copy.
            out = elideReplicatedReshard((TalrotixEquiJoin) out);
        }
        return out;
    }

    // A hash exchange over a replicated (BROADCAST) input is dropped when the other
    // side is sharded and the join type allows that side to stay replicated: the left
    // side may not stay replicated for LEFT, FULL, SEMI or ANTI joins, the right side
    // not for RIGHT or FULL joins. The left side is tried first.
    private static RelNode elideReplicatedReshard(TalrotixEquiJoin join) {
        // ASOF joins are never rewritten here, matching repair.
        if (TalrotixJoinUtils.containsAsOf(join.getCondition())) {
            return join;
        }
        JoinRelType jt = join.getJoinType();
        boolean leftOk = jt != JoinRelType.LEFT && jt != JoinRelType.FULL
                && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI;   // left may stay replicated
        boolean rightOk = jt != JoinRelType.RIGHT && jt != JoinRelType.FULL; // right may stay replicated
        RelNode left = join.getLeft();
        RelNode right = join.getRight();
        // At most one side is elided per call. The left side wins when both qualify.
        if (leftOk && isReshardOfReplicated(left) && isSharded(right)) {
            // The cast holds because isReshardOfReplicated already checked for TalrotixExchange.
            left = ((TalrotixExchange) left).getInput();
        } else if (rightOk && isReshardOfReplicated(right) && isSharded(left)) {
            right = ((TalrotixExchange) right).getInput();
        } else {
            return join;
        }
        return join.copy(join.getTraitSet(), ImmutableList.of(left, right));
    }

    private static boolean isReshardOfReplicated(RelNode node) {
        if (!(node instanceof TalrotixExchange)) {
            return false;
        }
        TalrotixExchange ex = (TalrotixExchange) node;
        if (ex.getDistribution().getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
            return false;
        }
        // Looks at the exchange's input, not the exchange, to tell whether the reshard started
        // from a replicated stream.
        ShardingTrait in = PhysicalPlacement.resolve(ex.getInput());
        return in != null && in.getType() == ShardingTrait.Type.BROADCAST;
    }

    private static boolean isSharded(RelNode node) {
        ShardingTrait placed = PhysicalPlacement.resolve(node);
        // A resolved placement decides alone. Candidates are consulted only when nothing resolves.
        if (placed != null) {
            return placed.getType() == ShardingTrait.Type.HASH;
        }
        for (ShardingTrait cand : PhysicalPlacement.resolveCandidates(node)) {
            if (cand.getType() == ShardingTrait.Type.HASH) {
                return true;
            }
        }
        return false;
    }

    private static RelNode repair(TalrotixEquiJoin join) {
        // ASOF joins are left unchanged.
        if (TalrotixJoinUtils.containsAsOf(join.getCondition())) {
            return join;
        }
        // Honor the join's stamped ShardingTrait; only when absent fall back to the
        // equi-keys.
        ShardingTrait stamp = join.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
        // Right-side fields appear in the join output shifted by nLeft.
        int nLeft = join.getLeft().getRowType().getFieldCount();
        JoinInfo ji = join.analyzeCondition();
        List<Integer> intendedLeft = new ArrayList<Integer>();
        List<Integer> intendedRight = new ArrayList<Integer>();
        if (stamp != null && stamp.getType() == ShardingTrait.Type.HASH && !stamp.getKeys().isEmpty()) {
            // Collocate on the stamped join keys. Each stamped key is in join-output
            // field order (left fields 0..nLeft-1, right fields from nLeft) and is
            // mapped to its equi-pair.
            for (int outKey : stamp.getKeys()) {
                int pos = -1;
                for (int i = 0; i < ji.leftKeys.size(); i++) {
                    // Example: nLeft=3, leftKeys=[1], rightKeys=[0]. Stamped key 1 (left) and
                    // stamped key 3 (right 0 shifted) both map to pair 0.
                    if (ji.leftKeys.get(i) == outKey || ji.rightKeys.get(i) + nLeft == outKey) {
                        pos = i;
                        break;
                    }
                }
                if (pos < 0) {
                    // A stamped key with no equi-pair leaves the join unchanged.
                    return join;
                }
                // Two stamped keys hitting the same pair, like 1 and 3 above, add that pair only
                // once. This keeps intendedLeft and intendedRight the same length.
                if (!intendedLeft.contains(ji.leftKeys.get(pos))) {
                    intendedLeft.add(ji.leftKeys.get(pos));
                    intendedRight.add(ji.rightKeys.get(pos));
                }
            }
            if (intendedLeft.isEmpty()) {
                return join;
            }
        } else {
            // Without a stamped hash only FULL joins with equi-keys are repaired.
            if (join.getJoinType() != JoinRelType.FULL || ji.leftKeys.isEmpty()) {
                return join;
            }
            // If both sides are already hashed on key lists of equal length whose
            // keys pair up position by position through the equi-keys, the join is
            // already collocated.
            ShardingTrait lp0 = PhysicalPlacement.resolve(join.getLeft());
            ShardingTrait rp0 = PhysicalPlacement.resolve(join.getRight());
            // Example: pairs (0,0),(1,1) with left hash[0,1] and right hash[1,0]. At p=0 the pair
            // (0,1) is absent, so the join is not treated as collocated.
            if (lp0 != null && rp0 != null
                    && lp0.getType() == ShardingTrait.Type.HASH
                    && rp0.getType() == ShardingTrait.Type.HASH
                    && lp0.getKeys().size() == rp0.getKeys().size()) {
                // Require the pair at the same position p on both sides
                // (lk[i]==lp0.keys[p] && rk[i]==rp0.keys[p]), not mere membership,
                // so cross-swapped pairs do not pass.
                boolean equated = true;
                for (int p = 0; p < lp0.getKeys().size(); p++) {
                    boolean pairFound = false;
                    for (int i = 0; i < ji.leftKeys.size(); i++) {
                        if (ji.leftKeys.get(i).equals(lp0.getKeys().get(p))
                                && ji.rightKeys.get(i).equals(rp0.getKeys().get(p))) {
                            pairFound = true;
                            break;
                        }
                    }
                    if (!pairFound) {
                        equated = false;
                        break;
                    }
                }
                if (equated) {
                    return join;
                }
            }
            // Collocate on the shard-compatible equi-key pairs; if none survive,
            // leave the join unchanged.
            for (int i = 0; i < ji.leftKeys.size(); i++) {
                // Each left key and each right key is used at most once. With pairs (0,2),(0,3),
                // only (0,2) is kept.
                if (intendedLeft.contains(ji.leftKeys.get(i)) || intendedRight.contains(ji.rightKeys.get(i))) {
                    continue;
                }
                if (TalrotixJoinUtils.isFieldShardCompatible(join.getLeft().getRowType().getFieldList()
                        .get(ji.leftKeys.get(i)))
                        && TalrotixJoinUtils.isFieldShardCompatible(join.getRight().getRowType().getFieldList()
                        .get(ji.rightKeys.get(i)))) {
                    intendedLeft.add(ji.leftKeys.get(i));
                    intendedRight.add(ji.rightKeys.get(i));
                }
            }
            if (intendedLeft.isEmpty()) {
                return join;
            }
        }
        JoinRelType jt = join.getJoinType();
        ShardingTrait lp = PhysicalPlacement.resolve(join.getLeft());
        ShardingTrait rp = PhysicalPlacement.resolve(join.getRight());
        // When both sides are broadcast, each may stay broadcast whatever the join type.
        boolean bothRepl = lp != null && rp != null
                && lp.getType() == ShardingTrait.Type.BROADCAST
                && rp.getType() == ShardingTrait.Type.BROADCAST;
        boolean leftBroadcastOk = jt != JoinRelType.LEFT && jt != JoinRelType.FULL
                && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI;
        boolean rightBroadcastOk = jt != JoinRelType.RIGHT && jt != JoinRelType.FULL;
        // intendedLeft and intendedRight are aligned by position, so both sides hash on matching
        // equi-pairs in the same order.
        RelNode left = ensurePlaced(join.getLeft(), intendedLeft, bothRepl || leftBroadcastOk);
        RelNode right = ensurePlaced(join.getRight(), intendedRight, bothRepl || rightBroadcastOk);
        if (left == join.getLeft() && right == join.getRight()) {
            return join;
        }
        return join.copy(join.getTraitSet(), ImmutableList.of(left, right));
    }

    // Ensure `input` is placed on hash(keys). The input is returned unchanged when its
    // placement is unknown, already acceptable, or a key is outside its row type;
    // otherwise it is wrapped in a hash exchange on the keys.
    private static RelNode ensurePlaced(RelNode input, List<Integer> keys, boolean broadcastOk) {
        ShardingTrait placed = PhysicalPlacement.resolve(input);
        // Unknown placement: no exchange is inserted.
        if (placed == null) {
            return input;
        }
        // Already broadcast and broadcast is legal for this side.
        if (placed.getType() == ShardingTrait.Type.BROADCAST && broadcastOk) {
            return input;
        }
        if (placed.getType() == ShardingTrait.Type.BROADCAST && keys.isEmpty()) {
            return input;
        }
        // Candidates are checked by ordered key equality before the resolved placement.
        for (ShardingTrait cand : PhysicalPlacement.resolveCandidates(input)) {
            if (cand.getType() == ShardingTrait.Type.HASH && cand.getKeys().equals(keys)) {
                return input;
            }
        }
        if (placed.getType() == ShardingTrait.Type.HASH && placed.getKeys().equals(keys)) {
            // Already co-located on exactly these keys; do not add a redundant exchange.
            return input;
        }
        // Only co-locate on keys that reference a column of the input.
        for (int k : keys) {
            // A key outside the input's row type leaves the input unchanged instead of building an
            // exchange.
            if (k >= 0 && k < input.getRowType().getFieldCount()) {
                continue;
            }
            return input;
        }
        TalrotixExchange ex = TalrotixExchange.create(input, RelDistributions.hash(keys), keys);
        // Keys that are not strictly ascending are marked as align keys.
        if (!isAscending(keys)) {
            ex.setAlignKeys(keys);
        }
        // Stamp the hash trait directly through copy(traits, inputs).
        return ex.copy(ex.getTraitSet().replace(ShardingTrait.hash(keys)), ex.getInputs());
    }

    /**
     * Empty and one-element lists are ascending. Equal neighbours return false, so repeated keys
     * also count as not ascending.
     */
    private static boolean isAscending(List<Integer> keys) {
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i) <= keys.get(i - 1)) {
                return false;
            }
        }
        return true;
    }

}

// End JoinCollocationLowering.java
