/*
 * Rewrites a plan bottom-up so that hash-exchanged members of set operations other than UNION ALL
 * get a partial-distinct aggregate beneath their exchange. visit rebuilds a node only when a child
 * changed, then hands qualifying set operations to withPartialDistinct, which checks the cascades
 * flag and planner setting before calling ensurePartialDistinct on each member.
 */
package org.apache.calcite.rel.physical;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixExchange;

/**
 * Post-pass that gives every member of a set operation other than UNION ALL a
 * partial-distinct TalrotixAggregate directly under the member's
 * hash-distributed TalrotixExchange, when partial distinct is enabled.
 */
public final class SetOpPartialDistinctLowering {

  private SetOpPartialDistinctLowering() {
  }

  public static RelNode lower(RelNode root) {
    return visit(root);
  }

  private static RelNode visit(RelNode node) {
    List<RelNode> newInputs = new ArrayList<>();
    boolean changed = false;
    for (RelNode in : node.getInputs()) {
      RelNode ni = visit(in);
      changed |= ni != in;
      newInputs.add(ni);
    }
    // Children are rewritten first, so nested set operations are handled before their parent; an
    // unchanged subtree keeps its identity.
    RelNode out = changed ? node.copy(node.getTraitSet(), newInputs) : node;
    if (out instanceof SetOp
        && (!(out instanceof Union)
            || !((SetOp) out).all)) {
      out = withPartialDistinct((SetOp) out);
    }
    return out;
  }

  private static RelNode withPartialDistinct(final SetOp setOp) {
    // The cast to TalrotixPlannerContext is reached only when cascadesOn holds, because of the
    // short-circuit.
    boolean pdEnabled = TalrotixLeafDistribution.cascadesOn(setOp.getCluster())
        && ((TalrotixPlannerContext) setOp.getCluster().getPlanner().getContext())
            .getPlannerSettings().isPartialDistinctEnabled();
    if (!pdEnabled) {
      return setOp;
    }
    List<RelNode> members = new ArrayList<>();
    boolean changed = false;
    for (RelNode in : setOp.getInputs()) {
      RelNode withPd = ensurePartialDistinct(in, setOp, true);
      members.add(withPd);
      changed |= withPd != in;
    }
    return changed ? setOp.copy(setOp.getTraitSet(), members) : setOp;
  }

  private static RelNode ensurePartialDistinct(
      final RelNode member, final SetOp setOp, boolean pdEnabled) {
    if (!pdEnabled || !(member instanceof TalrotixExchange)) {
      return member;
    }
    TalrotixExchange ex = (TalrotixExchange) member;
    if (ex.getDistribution().getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
      return member;
    }
    RelNode below = ex.getInput();
    // The aggregate check looks through HepRelVertex wrappers at the current rel.
    while (below instanceof HepRelVertex) {
      below = ((HepRelVertex) below).getCurrentRel();
    }
    if (below instanceof TalrotixAggregate
        && ((TalrotixAggregate) below).isPartialDistinct()) {
      return member;
    }
    // setOp.all is passed on, so INTERSECT ALL or EXCEPT ALL members reach this call but come back
    // unwrapped.
    RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(
        ex.getInput(), ex.getInput(), setOp.all, true);
    // Identity comparison detects whether a wrap happened; if so, the exchange is rebuilt with its
    // traits and distribution kept.
    return pd == ex.getInput() ? member
        : ex.copy(ex.getTraitSet(), pd, ex.getDistribution());
  }
}
