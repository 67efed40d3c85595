/*
 * Converts a LogicalJoin with no convention into a TalrotixJoin in TalrotixConvention. Both inputs
 * are requested in that convention, and the condition, correlation variables and join type are
 * copied unchanged. Only a configuration is exposed here, so a rule has to be built from
 * DEFAULT_CONFIG with toRule.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixJoin;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Rule to handle Logical JOINS
 */
public class TalrotixJoinRule extends ConverterRule {
  public static final Config DEFAULT_CONFIG = Config.INSTANCE
      .withConversion(LogicalJoin.class, Convention.NONE,
          TalrotixConvention.INSTANCE, "TalrotixJoinRule")
      .withRuleFactory(TalrotixJoinRule::new);

  /** Creates a TalrotixJoinRule. */
  protected TalrotixJoinRule(Config config) {
    super(config);
  }

  @Override public @Nullable RelNode convert(RelNode rel) {
    LogicalJoin join = (LogicalJoin) rel;
    final TalrotixConvention out = TalrotixConvention.INSTANCE;
    final RelTraitSet traitSet = join.getTraitSet().replace(out);
    // Each side is converted on its own, so the planner can supply a Talrotix form of the left and
    // right inputs. The condition is reused because converting a side keeps its row type.
    return new TalrotixJoin(rel.getCluster(), traitSet,
        convert(join.getLeft(),
            join.getLeft().getTraitSet().replace(TalrotixConvention.INSTANCE)),
        convert(join.getRight(),
            join.getRight().getTraitSet().replace(TalrotixConvention.INSTANCE)),
        join.getCondition(),
        join.getVariablesSet(), join.getJoinType());
  }
}
