/*
 * Groups Calcite planner rules into named, phase-specific lists, one public static final field per
 * optimization step, from subquery removal and predicate pushdown through join reordering to
 * conversion into Talrotix physical and distributed operators. Each list is built with List.of, so
 * it is unmodifiable, keeps the rules in the order written, and rejects null elements. A null rule
 * instance would therefore throw during class initialization rather than surface later inside a
 * planner. Some sets only work in sequence: CoreRules.MULTI_JOIN_OPTIMIZE matches only MultiJoin
 * nodes, which CoreRules.JOIN_TO_MULTI_JOIN creates, so the JOIN_TO_MULTI_JOIN_RULES pass must run
 * before MULTI_JOIN_OPTIMIZE_RULES.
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
import org.apache.calcite.rel.rules.TalrotixDphypRules;
import org.apache.calcite.rel.rules.TalrotixEmptyOverAggRule;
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

/**
 * Pre-defined rule sets for the Talrotix planner's optimization phases.
 * This class only defines the rule lists.
 */
public class TalrotixRuleSets {

    /**
     * The private constructor prevents instantiation and subclassing from outside the class, since
     * the class holds only static rule lists and no per-instance state.
     */
    private TalrotixRuleSets() {}

    /**
     * Rules for rewriting EMPTY aggregates inside windows.
     */
    public static final List<RelOptRule> EMPTY_OVER_AGG_REWRITE_RULES =
        List.of(TalrotixEmptyOverAggRule.Config.DEFAULT.toRule());

    /**
     * Rules for removing subqueries from projects, filters and joins.
     */
    public static final List<RelOptRule> SUBQUERY_REMOVAL_RULES =
        List.of(
            TalrotixSubQueryRemoveRule.Config.PROJECT.toRule(),
            TalrotixSubQueryRemoveRule.Config.FILTER.toRule(),
            TalrotixSubQueryRemoveRule.Config.JOIN.toRule());

    /**
     * Rules for reducing aggregates via semi-join patterns.
     */
    public static final List<RelOptRule> AGGREGATE_SEMI_JOIN_REDUCTION_RULES =
        List.of(AggregateSemiJoinReductionRule.INSTANCE);

    /**
     * Rules for extracting special function calls (KI_*, predict, outliers,
     * embedding generation, track functions) and pulling up aggregate expressions.
     */
    public static final List<RelOptRule> FUNCTION_EXTRACTION_RULES =
        List.of(
            ExtractKiFunctionRule.Config.DEFAULT.toRule(),
            TalrotixPredictFunctionRule.Config.DEFAULT.toRule(),
            TalrotixOutliersFunctionRule.Config.DEFAULT.toRule(),
            TalrotixGenerateEmbeddingRewriteRule.Config.DEFAULT.toRule(),
            TalrotixTrackIntersectsRule.Config.DEFAULT.toRule(),
            TalrotixTrackDWithinRule.Config.DEFAULT.toRule(),
            AggregatePullUpExpressionsRule.Config.DEFAULT.toRule());

    /**
     * Rules for simplifying joins with single-row VALUES inputs.
     */
    public static final List<RelOptRule> SINGLE_VALUES_OPTIMIZATION_RULES =
        List.of(
            SingleValuesOptimizationRules.JOIN_LEFT_INSTANCE,
            SingleValuesOptimizationRules.JOIN_RIGHT_INSTANCE,
            SingleValuesOptimizationRules.JOIN_LEFT_PROJECT_INSTANCE,
            SingleValuesOptimizationRules.JOIN_RIGHT_PROJECT_INSTANCE);

    /**
     * Rules for predicate pushdown and filter/condition merging.
     * Pushes filters through projects, set ops, aggregates, moves join conditions
     * into join nodes, and merges adjacent filters/projects.
     */
    public static final List<RelOptRule> PREDICATE_PUSHDOWN_RULES =
        List.of(
            TalrotixFilterProjectTransposeRule.INSTANCE,
            TalrotixFilterSetOpTransposeRule.INSTANCE,
            TalrotixFilterAggregateTransposeRule.INSTANCE,
            TalrotixRules.JOIN_CONDITION_PUSH,
            TalrotixRules.FILTER_INTO_JOIN,
            CoreRules.FILTER_SORT_TRANSPOSE,
            CoreRules.FILTER_MERGE,
            CoreRules.PROJECT_MERGE);

    /**
     * Rules for extracting single-row VALUES.
     */
    public static final List<RelOptRule> SINGLE_VALUES_EXTRACT_RULES =
        List.of(
            SingleValuesExtractRule.Config.DEFAULT.toRule(),
            SingleValuesExtractRule.Config.DEFAULT_2.toRule(),
            SingleValuesExtractRule.Config.DEFAULT_3.toRule(),
            SingleValuesExtractRule.Config.DEFAULT_4.toRule());

