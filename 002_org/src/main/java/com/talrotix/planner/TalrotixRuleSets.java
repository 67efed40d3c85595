/*
 * Groups the planner's rewrite rules into named, immutable lists, so a caller can hand one group
 * at a time to a planner phase. Each list is built with List.of when the class is first
 * initialized, so every rule object is created once and the same instances are shared by all users
 * of a list. Rules come either from a static singleton field or from a config whose toRule()
 * builds the rule. The class holds only constants and no state that changes.
 */
package com.talrotix.planner;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.rel.rules.AggregatePullUpExpressionsRule;
import org.apache.calcite.rel.rules.AggregateSemiJoinReductionRule;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.ExtractKiFunctionRule;
import org.apache.calcite.rel.rules.JoinToAntiJoinRule;
import org.apache.calcite.rel.rules.TalrotixAggregateRule;
import org.apache.calcite.rel.rules.TalrotixCalcMergeRule;
import org.apache.calcite.rel.rules.TalrotixCalcRule;
import org.apache.calcite.rel.rules.TalrotixDistributedAggrRule;
import org.apache.calcite.rel.rules.TalrotixDistributedSetOpRule;
import org.apache.calcite.rel.rules.TalrotixExchangeRule;
import org.apache.calcite.rel.rules.TalrotixFilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterProjectTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterRule;
import org.apache.calcite.rel.rules.TalrotixFilterSetOpTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterToCalcRule;
import org.apache.calcite.rel.rules.TalrotixGenerateEmbeddingRewriteRule;
import org.apache.calcite.rel.rules.TalrotixIntersectRule;
import org.apache.calcite.rel.rules.TalrotixJoinPlanRule;
import org.apache.calcite.rel.rules.TalrotixJoinRule;
import org.apache.calcite.rel.rules.TalrotixMaterializeNullExprsRule;
import org.apache.calcite.rel.rules.TalrotixMaterializeRule;
import org.apache.calcite.rel.rules.TalrotixMinusRule;
import org.apache.calcite.rel.rules.TalrotixOutliersFunctionRule;
import org.apache.calcite.rel.rules.TalrotixPredictFunctionRule;
import org.apache.calcite.rel.rules.TalrotixProjectRule;
import org.apache.calcite.rel.rules.TalrotixProjectToCalcRule;
import org.apache.calcite.rel.rules.TalrotixRemoteQuerySpoolRule;
import org.apache.calcite.rel.rules.TalrotixRepeatUnionRule;
import org.apache.calcite.rel.rules.TalrotixRules;
import org.apache.calcite.rel.rules.TalrotixSemiJoinRule;
import org.apache.calcite.rel.rules.TalrotixSortAggregateMergeRule;
import org.apache.calcite.rel.rules.TalrotixSortRule;
import org.apache.calcite.rel.rules.TalrotixSpoolRule;
import org.apache.calcite.rel.rules.TalrotixSubQueryRemoveRule;
import org.apache.calcite.rel.rules.TalrotixTableFunctionScanRule;
import org.apache.calcite.rel.rules.TalrotixTableScanRule;
import org.apache.calcite.rel.rules.TalrotixTableSpoolRule;
import org.apache.calcite.rel.rules.TalrotixTrackDWithinRule;
import org.apache.calcite.rel.rules.TalrotixTrackIntersectsRule;
import org.apache.calcite.rel.rules.TalrotixUnionRule;
import org.apache.calcite.rel.rules.TalrotixValuesRule;
import org.apache.calcite.rel.rules.PruneEmptyRules;
import org.apache.calcite.rel.rules.SingleValuesExtractRule;
import org.apache.calcite.rel.rules.SingleValuesOptimizationRules;

public class TalrotixRuleSets {

    private TalrotixRuleSets() {} // Prevent instantiation

    /**
     * Three rules built from one rule class, one per config constant (PROJECT, FILTER, JOIN), so a
     * planner given this list gets all three variants together.
     */
    public static final List<RelOptRule> SUBQUERY_REMOVAL_RULES = // 3
            List.of(
                TalrotixSubQueryRemoveRule.Config.PROJECT.toRule(),
                TalrotixSubQueryRemoveRule.Config.FILTER.toRule(),
                TalrotixSubQueryRemoveRule.Config.JOIN.toRule()
            );

    /**
     * Kept as a one-element list, like several groups below, so callers can treat every group the
     * same way, as a List<RelOptRule>.
     */
    public static final List<RelOptRule> AGGREGATE_SEMI_JOIN_REDUCTION_RULES = // 1
            List.of(
                AggregateSemiJoinReductionRule.INSTANCE
            );

