/*
 * Converts a LogicalMinus into the custom convention. With cascades off it builds one
 * TalrotixMinus; with cascades on it hashes every input on the row type's collocation keys,
 * optionally after a partial distinct, so equal rows from all inputs meet on one shard, and builds
 * a TalrotixPMinus sharded on those keys. onMatch offers both the partial-distinct and the plain
 * variant.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixMinus;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixSetOpDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;

/**
 * Rule to convert a {@link org.apache.calcite.rel.logical.LogicalMinus} to
 * an {@link org.apache.calcite.rel.core.Minus}.
 */
public class TalrotixMinusRule  extends ConverterRule {

 /** Rule that converts a LogicalMinus to the Talrotix convention. */
 public static final ConverterRule INSTANCE = Config.INSTANCE
       .withConversion(LogicalMinus.class, Convention.NONE,
             TalrotixConvention.INSTANCE, "TalrotixMinusRule")
       .withRuleFactory(TalrotixMinusRule::new)
       .toRule(TalrotixMinusRule.class);

 /**
  * Creates a TalrotixMinusRule.
  *
  * @param config Rule configuration
  */
 protected TalrotixMinusRule(Config config) {
   super(config);
 }

 @Override public void onMatch(RelOptRuleCall call) {
   RelNode rel = call.rel(0);
   // Both variants are registered; when cascades are off or the partial-distinct setting is off,
   // the two calls build equal plans.
   RelNode withPd = convertImpl(rel, true);
   if (withPd != null) {
     call.transformTo(withPd);
   }
   RelNode noPd = convertImpl(rel, false);
   if (noPd != null) {
     call.transformTo(noPd);
   }
 }

 @Override public RelNode convert(RelNode rel) {
   // Direct conversion allows partial distinct, matching the first variant of onMatch.
   return convertImpl(rel, true);
 }

 private RelNode convertImpl(RelNode rel, boolean allowPd) {
   final LogicalMinus minus = (LogicalMinus) rel;
   final TalrotixConvention out = TalrotixConvention.INSTANCE;
   // Only the convention changes; the other traits of the minus carry over.
   final RelTraitSet traitSet = minus.getTraitSet().replace(out);

   // Without cascades a single TalrotixMinus is built, with no sharding trait.
   if (!TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
     return new TalrotixMinus(rel.getCluster(), traitSet,
         convertList(minus.getInputs(), out), minus.all);
   }

   minus.getRowType().getFieldCount();
   List<Integer> allCols = TalrotixSetOpDistribution.collocationKeys(
       minus.getRowType());
   // Null means no plan is offered; onMatch skips it.
   if (allCols.isEmpty()) {
     return null; // no collocation keys to hash on
   }
   ShardingTrait collocated = ShardingTrait.hash(allCols);
   // Partial distinct is used only when both the planner setting and the caller allow it; the cast
   // requires the planner context to be a TalrotixPlannerContext.
   boolean pdEnabled = ((TalrotixPlannerContext) rel.getCluster().getPlanner().getContext())
       .getPlannerSettings().isPartialDistinctEnabled() && allowPd;

   List<RelNode> inputs = new ArrayList<>();
   for (RelNode input : minus.getInputs()) {
     RelNode k = convert(input, input.getTraitSet().replace(out));
     RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(k, input, /* all */ minus.all, pdEnabled);
     // Each input must be hash-distributed and materialized on the same keys, so a row in the
     // first input and an equal row in the second reach the same shard, where the difference can
     // be taken locally.
     inputs.add(convert(pd, pd.getTraitSet().replace(ShardingTrait.hashMaterialized(allCols))));
   }

   // The result is marked hash-sharded on the same keys as its inputs.
   return new TalrotixPMinus(rel.getCluster(), traitSet.replace(collocated),
       inputs, minus.all);
 }

}
