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
 * Converts a {@link LogicalUnion} to Talrotix convention.
 *
 * <ul>
 *   <li><b>Cascades, {@code UNION ALL}</b> — a {@link TalrotixPUnion} with
 *       {@code SHARDED} inputs and {@code RANDOM} output, plus a
 *       {@code BROADCAST} alternative.
 *   <li><b>Cascades, {@code UNION}</b> — a {@link TalrotixPUnion} whose
 *       inputs, optionally wrapped in a partial distinct, are hashed on the
 *       collocation keys of the row type.
 *   <li><b>Otherwise</b> — a {@link TalrotixUnion}.
 * </ul>
 */
public class TalrotixUnionRule extends ConverterRule {
    public static final ConverterRule INSTANCE = Config.INSTANCE
        .withConversion(
            LogicalUnion.class, Convention.NONE, TalrotixConvention.INSTANCE,
            "TalrotixUnionRule")
        .withRuleFactory(TalrotixUnionRule::new)
        .toRule(TalrotixUnionRule.class);

    protected TalrotixUnionRule(Config config) {
        super(config);
    }

    /**
     * Registers the conversions with and without partial distinct, and for a
     * {@code UNION ALL} under cascades also a {@code BROADCAST}
     * {@link TalrotixPUnion}; cost picks among them.
     */
    @Override
    public void onMatch(RelOptRuleCall call) {
        final RelNode rel = call.rel(0);
        // Both variants are registered; convert() alone yields only the partial-distinct one.
        final RelNode withPd = convertImpl(rel, true);
        if (withPd != null) {
            call.transformTo(withPd);
        }
        // This is null when a UNION under cascades has no collocation keys.
        final RelNode noPd = convertImpl(rel, false);
        if (noPd != null) {
            call.transformTo(noPd);
        }
        final LogicalUnion union = (LogicalUnion) rel;
        // BROADCAST inputs with BROADCAST output are offered as a third UNION ALL candidate.
        if (union.all && TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
            final List<RelNode> bInputs = new ArrayList<>();
            for (RelNode input : union.getInputs()) {
                bInputs.add(convert(input, input.getTraitSet()
                    .replace(TalrotixConvention.INSTANCE)
                    .replace(ShardingTrait.BROADCAST)));
            }
            call.transformTo(new TalrotixPUnion(rel.getCluster(),
                union.getTraitSet().replace(TalrotixConvention.INSTANCE)
                    .replace(ShardingTrait.BROADCAST),
                union.getHints(), bInputs, true));
        }
    }

    @Override
    public RelNode convert(RelNode rel) {
        // This may return null for a UNION under cascades with no collocation keys.
        return convertImpl(rel, true);
    }

    /**
     * @param allowPd whether the inputs of a {@code UNION} under cascades may be
     *        wrapped in a partial distinct (also requires partial distinct to be
     *        enabled in the planner settings)
     * @return the converted union, or {@code null} if a {@code UNION} under
     *         cascades has no collocation keys
     */
    private RelNode convertImpl(RelNode rel, boolean allowPd) {
        final LogicalUnion union = (LogicalUnion) rel;
        final TalrotixConvention out = TalrotixConvention.INSTANCE;
        final RelTraitSet traitSet = union.getTraitSet().replace(out);
        if (union.all
                && TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
            // UNION ALL: sharded inputs, random output.
            final List<RelNode> pInputs = new ArrayList<>();
            for (RelNode input : union.getInputs()) {
                pInputs.add(convert(input, input.getTraitSet().replace(out)
                    .replace(ShardingTrait.SHARDED)));
            }
            // Sharded inputs are concatenated unchanged, so the output carries no hash
            // distribution.
            return new TalrotixPUnion(rel.getCluster(),
                traitSet.replace(ShardingTrait.RANDOM), union.getHints(),
                pInputs, true);
        } else if (!union.all
                && TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
            // UNION (DISTINCT): inputs hashed on the collocation keys.
            union.getRowType().getFieldCount();
            final List<Integer> allCols =
                TalrotixSetOpDistribution.collocationKeys(union
                    .getRowType());
            // Without keys no hashed union is offered.
            if (allCols.isEmpty()) {
                return null; // nothing to hash on
            }
            // Hashing inputs and output on the same keys sends equal rows to one shard, so
            // duplicates can be removed per shard.
            final ShardingTrait collocated = ShardingTrait.hash(allCols);
            // whether each input is wrapped in a partial distinct
            final boolean pdEnabled =
                ((TalrotixPlannerContext)
                    rel.getCluster().getPlanner().getContext())
                    .getPlannerSettings().isPartialDistinctEnabled()
                    && allowPd;
            final List<RelNode> inputs = new ArrayList<>();
            for (RelNode input : union.getInputs()) {
                final RelNode k = convert(input, input.getTraitSet()
                    .replace(out));
                // The wrap sits beneath the hash conversion, so any partial distinct runs before
                // rows are redistributed.
                final RelNode pd = TalrotixSetOpDistribution
                    .wrapPartialDistinct(k, input, union.all, pdEnabled);
                inputs.add(convert(pd, pd.getTraitSet()
                        .replace(ShardingTrait.hash(allCols))));
            }
            return new TalrotixPUnion(rel.getCluster(),
                    traitSet.replace(collocated), union.getHints(),
                    inputs, union.all);
        }
        // Without cascades the union keeps its all flag and takes no distribution trait.
        return new TalrotixUnion(rel.getCluster(), traitSet,
            union.getHints(), convertList(union.getInputs(), out),
            union.all);
    }
}
