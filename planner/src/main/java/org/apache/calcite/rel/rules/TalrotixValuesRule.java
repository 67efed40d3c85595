/*
 * Converts a LogicalValues with no convention into a TalrotixValues in the Talrotix convention.
 * INSTANCE wires up this conversion through the ConverterRule config and the constructor factory.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.logical.LogicalValues;

/**
 * Converter from Calcite Logical {@link LogicalValues} to Talrotix {@link TalrotixValues}.
 *
 */
public class TalrotixValuesRule extends ConverterRule {
   /** Default rule instance. */
   public static final ConverterRule INSTANCE = Config.INSTANCE
         .withConversion(LogicalValues.class, Convention.NONE,
               TalrotixConvention.INSTANCE, "TalrotixValuesRule")
         .withRuleFactory(TalrotixValuesRule::new)
         .toRule(TalrotixValuesRule.class);

   /** Called from the Config. */
   protected TalrotixValuesRule(Config config) {
      super(config);
   }

   @Override
   public RelNode convert(RelNode rel) {
      LogicalValues values = (LogicalValues) rel;
      // Row type and tuples pass through unchanged, and only the convention trait is replaced. A
      // values node has no inputs, so no convertList call is needed.
      return new TalrotixValues(values.getCluster(), values.getRowType(),
              values.getTuples(), values.getTraitSet().replace(TalrotixConvention.INSTANCE));
   }
}
