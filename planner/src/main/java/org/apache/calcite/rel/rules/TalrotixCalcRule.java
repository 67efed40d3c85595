/*
 * Converts a LogicalCalc with no windowed aggregate from the NONE convention into a TalrotixCalc
 * with the same program, after asking the planner for a Talrotix-convention version of its input.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.LogicalCalc;

/**
 * Rule to convert a {@link org.apache.calcite.rel.logical.LogicalCalc}
 * for Talrotix.
 */
public class TalrotixCalcRule
    extends ConverterRule {

  /**
   * Calcs whose program contains a windowed aggregate fail the notContainsWindowedAgg predicate,
   * so this rule never converts them.
   */
  public static final Config DEFAULT_CONFIG = Config.INSTANCE
      .withConversion(LogicalCalc.class,
          RelOptUtil::notContainsWindowedAgg, Convention.NONE, TalrotixConvention.INSTANCE, "TalrotixCalcRule")
      .withRuleFactory(TalrotixCalcRule::new);

  protected TalrotixCalcRule(Config config) {
    super(config);
  }

  /**
   * Converts a {@code Calc} to a {@code TalrotixCalc} expression.
   */
  @Override
  public RelNode convert(RelNode rel) {
    // The cast holds because the config above only matches LogicalCalc.
    final LogicalCalc calc = (LogicalCalc) rel;
    final RelNode input = calc.getInput();

    // Only the input's convention trait is replaced, so its other traits carry over, and the calc
    // program is reused unchanged.
    return TalrotixCalc.create(convert(input, input.getTraitSet().replace(TalrotixConvention.INSTANCE)),
        calc.getProgram());
  }
}