    /**
     * Each entry is made by calling toRule() on a DEFAULT config, so every rule object is
     * separate; the list keeps the one made when the class was initialized.
     */
    public static final List<RelOptRule> FUNCTION_EXTRACTION_RULES = // 7
            List.of(
                ExtractKiFunctionRule.Config.DEFAULT.toRule(),
                TalrotixPredictFunctionRule.Config.DEFAULT.toRule(),
                TalrotixOutliersFunctionRule.Config.DEFAULT.toRule(),
                TalrotixGenerateEmbeddingRewriteRule.Config.DEFAULT.toRule(),
                TalrotixTrackIntersectsRule.Config.DEFAULT.toRule(),
                TalrotixTrackDWithinRule.Config.DEFAULT.toRule(),
                AggregatePullUpExpressionsRule.Config.DEFAULT.toRule()
            );

    /**
     * Four constants of one rules class, all kept in a single group so they are offered to the
     * planner together.
     */
    public static final List<RelOptRule> SINGLE_VALUES_OPTIMIZATION_RULES = // 4
            List.of(
                SingleValuesOptimizationRules.JOIN_LEFT_INSTANCE,
                SingleValuesOptimizationRules.JOIN_RIGHT_INSTANCE,
                SingleValuesOptimizationRules.JOIN_LEFT_PROJECT_INSTANCE,
                SingleValuesOptimizationRules.JOIN_RIGHT_PROJECT_INSTANCE
            );

    /**
     * Mixes the project's own transpose rules with stock Calcite ones: FILTER_SORT_TRANSPOSE moves
     * a filter below a sort, while FILTER_MERGE and PROJECT_MERGE collapse adjacent filters or
     * adjacent projects, which can end up stacked once filters have moved down.
     */
    public static final List<RelOptRule> PREDICATE_PUSHDOWN_RULES = // 8
            List.of(
                TalrotixFilterProjectTransposeRule.INSTANCE,
                TalrotixFilterSetOpTransposeRule.INSTANCE,
                TalrotixFilterAggregateTransposeRule.INSTANCE,
                TalrotixRules.JOIN_CONDITION_PUSH,
                TalrotixRules.FILTER_INTO_JOIN,
                CoreRules.FILTER_SORT_TRANSPOSE,
                CoreRules.FILTER_MERGE,
                CoreRules.PROJECT_MERGE
            );

    /**
     * Four configs of one rule class, DEFAULT through DEFAULT_4; because each toRule() call yields
     * a distinct rule object, all four can sit in one list.
     */
    public static final List<RelOptRule> SINGLE_VALUES_EXTRACT_RULES = // 4
            List.of(
                SingleValuesExtractRule.Config.DEFAULT.toRule(),
                SingleValuesExtractRule.Config.DEFAULT_2.toRule(),
                SingleValuesExtractRule.Config.DEFAULT_3.toRule(),
                SingleValuesExtractRule.Config.DEFAULT_4.toRule()
            );

    /**
     * Stock Calcite rules that replace an operator with an empty Values when its input is known to
     * be empty. The two join entries handle an empty left side and an empty right side separately,
     * and the union entry removes empty inputs rather than emptying the whole union.
     */
    public static final List<RelOptRule> PRUNE_EMPTY_RULES = // 8
            List.of(
                PruneEmptyRules.AGGREGATE_INSTANCE,
                PruneEmptyRules.FILTER_INSTANCE,
                PruneEmptyRules.JOIN_LEFT_INSTANCE,
                PruneEmptyRules.JOIN_RIGHT_INSTANCE,
                PruneEmptyRules.PROJECT_INSTANCE,
                PruneEmptyRules.SORT_INSTANCE,
                PruneEmptyRules.INTERSECT_INSTANCE,
                PruneEmptyRules.UNION_INSTANCE
            );

    /**
     * Stock Calcite rules: AGGREGATE_JOIN_TRANSPOSE_EXTENDED pushes an aggregate, with its
     * aggregate calls, below a join; AGGREGATE_PROJECT_MERGE folds a project beneath an aggregate
     * into it; and AGGREGATE_UNION_TRANSPOSE pushes an aggregate into the inputs of a UNION ALL.
     */
    public static final List<RelOptRule> AGGREGATE_PUSHDOWN_RULES = // 3
            List.of(
                CoreRules.AGGREGATE_JOIN_TRANSPOSE_EXTENDED,
                CoreRules.AGGREGATE_PROJECT_MERGE,
                CoreRules.AGGREGATE_UNION_TRANSPOSE
            );

