package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexProgramBuilder;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.Pair;
import org.immutables.value.Value;

/**
 * Planner rule that combines two {@link Calc}s.
 */
@Value.Enclosing
public class TalrotixCalcMergeRule
        extends RelRule<TalrotixCalcMergeRule.Config>
        implements TransformationRule {

    /**
     * Creates a TalrotixCalcMergeRule.
     */
    protected TalrotixCalcMergeRule(TalrotixCalcMergeRule.Config config) {
        super(config);
    }

    @Deprecated
    public TalrotixCalcMergeRule(RelBuilderFactory relBuilderFactory) {
        this(Config.DEFAULT
                .withRelBuilderFactory(relBuilderFactory)
                .as(Config.class));
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Calc topCalc = call.rel(0);
        final Calc bottomCalc = call.rel(1);
        RexProgram topProgram = topCalc.getProgram();
        // Calcs with window functions or KI functions are not merged
        if (RexOver.containsOver(topProgram) || PlannerUtils.containsKIFunctions(topProgram.getExprList())) {
            return;
        }
        RexProgram bottomProgram = bottomCalc.getProgram();
        if (RexOver.containsOver(bottomProgram) || PlannerUtils.containsKIFunctions(bottomProgram.getExprList())) {
            return;
        }

        Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> exprs = topProgram.split();
        List<Integer> bottomProgramIndexesForFilter = PlannerUtils.gatherRexInputRefRefIndexes(exprs.getKey());
        List<Integer> bottomProgramIndexesForProject = PlannerUtils.gatherRexInputRefRefIndexes(exprs.getValue());

        // If the bottom calc's project list has any volatile (non-deterministic)
        // expressions, we only merge if there's at most 1 use of the volatile
        // expression.
        Integer i = 0;
        for (RexLocalRef expr : bottomProgram.getProjectList()) {
            RexNode expandedExpr = bottomProgram.expandLocalRef(expr);
            if (!RexUtil.isDeterministic(expandedExpr)) {
                if (Collections.frequency(bottomProgramIndexesForProject, i) > 1
                        || Collections.frequency(bottomProgramIndexesForFilter, i) > 0) {
                    // We'd be re-using the volatile expression.
                    return;
                }
            }
            i++;
        }

        // Merge the programs together.
        final RexProgram mergedProgram =
                RexProgramBuilder.mergePrograms(
                        topCalc.getProgram(),
                        bottomCalc.getProgram(),
                        topCalc.getCluster().getRexBuilder());
        assert mergedProgram.getOutputRowType()
                == topProgram.getOutputRowType();
        final Calc newCalc = topCalc.copy(topCalc.getTraitSet(),
                bottomCalc.getInput(), mergedProgram);
        // newCalc is equivalent to bottomCalc, so just prune topCalc.
        if (newCalc.getDigest().equals(bottomCalc.getDigest())) {
            if (newCalc.getRowType().equals(bottomCalc.getRowType())) {
                call.getPlanner().prune(topCalc);
            }
        }
        call.transformTo(newCalc);
    }

    /**
     * Rule configuration.
     */
    @Value.Immutable
    public interface Config extends RelRule.Config {
        TalrotixCalcMergeRule.Config DEFAULT = ImmutableTalrotixCalcMergeRule.Config.of()
                .withOperandSupplier(b0 ->
                        b0.operand(Calc.class).oneInput(b1 ->
                                b1.operand(Calc.class).anyInputs()))
                .as(TalrotixCalcMergeRule.Config.class);

        @Override
        default TalrotixCalcMergeRule toRule() {
            return new TalrotixCalcMergeRule(this);
        }
    }
}
