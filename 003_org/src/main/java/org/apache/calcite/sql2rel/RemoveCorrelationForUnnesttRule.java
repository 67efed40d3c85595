/*
 * Rewrites a Correlate whose right side is an UncollectJson over a Project into an unnest of the
 * left input with no correlation. onMatch takes the four matched nodes and points the planner's
 * decorrelator at the correlate. It goes on only if the project's correlation references pass the
 * decorrelator's checks. It then strips correlation from each project expression, builds the
 * replacement with QueryRewriteUtils.rewriteUnnest and clears the old correlation variables.
 * DEFAULT holds the match pattern, and TALROTIX_DECORRELATE_RULES bundles the rule with three
 * RelDecorrelator rules.
 */
package org.apache.calcite.sql2rel;

import com.talrotix.planner.rewrite.QueryRewriteUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Correlate;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.UncollectJson;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RuleSet;
import org.apache.calcite.tools.RuleSets;
import org.immutables.value.Value;

/**
 * This rule handles the decorrelation when unnest is applied on a correlated array.
 *
 * <p> e.g.,
 * <pre>{@code
 *  ARRAY_COL1 | A  | [1,2]
 *             | B  | [3,4,5]
 *
 * SELECT A, EXPLODE(COL1)
 * FROM TBL;
 *
 *  A | COL1
 *  A | 1
 *  A | 2
 *  B | 3
 *  B | 4
 *  B | 5
 * }</pre>
 *
 */
public final class RemoveCorrelationForUnnesttRule
        extends RelRule<RemoveCorrelationForUnnesttRule.RemoveCorrelationForUnnesttRuleConfig> {
    /**
     * The operand tree is a Correlate with any left input and an UncollectJson on the right whose
     * single input is a Project; call.rel indices follow this order: 0 Correlate, 1 left, 2
     * UncollectJson, 3 Project.
     */
    static final RemoveCorrelationForUnnesttRuleConfig DEFAULT =
            ImmutableRemoveCorrelationForUnnesttRuleConfig.builder()
            .withOperandSupplier(root -> root.operand(Correlate.class)
                    .inputs(left -> left.operand(RelNode.class).anyInputs(),
                            right -> right.operand(UncollectJson.class)
                                    .oneInput(
                                            project -> project.operand(
                                                    Project.class)
                                                    .anyInputs())))
            .build();

    /**
     * TalrotixSqlToRelConverter.decorrelateQuery hands this set to
     * RelDecorrelator.decorrelateQuery in place of its default rules.
     */
    public static final RuleSet TALROTIX_DECORRELATE_RULES = RuleSets.ofList(
            RelDecorrelator.RemoveSingleAggregateRule.DEFAULT.toRule(),
            RelDecorrelator.RemoveCorrelationForScalarProjectRule.DEFAULT.toRule(),
            RelDecorrelator.RemoveCorrelationForScalarAggregateRule.DEFAULT.toRule(),
            RemoveCorrelationForUnnesttRule.DEFAULT.toRule());

    //~ Constructors -----------------------------------------------------------

    /** Creates a RemoveCorrelationForUnnesttRule. */
    RemoveCorrelationForUnnesttRule(RemoveCorrelationForUnnesttRuleConfig config) {
        super(config);
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Correlate correlate = call.rel(0);
        final RelNode left = call.rel(1);
        final UncollectJson uncollectJson = call.rel(2);
        final Project rightInputProject = call.rel(3);
        final RelDecorrelator decorrelator = call.getPlanner().getDecorrelator();
        // Points the decorrelator at this correlate under the planner root before its correlation
        // map and checks are read below.
        decorrelator.setCurrent(call.getPlanner().getRoot(), correlate);
        final JoinRelType joinType = correlate.getJoinType();

        RexNode filterCond = decorrelator.relBuilder.literal(true);

        // If all conditions are satisfied, do the rewrite.
        if (joinType == JoinRelType.INNER
                && filterCond == decorrelator.relBuilder.literal(true)) {
            // A project absent from the decorrelator's correlation map is left as it is, and the
            // rule produces no new plan.
            if (!decorrelator.cm.mapRefRelToCorRef.containsKey(rightInputProject)) {
                return;
            }
            if (!decorrelator.checkCorVars(correlate, rightInputProject, null, null)) {
                return;
            }

            List<RexNode> projects = rightInputProject.getProjects();

            // first change the tree
            List<RexNode> newProjects = new ArrayList<>();
            for (RexNode expr : projects) {
                // Expressions keep their order, so each output column of the rewritten project
                // stays at the same position.
                newProjects.add(decorrelator.removeCorrelationExpr(expr, false));
            }

            // The left input feeds the unnest, the correlate's field names name the result, and
            // the JSON-object and ordinality flags come from the matched UncollectJson.
            RelNode newCall = QueryRewriteUtils.rewriteUnnest(decorrelator.relBuilder, left,
                    newProjects, correlate.getRowType().getFieldNames(), true,
                    uncollectJson.isJsonObject, uncollectJson.withOrdinality);

            call.transformTo(newCall);

            // then remove the old correlatevars in the tree
            decorrelator.removeCorVarFromTree(correlate);
        }
    }

    /** Rule configuration. */
    @Value.Immutable(singleton = false)
    public interface RemoveCorrelationForUnnesttRuleConfig extends Config {
        /**
         * DEFAULT.toRule() builds the rule from this config, and TALROTIX_DECORRELATE_RULES uses
         * it that way.
         */
        @Override default RemoveCorrelationForUnnesttRule toRule() {
            return new RemoveCorrelationForUnnesttRule(this);
        }
    }
}

// End RemoveCorrelationForUnnesttRule.java
