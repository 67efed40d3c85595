/*
 * Converts a LogicalIntersect with no convention into a TalrotixIntersect in TalrotixConvention.
 * The planner is asked to convert every input to that convention too, and the ALL flag is kept.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixIntersect;
import org.apache.calcite.rel.logical.LogicalIntersect;

/**
 * Handles Intersect
 */
public class TalrotixIntersectRule extends ConverterRule {
  /**
   * Matches only LogicalIntersect nodes whose convention is NONE, and the planner calls convert
   * for each match.
   */
  public static final ConverterRule INSTANCE =
      Config.INSTANCE
          .withConversion(
              LogicalIntersect.class, Convention.NONE,
              TalrotixConvention.INSTANCE,
              "TalrotixIntersectRule")
          .withRuleFactory(TalrotixIntersectRule::new)
          .toRule(TalrotixIntersectRule.class);

  /** Creates a TalrotixIntersectRule. */
  protected TalrotixIntersectRule(Config config) {
    super(config);
  }

  @Override
  public RelNode convert(RelNode rel) {
    LogicalIntersect intersect = (LogicalIntersect) rel;
    final TalrotixConvention out = TalrotixConvention.INSTANCE;
    // Only the convention trait is swapped, so the node's other traits carry over from the logical
    // node.
    final RelTraitSet traitSet = intersect.getTraitSet().replace(out);
    return new TalrotixIntersect(rel.getCluster(), traitSet,
        convertList(intersect.getInputs(), out), intersect.all);
  }
}
