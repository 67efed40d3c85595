package org.apache.calcite.rel.physical;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixExchange;

/**
 * Collocates the inputs of a {@code UNION}/{@code INTERSECT}/{@code EXCEPT}
 * (DISTINCT form) whose output is stamped {@code hash} on a non-empty key list.
 * Any input that is not already hash-placed on exactly those keys — judged by
 * its resolved placement ({@link PhysicalPlacement#resolve}) or by one of its
 * candidate traits ({@link PhysicalPlacement#resolveCandidates}) — gets a
 * {@code TalrotixExchange} on the target keys inserted.
 *
 * <p>When Cascades distribution and partial distinct are both enabled, a
 * partial-distinct aggregate is placed below each hash exchange feeding a
 * set-op that is not ALL.
 */
public final class DistinctSetOpKeyLowering {

    private DistinctSetOpKeyLowering() {
    }

    public static RelNode lower(final RelNode root) {
        // Full recursive walk so every set-op in the tree is visited.
        return visit(root);
    }

    /**
     * Post-order walk. A node is copied only when some input changed, so untouched subtrees keep
     * their identity.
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
        // Only UNION ALL is skipped. INTERSECT ALL and EXCEPT ALL are still repaired.
        if (out instanceof SetOp && (!(out instanceof Union) || !((SetOp) out).all)) {
            out = repair((SetOp) out);
        }
        return out;
    }

    // If the set-op's output is hash on a non-empty key list, each input must be
    // hash-placed on the same keys. Inputs already placed that way pass through;
    // any other input gets an exchange on the target keys.
    private static RelNode repair(SetOp setOp) {
        ShardingTrait target = setOp.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
        // A missing sharding trait, a non-hash output or an empty key list leaves the set-op as
        // is.
        if (target == null || target.getType() != ShardingTrait.Type.HASH || target.getKeys().isEmpty()) {
            // Only a hash output on a non-empty key list needs collocation.
            return setOp;
        }
        // Partial distinct requires Cascades distribution and the planner setting.
        boolean pdEnabled = TalrotixLeafDistribution.cascadesOn(setOp.getCluster())
                && ((TalrotixPlannerContext) setOp.getCluster().getPlanner().getContext())
                .getPlannerSettings().isPartialDistinctEnabled();
        List<RelNode> repaired = new ArrayList<>();
        boolean changed = false;
        for (RelNode in : setOp.getInputs()) {
            ShardingTrait placed = PhysicalPlacement.resolve(in);
            // A candidate trait hashed on exactly the target keys also counts as
            // collocated.
            boolean candMatch = false;
            for (ShardingTrait cand : PhysicalPlacement.resolveCandidates(in)) {
                // Keys are compared as ordered lists, so hash[1,0] does not match a target of
                // hash[0,1].
                if (cand.getType() == ShardingTrait.Type.HASH && cand.getKeys().equals(target.getKeys())) {
                    candMatch = true;
                    break;
                }
            }
            if (candMatch || (placed != null && placed.getType() == ShardingTrait.Type.HASH
                    && placed.getKeys().equals(target.getKeys()))) {
                // Already collocated: no exchange inserted, but an existing hash
                // exchange may still get a partial distinct below it.
                RelNode withPd = ensurePartialDistinct(in, setOp, pdEnabled);
                repaired.add(withPd);
                // Marks a change only when a partial distinct was actually inserted.
                changed |= withPd != in;
                continue;
            }
            TalrotixExchange ex = TalrotixExchange.create(in, RelDistributions.hash(target.getKeys()),
                    target.getKeys());
            // Stamp the target trait directly through copy(traits, inputs).
            RelNode exNode = ex.copy(ex.getTraitSet().replace(target), ex.getInputs());
            RelNode withPd = ensurePartialDistinct(exNode, setOp, pdEnabled);
            repaired.add(withPd);
            // An exchange was inserted, so the set-op is always rebuilt.
            changed = true;
        }
        return changed ? setOp.copy(setOp.getTraitSet(), repaired) : setOp;
    }

    // Places a partial-distinct aggregate on the input side of a hash-distributed
    // exchange member. Idempotent: an exchange whose input already is a partial
    // distinct aggregate is left alone. Non-exchange members, non-hash exchanges and
    // a disabled flag return the member unchanged.
    private static RelNode ensurePartialDistinct(RelNode member, SetOp setOp,
            boolean pdEnabled) {
        if (!pdEnabled || !(member instanceof TalrotixExchange)) {
            return member;
        }
        TalrotixExchange ex = (TalrotixExchange) member;
        if (ex.getDistribution().getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
            return member;
        }
        // If the operand already is a partial distinct aggregate, leave it.
        RelNode below = ex.getInput();
        // Looks through HEP vertices to reach the registered rel. Without this, an existing
        // partial distinct would go unseen and be stacked again.
        while (below instanceof HepRelVertex) {
            below = ((HepRelVertex) below).getCurrentRel();
        }
        if (below instanceof TalrotixAggregate
                && ((TalrotixAggregate) below).isPartialDistinct()) {
            return member;
        }
        // The same node is passed as both inputs, so the already-distinct check inspects the rel
        // that gets wrapped.
        RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(ex.getInput(),
                ex.getInput(), setOp.all, /* pdEnabled = */ true);
        // Identity means wrapPartialDistinct declined, for example for an already distinct input,
        // a BINARY column or no columns.
        if (pd == ex.getInput()) {
            return member;
        }
        // Rebuilds the exchange over the aggregate, keeping its traits and distribution.
        return ex.copy(ex.getTraitSet(), pd, ex.getDistribution());
    }
}

// End DistinctSetOpKeyLowering.java
