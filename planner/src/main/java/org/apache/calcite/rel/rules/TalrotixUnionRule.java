/*
 * Converts a LogicalUnion into the custom convention in three ways. UNION ALL with cascades on
 * becomes a TalrotixPUnion with random sharding over inputs left in place. With cascades off, any
 * union becomes a plain TalrotixUnion. A distinct union with cascades on hashes every input on the
 * collocation keys, optionally after a partial distinct, and becomes a TalrotixPUnion sharded on
 * those keys. onMatch offers the partial-distinct and plain variants.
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
import org.apache.calcite.rel.logical.TalrotixUnion;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.physical.TalrotixSetOpDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;

/**
 * Rule to convert a {@link org.apache.calcite.rel.logical.LogicalUnion} to
 * an {@link org.apache.calcite.rel.core.Union}.
 */
public class TalrotixUnionRule extends ConverterRule {

 /** Rule that converts a LogicalUnion to the Talrotix convention. */
 public static final ConverterRule INSTANCE = Config.INSTANCE
       .withConversion(LogicalUnion.class, Convention.NONE,
             TalrotixConvention.INSTANCE, "TalrotixUnionRule")
       .withRuleFactory(TalrotixUnionRule::new)
       .toRule(TalrotixUnionRule.class);

 /**
  * Creates a TalrotixUnionRule.
  *
  * @param config Rule configuration
  */
 protected TalrotixUnionRule(Config config) {
   super(config);
 }

 @Override public void onMatch(RelOptRuleCall call) {
   RelNode rel = call.rel(0);
   // The two calls differ only on the distinct, cascades-on path; elsewhere they build equal
   // plans.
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
   final LogicalUnion union = (LogicalUnion) rel;
   final TalrotixConvention out = TalrotixConvention.INSTANCE;
   final RelTraitSet traitSet = union.getTraitSet().replace(out);

   // UNION ALL keeps duplicates, so rows need not be co-located: inputs are only converted and the
   // result is marked RANDOM.
   if (union.all && TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
     List<RelNode> pInputs = new ArrayList<>();
     for (RelNode input : union.getInputs()) {
       pInputs.add(convert(input, input.getTraitSet().replace(out)));
     }
     return new TalrotixPUnion(rel.getCluster(),
         traitSet.replace(ShardingTrait.RANDOM), union.getHints(),
         pInputs, true);
   }

   // A UNION ALL gets here only with cascades off, so this branch is taken exactly when cascades
   // are off.
   if (union.all || !TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
     return new TalrotixUnion(rel.getCluster(), traitSet, union.getHints(),
         convertList(union.getInputs(), out), union.all);
   }


   union.getRowType().getFieldCount();
   List<Integer> allCols = TalrotixSetOpDistribution.collocationKeys(
       union.getRowType());
   // Null means no plan is offered; onMatch skips it.
   if (allCols.isEmpty()) {
     return null; // no collocation keys to hash on
   }
   ShardingTrait collocated = ShardingTrait.hash(allCols);
   // The cast requires the planner context to be a TalrotixPlannerContext; partial distinct needs
   // both the setting and allowPd.
   boolean pdEnabled = ((TalrotixPlannerContext) rel.getCluster().getPlanner().getContext())
       .getPlannerSettings().isPartialDistinctEnabled() && allowPd;

   List<RelNode> inputs = new ArrayList<>();
   for (RelNode input : union.getInputs()) {
     RelNode k = convert(input, input.getTraitSet().replace(out));
     RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(k, input, /* all */ union.all, pdEnabled);
     // Hashing every input on the same keys sends equal rows to one shard, so duplicates across
     // inputs can be removed locally.
     inputs.add(convert(pd, pd.getTraitSet().replace(ShardingTrait.hashMaterialized(allCols))));
   }

   // union.all is false on this path, so the result is a distinct union sharded on the collocation
   // keys.
   return new TalrotixPUnion(rel.getCluster(), traitSet.replace(collocated),
       union.getHints(), inputs, union.all);
 }

}
