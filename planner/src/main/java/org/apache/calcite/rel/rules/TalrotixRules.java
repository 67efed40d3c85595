package org.apache.calcite.rel.rules;

import com.talrotix.planner.PlannerUtils;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.immutables.value.Value;

/** A collection of planner rules specific to Talrotix's usages */
public class TalrotixRules {

    private TalrotixRules() {}

    /**
     * This is a modified version of Calcite's org.apache.calcite.rel.rules.FilterJoinRule.FILTER_ON_JOIN.
     *
     * A filter is pushed into the join if its condition is deterministic,
     * or if the join condition is always true.
     *
     * Rule to pull a {@link org.apache.calcite.rel.core.Filter}
     * above a {@link org.apache.calcite.rel.core.Join} and then
     * into the join condition.
     */
    public static class TalrotixFilterIntoJoinRule extends FilterJoinRule<TalrotixFilterIntoJoinRule.TalrotixFilterIntoJoinRuleConfig> {
        protected TalrotixFilterIntoJoinRule(TalrotixFilterIntoJoinRuleConfig config) {
            super(config);
        }

        @Override
        public boolean matches(RelOptRuleCall call) {
            Filter filter = call.rel(0);
            Join join = call.rel(1);

            return RexUtil.isDeterministic(filter.getCondition()) || join.getCondition().isAlwaysTrue();
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            Filter filter = call.rel(0);
            Join join = call.rel(1);
            perform(call, filter, join);
        }

        /** Talrotix Rule configuration. */
        @Value.Immutable(singleton = false)
        public interface TalrotixFilterIntoJoinRuleConfig
                extends FilterJoinRule.Config {
            TalrotixFilterIntoJoinRuleConfig DEFAULT = ImmutableTalrotixFilterIntoJoinRuleConfig.of(
                            (join, joinType, exp) -> true)
                    .withOperandSupplier(b0 ->
                            b0.operand(Filter.class).oneInput(b1 ->
                                    b1.operand(Join.class).anyInputs()))
                    .withSmart(true);

            @Override default TalrotixFilterIntoJoinRule toRule() {
                return new TalrotixFilterIntoJoinRule(this);
            }
        }
    }

    /**
     * This is a modified version of Calcite's FilterJoinRule.JOIN.
     *
     * The rule only fires when every conjunct of the join condition is deterministic.
     *
     * Rule that tries to push filter expressions into a join
     * condition and into the inputs of the join.
     *
     * @see CoreRules#JOIN_CONDITION_PUSH
     */
    public static class TalrotixJoinConditionPushRule
            extends FilterJoinRule<TalrotixJoinConditionPushRule.TalrotixJoinConditionPushRuleConfig> {

        protected TalrotixJoinConditionPushRule(TalrotixJoinConditionPushRuleConfig config) {
            super(config);
        }

        @Override
        public boolean matches(RelOptRuleCall call) {
            Join join = call.rel(0);
            List<RexNode> joinConds = RelOptUtil.conjunctions(join.getCondition());

            for (RexNode joinCnd : joinConds) {
                if (!RexUtil.isDeterministic(joinCnd))
                    return false;
            }
            return true;
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            Join join = call.rel(0);
            Filter filter = null;
            perform(call, filter, join);
        }

        /** Talrotix Rule configuration. */
        @Value.Immutable(singleton = false)
        public interface TalrotixJoinConditionPushRuleConfig extends FilterJoinRule.Config {
            TalrotixJoinConditionPushRuleConfig DEFAULT = ImmutableTalrotixJoinConditionPushRuleConfig
                    .of((join, joinType, exp) -> true)
                    .withOperandSupplier(b -> b.operand(Join.class).anyInputs())
                    .withSmart(true);

            @Override default TalrotixJoinConditionPushRule toRule() {
                return new TalrotixJoinConditionPushRule(this);
            }
        }
    }

    public static final TalrotixJoinConditionPushRule JOIN_CONDITION_PUSH = TalrotixJoinConditionPushRule.TalrotixJoinConditionPushRuleConfig.DEFAULT.toRule();
    public static final TalrotixFilterIntoJoinRule FILTER_INTO_JOIN = TalrotixFilterIntoJoinRule.TalrotixFilterIntoJoinRuleConfig.DEFAULT.toRule();

    /**
     * Calcite's ProjectMergeRule, declining when a top expression references a bottom expression that
     * PlannerUtils.vetoPushPastProject keeps below (not deterministic, or a KI function).
     */
    public static final ProjectMergeRule PROJECT_MERGE = new ProjectMergeRule(
            ProjectMergeRule.Config.DEFAULT.withDescription("TalrotixProjectMergeRule").as(ProjectMergeRule.Config.class)) {
        @Override
        public boolean matches(RelOptRuleCall call) {
            Project bottom = call.rel(1);
            return call.<Project>rel(0).getProjects().stream().noneMatch(e -> PlannerUtils.vetoPushPastProject(e, bottom))
                    && super.matches(call);
        }
    };


}
