/*
 * Converts a LogicalUnion with no convention into a TalrotixUnion in the Talrotix convention.
 * INSTANCE is built from the ConverterRule config, with this class's constructor as the factory.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixUnion;
import org.apache.calcite.rel.logical.LogicalUnion;

/**
 * Converter from Calcite Logical {@link LogicalUnion} to Talrotix {@link TalrotixUnion}.
 *
 */
public class TalrotixUnionRule extends ConverterRule {
   /** Default rule instance. */
   public static final ConverterRule INSTANCE = Config.INSTANCE
         .withConversion(LogicalUnion.class, Convention.NONE,
               TalrotixConvention.INSTANCE, "TalrotixUnionRule")
         .withRuleFactory(TalrotixUnionRule::new)
         .toRule(TalrotixUnionRule.class);

   /** Called from the Config. */
   protected TalrotixUnionRule(Config config) {
      super(config);
   }

   @Override
   public RelNode convert(RelNode rel) {
      LogicalUnion union = (LogicalUnion) rel;
      TalrotixConvention out = TalrotixConvention.INSTANCE;
      // Only the convention trait is replaced; the union's other traits are kept.
      final RelTraitSet traitSet =
            union.getTraitSet().replace(out);
      // convertList requests every input in the Talrotix convention. union.all carries over
      // whether the union is UNION ALL or distinct.
      return new TalrotixUnion(rel.getCluster(), traitSet, union.getHints(),
            convertList(union.getInputs(), out), union.all);
   }

}
