/*
 * Aggregate node in the Talrotix convention that carries a distribution context and a
 * partial-distinct flag next to the standard grouping and aggregate calls. copy keeps both: the
 * new node reuses the same context object and takes the flag's value, so a rewrite that copies the
 * node does not lose them.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * The TalrotixAggregate.
 * <li> Contains logical information for Aggregators.
 */
public class TalrotixAggregate extends Aggregate implements TalrotixRel {

  /**
   * Starts as a fresh context with both flags false and an empty list. Copies of this node share
   * the same object, so a change made through one node is seen by all of them.
   */
  public TalrotixRelDistributionContext relDistCtxt;

  /* Flag determines if partial distinct is set in Aggregate */
  private boolean partialDistinct = false;

  /*
   * TalrotixAggregate is constructor.
   */
  public TalrotixAggregate(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints, RelNode child,
          ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls)
          throws InvalidRelException {
    super(cluster, traitSet, hints, child, groupSet, groupSets, aggCalls);
    // The assertion runs only with assertions enabled; it requires traitSet to carry the Talrotix
    // convention.
    assert getConvention() instanceof TalrotixConvention;
    this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
  }

  /*
   * Get the element type.
   */
  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  /*
   * Returns new TalrotixAggregate copy with new traits.
   */
  @Override
  public TalrotixAggregate copy(RelTraitSet traitSet, RelNode input, ImmutableBitSet groupSet,
          List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
    try {
      // The new node gets this node's hints, not ones from the caller. An InvalidRelException is
      // rethrown as AssertionError, so callers never handle the checked exception.
      TalrotixAggregate newAggregate = new TalrotixAggregate(getCluster(), traitSet, hints, input, groupSet, groupSets,
              aggCalls);
      newAggregate.relDistCtxt = this.relDistCtxt;
      newAggregate.setPartialDistinct(isPartialDistinct());
      return newAggregate;
    } catch (InvalidRelException e) {
      // Semantic error not possible.
      throw new AssertionError(e);
    }
  }

  /*
   * Accept function
   */
  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }

  public boolean isPartialDistinct() {
    return partialDistinct;
  }

  public void setPartialDistinct(boolean partialDistinct) {
    this.partialDistinct = partialDistinct;
  }

  /**
   * "PD:" is added only when the flag is true; with false nothing extra is written, so the node
   * prints exactly as the base Aggregate does.
   */
  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    // Add partial distinct info to the output node for debugging.
    pw.itemIf("PD:", partialDistinct, partialDistinct);
    return pw;
  }

}