    public static final List<RelOptRule> SORT_AGGREGATE_MERGE_RULES = // 1
            List.of(
                TalrotixSortAggregateMergeRule.INSTANCE
    );

    /**
     * Two singleton rules plus one built from its DEFAULT config; all three are offered together
     * in one group.
     */
    public static final List<RelOptRule> CALC_CONVERSION_RULES = // 3
            List.of(
                TalrotixFilterToCalcRule.INSTANCE,
                TalrotixProjectToCalcRule.INSTANCE,
                TalrotixCalcMergeRule.Config.DEFAULT.toRule()
            );

    /**
     * JOIN_TO_MULTI_JOIN flattens a tree of joins into a single MultiJoin node, which is the only
     * node kind the rule in the next list matches.
     */
    public static final List<RelOptRule> JOIN_TO_MULTI_JOIN_RULES = // 1
            List.of(
                CoreRules.JOIN_TO_MULTI_JOIN
            );

    /**
     * MULTI_JOIN_OPTIMIZE reorders the inputs of a MultiJoin; it finds nothing to match unless
     * JOIN_TO_MULTI_JOIN has already produced MultiJoin nodes, which is why the two sit in
     * separate lists.
     */
    public static final List<RelOptRule> MULTI_JOIN_OPTIMIZE_RULES = // 1
            List.of(
                CoreRules.MULTI_JOIN_OPTIMIZE
            );

    /**
     * All three rules are nested classes of TalrotixSemiJoinRule and are used through their shared
     * INSTANCE singletons.
     */
    public static final List<RelOptRule> SEMI_JOIN_RULES = // 3
            List.of(
                TalrotixSemiJoinRule.TalrotixProjectToSemiJoinRule.INSTANCE,
                TalrotixSemiJoinRule.TalrotixJoinOnUniqueToSemiJoinRule.INSTANCE,
                TalrotixSemiJoinRule.TalrotixJoinToSemiJoinRule.INSTANCE
            );

    public static final List<RelOptRule> ANTI_JOIN_RULES =  List.of(JoinToAntiJoinRule.INSTANCE);

    public static final List<RelOptRule> MATERIALIZATION_RULES = // 2
            List.of(
                TalrotixMaterializeNullExprsRule.Config.DEFAULT.toRule(),
                TalrotixMaterializeRule.Config.DEFAULT.toRule()
            );

    /**
     * Mixes singleton INSTANCE rules with rules built from DEFAULT_CONFIG. Because List.of returns
     * an immutable list, supporting another operator kind means adding its rule here; the list
     * cannot be extended at run time.
     */
    public static final List<RelOptRule> CALCITE_TO_TALROTIX_CONVERSION_RULES = // 17
            List.of(
                TalrotixSpoolRule.DEFAULT_CONFIG.toRule(),
                TalrotixRepeatUnionRule.DEFAULT_CONFIG.toRule(),
                TalrotixRemoteQuerySpoolRule.DEFAULT_CONFIG.toRule(),
                TalrotixTableSpoolRule.DEFAULT_CONFIG.toRule(),
                TalrotixExchangeRule.INSTANCE,
                TalrotixJoinRule.DEFAULT_CONFIG.toRule(),
                TalrotixProjectRule.INSTANCE,
                TalrotixFilterRule.INSTANCE,
                TalrotixAggregateRule.DEFAULT_CONFIG.toRule(),
                TalrotixSortRule.INSTANCE,
                TalrotixUnionRule.INSTANCE,
                TalrotixIntersectRule.INSTANCE,
                TalrotixMinusRule.INSTANCE,
                TalrotixValuesRule.INSTANCE,
                TalrotixCalcRule.DEFAULT_CONFIG.toRule(),
                TalrotixTableFunctionScanRule.INSTANCE,
                TalrotixTableScanRule.INSTANCE
            );

    /**
     * Set operations use three separate constants of one rule class, one each for union, intersect
     * and minus; they sit alongside the aggregate and join-plan rules.
     */
    public static final List<RelOptRule> DISTRIBUTED_OPS_RULES = // 5
            List.of(
                TalrotixDistributedAggrRule.Config.DEFAULT.toRule(),
                TalrotixJoinPlanRule.INSTANCE,
                TalrotixDistributedSetOpRule.UNION_INSTANCE,
                TalrotixDistributedSetOpRule.INTERSECT_INSTANCE,
                TalrotixDistributedSetOpRule.MINUS_INSTANCE
            );
}