    /**
     * Rules for pruning empty relations.
     */
    public static final List<RelOptRule> PRUNE_EMPTY_RULES =
        List.of(
            PruneEmptyRules.AGGREGATE_INSTANCE,
            PruneEmptyRules.FILTER_INSTANCE,
            PruneEmptyRules.JOIN_LEFT_INSTANCE,
            PruneEmptyRules.JOIN_RIGHT_INSTANCE,
            PruneEmptyRules.PROJECT_INSTANCE,
            PruneEmptyRules.SORT_INSTANCE,
            PruneEmptyRules.INTERSECT_INSTANCE,
            PruneEmptyRules.UNION_INSTANCE);

    /**
     * Rules for pushing/pulling aggregates around joins, unions, and projects.
     */
    public static final List<RelOptRule> AGGREGATE_PUSHDOWN_RULES =
        List.of(
            CoreRules.AGGREGATE_JOIN_TRANSPOSE_EXTENDED,
            CoreRules.AGGREGATE_PROJECT_MERGE,
            CoreRules.AGGREGATE_UNION_TRANSPOSE);

    /**
     * Rules for merging sort into aggregate.
     */
    public static final List<RelOptRule> SORT_AGGREGATE_MERGE_RULES =
        List.of(
            TalrotixSortAggregateMergeRule.INSTANCE);

    /**
     * Rules for converting plain Filter/Project to Calc and merging Calcs.
     */
    public static final List<RelOptRule> CALC_CONVERSION_RULES =
        List.of(
            TalrotixFilterToCalcRule.INSTANCE,
            TalrotixProjectToCalcRule.INSTANCE,
            TalrotixCalcMergeRule.Config.DEFAULT.toRule());

    /**
     * Rules for converting consecutive binary joins to multi-joins.
     */
    public static final List<RelOptRule> JOIN_TO_MULTI_JOIN_RULES =
        List.of(
            CoreRules.JOIN_TO_MULTI_JOIN);

    /**
     * Rules for producing a cost-based optimal join ordering from a MultiJoin.
     */
    public static final List<RelOptRule> MULTI_JOIN_OPTIMIZE_RULES =
        List.of(
            CoreRules.MULTI_JOIN_OPTIMIZE);

    /**
     * Rules for converting inner joins to a HyperGraph (DPhyp) structure.
     */
    public static final List<RelOptRule> JOIN_TO_HYPER_GRAPH_RULES =
        List.of(
            CoreRules.JOIN_TO_HYPER_GRAPH);

    /**
     * Rules for optimizing a HyperGraph into a cost-optimal binary join tree.
     */
    public static final List<RelOptRule> HYPER_GRAPH_OPTIMIZE_RULES =
        List.of(
            TalrotixDphypRules.withBloat(4096));

    /**
     * Rules for converting joins to semi-joins.
     */
    public static final List<RelOptRule> SEMI_JOIN_RULES =
        List.of(
            TalrotixSemiJoinRule.TalrotixProjectToSemiJoinRule.INSTANCE,
            TalrotixSemiJoinRule.TalrotixJoinOnUniqueToSemiJoinRule.INSTANCE,
            TalrotixSemiJoinRule.TalrotixJoinToSemiJoinRule.INSTANCE);

    /**
     * Anti-join rules (converts joins to anti-joins).
     */
    public static final List<RelOptRule> ANTI_JOIN_RULES =
        List.of(
            JoinToAntiJoinRule.INSTANCE);

    /**
     * Materialization rules.
     */
    public static final List<RelOptRule> MATERIALIZATION_RULES =
        List.of(
            TalrotixMaterializeNullExprsRule.Config.DEFAULT.toRule(),
            TalrotixMaterializeRule.Config.DEFAULT.toRule());

    /**
     * Converter rules from Calcite logical to Talrotix physical nodes.
     */
    public static final List<RelOptRule> CALCITE_TO_TALROTIX_CONVERSION_RULES =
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
            TalrotixTableScanRule.INSTANCE);

    /**
     * Rules for converting operators to distributed operators.
     */
    public static final List<RelOptRule> DISTRIBUTED_OPS_RULES =
        List.of(
            TalrotixDistributedAggrRule.Config.DEFAULT.toRule(),
            TalrotixJoinPlanRule.INSTANCE,
            TalrotixDistributedSetOpRule.UNION_INSTANCE,
            TalrotixDistributedSetOpRule.INTERSECT_INSTANCE,
            TalrotixDistributedSetOpRule.MINUS_INSTANCE);
}
