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
import org.apache.calcite.rel.logical.TalrotixIntersect;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.physical.TalrotixLeafDistribution;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixSetOpDistribution;
import org.apache.calcite.rel.physical.ShardingTrait;

/**
 * Converts a LogicalIntersect to Talrotix. With cascades on, it builds a TalrotixPIntersect whose
 * branches are collocated on all columns.
 */
public class TalrotixIntersectRule extends ConverterRule {

    public static final ConverterRule INSTANCE = Config.INSTANCE
            .withConversion(
                    LogicalIntersect.class,
                    Convention.NONE,
                    TalrotixConvention.INSTANCE,
                    "TalrotixIntersectRule")
            .withRuleFactory(TalrotixIntersectRule::new)
            .toRule(TalrotixIntersectRule.class);

    protected TalrotixIntersectRule(Config config) {
        super(config);
    }

    // onMatch generates two convertImpl variants: one allowing partial
    // DISTINCT and one without. The CBO picks the cheaper alternative.
    @Override public void onMatch(RelOptRuleCall call) {
        RelNode rel = call.rel(0);
        RelNode withPd = convertImpl(rel, true);
        if (withPd != null) {
            call.transformTo(withPd);
        }
        // When partial DISTINCT is disabled in planner settings, this builds the same shape as the
        // first call.
        RelNode noPd = convertImpl(rel, false);
        if (noPd != null) {
            call.transformTo(noPd);
        }
    }

    @Override public RelNode convert(RelNode rel) {
        // Always allows partial DISTINCT. The variant without it is reachable only through
        // onMatch.
        return convertImpl(rel, true);
    }

    private RelNode convertImpl(RelNode rel, boolean allowPd) {
        LogicalIntersect intersect = (LogicalIntersect) rel;
        TalrotixConvention out = TalrotixConvention.INSTANCE;
        RelTraitSet traitSet = intersect.getTraitSet().replace(out);

        if (TalrotixLeafDistribution.cascadesOn(rel.getCluster())) {
            // Collocated path: each branch is collocated by HASH on the
            // collocation keys. Output trait: HASH(all_cols).
            intersect.getRowType().getFieldCount();
            List<Integer> allCols = TalrotixSetOpDistribution.collocationKeys(intersect.getRowType());
            // No collocation keys means no plan at all here. There is no fallback to the
            // non-cascades TalrotixIntersect.
            if (allCols.isEmpty()) {
                return null;
            }
            ShardingTrait collocated = ShardingTrait.hash(allCols);
            // Assumes the planner context is a TalrotixPlannerContext; any other context fails the
            // cast.
            boolean pdEnabled = ((TalrotixPlannerContext) rel
                    .getCluster().getPlanner().getContext())
                .getPlannerSettings().isPartialDistinctEnabled()
                && allowPd;
            List<RelNode> inputs = new ArrayList<>();
            for (RelNode input : intersect.getInputs()) {
                // Convention is changed first without sharding. The optional partial DISTINCT then
                // sits below the HASH exchange demanded next.
                RelNode converted = convert(input,
                    input.getTraitSet().replace(out));
                // Optionally wrap the branch in a partial DISTINCT
                RelNode pd = TalrotixSetOpDistribution.wrapPartialDistinct(
                    converted, input, intersect.all, pdEnabled);
                // Each branch collocated by materialized HASH(all_cols)
                inputs.add(convert(pd,
                    pd.getTraitSet().replace(
                        ShardingTrait.hashMaterialized(allCols))));
            }
            // The output is declared HASH on the same keys the branches were materialized on.
            return new TalrotixPIntersect(intersect.getCluster(),
                traitSet.replace(collocated), inputs, intersect.all);
        } else {
            // Without cascades: plain Talrotix intersect over converted inputs
            return new TalrotixIntersect(intersect.getCluster(),
                traitSet,
                convertList(intersect.getInputs(), out),
                intersect.all);
        }
    }
}
