/*
 * Rewrites an inner Correlate whose right side is an UncollectJson over a Project into an
 * uncorrelated tree that QueryRewriteUtils.rewriteUnnest builds from the left input. This happens
 * only when every correlation variable the Project uses belongs to this same Correlate. The rule
 * borrows the planner's RelDecorrelator. It sets the decorrelator's current rel and correlation
 * map before checking the match, strips correlation from the projections, and removes this
 * correlate from that map once the replacement is registered.
 */
package org.apache.calcite.sql2rel;

import com.talrotix.planner.QueryRewriteUtils;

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
import org.apache.calcite.util.Util;
import org.immutables.value.Value;

// Removes self join with correlation with uncollect array of values
    public final class RemoveCorrelationForUnnesttRule
            extends RelRule<RemoveCorrelationForUnnesttRule.RemoveCorrelationForUnnesttRuleConfig>
    {

        /**
         * Matches Correlate(left: any rel, right: UncollectJson(Project(any))). The order of these
         * operands fixes the indices read by call.rel in onMatch.
         */
        static final RemoveCorrelationForUnnesttRuleConfig DEFAULT =
                ImmutableRemoveCorrelationForUnnesttRuleConfig.builder()
                        .withOperandSupplier(b0 ->
                                b0.operand(Correlate.class).inputs(
                                        b1 -> b1.operand(RelNode.class).anyInputs(),
                                        b2 -> b2.operand(UncollectJson.class).oneInput(b3 -> b3.operand(Project.class).anyInputs())))
                        .build();

        /**
         * The three standard decorrelator rules plus this rule; used by TalrotixSqlToRelConverter.
         */
        public static final RuleSet TALROTIX_DECORRELATE_RULES = RuleSets.ofList(
                RelDecorrelator.RemoveSingleAggregateRule.DEFAULT.toRule(),
                RelDecorrelator.RemoveCorrelationForScalarProjectRule.DEFAULT.toRule(),
                RelDecorrelator.RemoveCorrelationForScalarAggregateRule.DEFAULT.toRule(),
                RemoveCorrelationForUnnesttRule.DEFAULT.toRule()
        );

        RemoveCorrelationForUnnesttRule(RemoveCorrelationForUnnesttRuleConfig config)
        {
            super(config);
        }

        @Override public void onMatch(RelOptRuleCall call)
        {
            // The indices follow the operand tree: 0 is the Correlate, 1 its left input, 2 the
            // UncollectJson, and 3 the Project under it.
            final Correlate correlate = call.rel(0);
            final RelNode left = call.rel(1);
            final UncollectJson uncollectJson = call.rel(2);
            final Project project = call.rel(3);
            final RelDecorrelator d = call.getPlanner().getDecorrelator();

            // check if we can rewrite this plan
            RelDecorrelator.CorelMapBuilder corelMapBuilder = new RelDecorrelator.CorelMapBuilder();
            d.currentRel = correlate;
            // The correlation map is built from the planner's root when there is one, otherwise
            // from the correlate alone. It also fills corelMapBuilder's reference map, which is
            // read below.
            d.cm = corelMapBuilder.build(Util.first(call.getPlanner().getRoot(), correlate));
            JoinRelType joinType = correlate.getJoinType();
            RexNode joinCond = d.relBuilder.literal(true);
            // Only INNER correlates are rewritten; any other join type leaves the plan unchanged.
            if(joinType != JoinRelType.INNER || joinCond != d.relBuilder.literal(true)) {
                return;
            }

            if (corelMapBuilder.mapRefRelToCorRef.containsKey(project)) { // rewrite only when the unnest project is correlated
                // If any correlation variable in the Project is defined by another correlate, such
                // as an outer one, the rewrite is abandoned.
                if (!corelMapBuilder.mapRefRelToCorRef.get(project).stream()
                        .allMatch(corRef -> d.cm.getMapCorToCorRel().get(corRef.corr) == correlate)) {
                    return;
                }

                List<RexNode> oldProjects = project.getProjects();
                List<RexNode> newProjects = new ArrayList<>();
                // removeCorrelationExpr rewrites each projected expression so that it no longer
                // reads the correlation variable.
                for (RexNode expr : oldProjects) {
                    newProjects.add(d.removeCorrelationExpr(expr, false));
                }
                // The correlate's own field names are passed so that the new tree exposes the same
                // column names. The JSON-object and ordinality flags are copied from the matched
                // UncollectJson.
                RelNode modifiedTree = QueryRewriteUtils.rewriteUnnest(
                        d.relBuilder,
                        left,
                        newProjects,
                        correlate.getRowType().getFieldNames(),
                        true,
                        uncollectJson.isJsonObject,
                        uncollectJson.withOrdinality
                );

                call.transformTo(modifiedTree);
                // The two-argument remove drops the entry only while the correlation id still maps
                // to this correlate.
                d.cm.getMapCorToCorRel().remove(correlate.getCorrelationId(), correlate);

            }
        }

        /**
         * Immutables generates ImmutableRemoveCorrelationForUnnesttRuleConfig from this interface.
         * With singleton disabled, configs are made through its builder, as DEFAULT is.
         */
        @Value.Immutable(singleton = false)
        public interface RemoveCorrelationForUnnesttRuleConfig extends Config
        {
            /**
             * Turns a config into a rule, which is how DEFAULT.toRule() adds this rule to
             * TALROTIX_DECORRELATE_RULES.
             */
            @Override default RemoveCorrelationForUnnesttRule toRule()
            {
                return new RemoveCorrelationForUnnesttRule(this);
            }
        }
    }
