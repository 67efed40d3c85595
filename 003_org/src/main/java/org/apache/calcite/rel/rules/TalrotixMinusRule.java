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
 * Rule to convert a {@link org.apache.calcite.rel.logical.LogicalMinus}
 * to a {@link TalrotixMinus} or (with {@link TalrotixLeafDistribution#cascadesOn cascades})
 * a {@link TalrotixPMinus} with hash sharding on the row's collocation keys.
 */
public class TalrotixMinusRule extends ConverterRule {

  public static final ConverterRule INSTANCE = Config.INSTANCE
      .withConversion(LogicalMinus.class, Convention.NONE, TalrotixConvention.INSTANCE, "TalrotixMinusRule")
      .withRuleFactory(TalrotixMinusRule::new)
      .toRule(TalrotixMinusRule.class);

  protected TalrotixMinusRule(Config config) {
    super(config);
  }

  /**
   * Under cascades, fire the rule twice — once with partial-distinct dedup and once without.
   * Non-cascades emits a single {@link TalrotixMinus} unchanged.
   */
  @Override
  public void onMatch(org.apache.calcite.plan.RelOptRuleCall call) {
    // Both variants are registered so the planner can choose between them. Outside cascades
    // allowPd has no effect, so both calls yield the same TalrotixMinus shape.
    RelNode rel = call.rel(0);

    RelNode withPd = convertImpl(rel, true);
    if (withPd != null) {
      call.transformTo(withPd);
    }

    RelNode noPd = convertImpl(rel, false);
    if (noPd != null) {
      call.transformTo(noPd);
    }
  }

  @Override
  public RelNode convert(RelNode rel) {
    // Defaults to allowing partial-distinct. onMatch does not go through this method.
    return convertImpl(rel, true);
  }

  /** {@code allowPd} is combined with the planner's partial-distinct setting; see {@link #onMatch}. */
  private RelNode convertImpl(RelNode rel, boolean allowPd) {
    LogicalMinus minus = (LogicalMinus) rel;
    TalrotixConvention out = TalrotixConvention.INSTANCE;
    RelTraitSet traitSet = minus.getTraitSet().replace(out);

    if (TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
      // Always collocate on the full row.
      int nCols = minus.getRowType().getFieldCount();
      List<Integer> allCols = TalrotixSetOpDistribution.collocationKeys(minus.getRowType());
      // With no collocation keys no physical minus is built. onMatch skips null results.
      if (allCols.isEmpty()) {
        return null;
      }
      ShardingTrait collocated = ShardingTrait.hash(allCols);

      // Partial-distinct spool applies to both ALL and DISTINCT Minus variants.
      boolean pdEnabled = ((TalrotixPlannerContext) rel.getCluster().getPlanner().getContext()).getPlannerSettings()
          .isPartialDistinctEnabled() && allowPd;

      List<RelNode> inputs = new ArrayList<>();
      for (RelNode input : minus.getInputs()) {
        // Each input is moved to the Talrotix convention and optionally wrapped in
        // partial-distinct. It is then required to be hash-sharded on the same keys as the output,
        // so equal rows from both sides land in the same shard.
        RelNode k = convert(input, input.getTraitSet().replace(out));
        RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(k, input, minus.all, pdEnabled);
        inputs.add(convert(pd, pd.getTraitSet().replace(ShardingTrait.hash(allCols))));
      }

      return new TalrotixPMinus(
          rel.getCluster(),
          traitSet.replace(collocated),
          inputs,
          minus.all);
    }

    // Without cascades, the inputs are only converted to the Talrotix convention and no sharding
    // is requested.
    return new TalrotixMinus(
        rel.getCluster(),
        traitSet,
        convertList(minus.getInputs(), out),
        minus.all);
  }
}
