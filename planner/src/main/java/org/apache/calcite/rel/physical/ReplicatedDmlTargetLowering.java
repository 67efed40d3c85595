package org.apache.calcite.rel.physical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;

/**
 * Lowering of a DML target's input along the record-id path.
 *
 * A BROADCAST_DISTRIBUTED exchange over a replicated input is dropped, since
 * the replicated input is already present everywhere. At a join whose
 * record-id carrying side is replicated and whose other side is not, the
 * other side is broadcast instead.
 */
public final class ReplicatedDmlTargetLowering {

  private ReplicatedDmlTargetLowering() {
  }

  /**
   * Walks from the modify input down the record-id path. Nodes off that path are returned
   * unchanged.
   */
  public static RelNode lower(RelNode modifyInput) {
    return lowerCarrier(modifyInput);
  }

  /** Descends through nodes that carry the record id, stopping at the node
   *  that computes it; rebuilds a node when any of its inputs changed. */
  private static RelNode lowerCarrier(final RelNode node) {
    // A broadcast over a replicated input is redundant: drop it.
    if (node instanceof Exchange
        && ((Exchange) node).getDistribution().getType()
            == RelDistribution.Type.BROADCAST_DISTRIBUTED
        && isReplicated(node.getInput(0))) {
      // Recursing on the exchange's input also removes stacked broadcasts over the same replicated
      // input.
      return lowerCarrier(node.getInput(0));
    }
    // The subtree below the node that computes the record id is never rewritten.
    if (computesRecordIdHere(node)) {
      return node;
    }
    boolean changed = false;
    List<RelNode> newInputs = new ArrayList<>();
    for (RelNode in : node.getInputs()) {
      // Only inputs that compute or carry the record id are descended into.
      RelNode ni = carries(in) ? lowerCarrier(in) : in;
      // Identity comparison. A node is rebuilt only when some input was actually replaced.
      changed |= ni != in;
      newInputs.add(ni);
    }
    if (node instanceof Join) {
      RelNode l = newInputs.get(0);
      RelNode r = newInputs.get(1);
      boolean lc = carries(l);
      boolean rc = carries(r);
      // Checked on the rewritten inputs, so a broadcast dropped below already counts. When both
      // sides or neither side carries, the join is left as is.
      if (lc && !rc && isReplicated(l) && !isReplicated(r)) {
        newInputs.set(1, broadcast(r));
        changed = true;
      } else if (rc && !lc && isReplicated(r) && !isReplicated(l)) {
        newInputs.set(0, broadcast(l));
        changed = true;
      }
    }
    return changed ? node.copy(node.getTraitSet(), newInputs) : node;
  }

  private static boolean carries(RelNode node) {
    return TalrotixJoinUtils.computesRecordId(node)
        || TalrotixJoinUtils.carriesRecordId(node);
  }

  /** A Project or Calc whose own expressions contain the record-id
   *  computation. */
  private static boolean computesRecordIdHere(final RelNode node) {
    return node instanceof Project
        ? TalrotixJoinUtils.containsKiRecordId(
            ((Project) node).getProjects())
        : node instanceof Calc
            ? TalrotixJoinUtils.containsKiRecordId(
                ((Calc) node).getProgram().getExprList())
            : false;
  }

  private static boolean isReplicated(RelNode node) {
    ShardingTrait t = PhysicalPlacement.resolve(node);
    // A null placement counts as not replicated.
    return t != null
        && t.getType() == ShardingTrait.Type.BROADCAST;
  }

  /** A BROADCAST_DISTRIBUTED exchange with no keys, traited as BROADCAST. */
  private static RelNode broadcast(RelNode node) {
    TalrotixExchange ex =
        TalrotixExchange.create(node,
            RelDistributions.BROADCAST_DISTRIBUTED, Collections.emptyList());
    // Re-traits the exchange output as BROADCAST.
    return ex.copy(
        ex.getTraitSet().replace(ShardingTrait.BROADCAST), ex.getInputs());
  }
}
