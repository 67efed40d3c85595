/*
 * Filter node in the Talrotix convention that carries a distribution context next to its
 * condition. create derives collation and distribution traits from the input through metadata,
 * then calls the constructor. copy reuses this node's context object instead of making a new one,
 * so every copy of a filter shares one context.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.RelMdCollation;
import org.apache.calcite.rel.metadata.RelMdDistribution;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexNode;

/**
 * The TalrotixFilter class.
 * <li> This class contains logical information for filters.
 */
public class TalrotixFilter extends Filter implements TalrotixRel {

  /**
   * Each constructor call makes a context with both flags false and an empty list; copy then
   * overwrites it with the source node's object.
   */
  public TalrotixRelDistributionContext relDistCtxt;

  /*
   * The constructor for TalrotixFilter
   */
  public TalrotixFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode child, RexNode condition) {
    super(cluster, traitSet, child, condition);
    assert getConvention() instanceof TalrotixConvention;
    this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
  }

  /*
   *  Creates of builder for new TalrotixFilter.
   */
  public static TalrotixFilter create(RelNode input, RexNode condition) {
    RelOptCluster cluster = input.getCluster();
    final RelMetadataQuery mq = cluster.getMetadataQuery();
    // replaceIfs and replaceIf call their suppliers only when the planner has the collation or
    // distribution trait def registered. When it does, the filter takes the collations and
    // distribution that RelMdCollation.filter and RelMdDistribution.filter compute from the input.
    final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
            .replaceIfs(RelCollationTraitDef.INSTANCE,
                    () -> RelMdCollation.filter(mq, input))
            .replaceIf(RelDistributionTraitDef.INSTANCE,
                    () -> RelMdDistribution.filter(mq, input));
    return new TalrotixFilter(cluster, traitSet, input, condition);
  }

  /*
   * Creates of new TalrotixFilter for given traits.
   */
  @Override
  public TalrotixFilter copy(RelTraitSet traitSet, RelNode input, RexNode condition) {
      // The constructor asserts the Talrotix convention, so traitSet must carry it.
      TalrotixFilter newFilter = new TalrotixFilter(getCluster(), traitSet, input, condition);
      newFilter.relDistCtxt = this.relDistCtxt;
    return newFilter;
  }

  /*
   *   Get the element type.
   */
  public Class<Object[]> getElementType() {
    return Object[].class;
  }

  /*
   * Accept function definition
   */
  @Override
  public TalrotixRel accept(TalrotixRelShuttle shuttle) {
    return shuttle.visit(this);
  }
}
