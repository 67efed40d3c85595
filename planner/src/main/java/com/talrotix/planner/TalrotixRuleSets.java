/*
 * Collects Calcite planner rules into named, immutable lists, each grouping the rules for one
 * optimization step: logical rewrites, predicate and aggregate pushdown, join reordering, semi and
 * anti joins, and conversion from logical nodes to Talrotix nodes. Every list is a static final
 * List.of(...), so it is built once when the class initializes, cannot be changed by callers, and
 * cannot hold null entries. Several groups come in a default form and a Cascades form that differ
 * only in a few rules. Some rule objects are shared between lists, for example
 * TalrotixSemiJoinProjectTransposeRule.INSTANCE and the basic converter instances.
 */
package com.talrotix.planner;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.volcano.AbstractConverter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.AggregatePullUpExpressionsRule;
import org.apache.calcite.rel.rules.AggregateSemiJoinReductionRule;
import org.apache.calcite.rel.rules.CascadesJoinToMultiJoinRule;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.ExtractKiFunctionRule;
import org.apache.calcite.rel.rules.JoinExpandOrToUnionRule;
import org.apache.calcite.rel.rules.JoinToAntiJoinRule;
import org.apache.calcite.rel.rules.TalrotixAggregateJoinTransposeRule;
import org.apache.calcite.rel.rules.TalrotixAggregateProjectJoinTransposeRule;
import org.apache.calcite.rel.rules.TalrotixAggregateRemoveDependentKeysRule;
import org.apache.calcite.rel.rules.TalrotixAggregateRule;
import org.apache.calcite.rel.rules.TalrotixCalcMergeRule;
import org.apache.calcite.rel.rules.TalrotixCalcRule;
import org.apache.calcite.rel.rules.TalrotixDistributedAggrRule;
import org.apache.calcite.rel.rules.TalrotixDistributedSetOpRule;
import org.apache.calcite.rel.rules.TalrotixDphypRules;
import org.apache.calcite.rel.rules.TalrotixEmptyOverAggRule;
import org.apache.calcite.rel.rules.TalrotixEquiJoinConverterRule;
import org.apache.calcite.rel.rules.TalrotixExchangeRule;
import org.apache.calcite.rel.rules.TalrotixFilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterProjectTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterRule;
import org.apache.calcite.rel.rules.TalrotixFilterSetOpTransposeRule;
import org.apache.calcite.rel.rules.TalrotixFilterToCalcRule;
import org.apache.calcite.rel.rules.TalrotixGenerateEmbeddingRewriteRule;
import org.apache.calcite.rel.rules.TalrotixIntersectRule;
import org.apache.calcite.rel.rules.TalrotixJoinConditionOuterJoinReduceRule;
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
import org.apache.calcite.rel.rules.TalrotixRuntimeFilterSourceRule;
import org.apache.calcite.rel.rules.TalrotixSemiJoinJoinTransposeRule;
import org.apache.calcite.rel.rules.TalrotixSemiJoinProjectTransposeRule;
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
import org.apache.calcite.rel.rules.TalrotixWindowToGroupByJoinRule;
import org.apache.calcite.rel.rules.PruneEmptyRules;
import org.apache.calcite.rel.rules.SingleValuesExtractRule;
import org.apache.calcite.rel.rules.SingleValuesOptimizationRules;

/**
 * Holds only constants, so callers read the lists directly and never create an instance.
 */
public class TalrotixRuleSets
{
	/**
	 * Private so the holder cannot be instantiated.
	 */
	private TalrotixRuleSets()
	{
	}

	/**
	 * A single-rule set built from the rule's default config, kept apart so it can be registered
	 * on its own rather than alongside other rewrites.
	 */
	public static final List<RelOptRule> EMPTY_OVER_AGG_REWRITE_RULES =
			List.of(TalrotixEmptyOverAggRule.Config.DEFAULT.toRule());

	/**
	 * Like the set above, a single rule built from its default config and kept in its own list.
	 */
	public static final List<RelOptRule> WINDOW_TO_GROUPBY_JOIN_RULES =
			List.of(TalrotixWindowToGroupByJoinRule.Config.DEFAULT.toRule());

	/**
	 * One rule per host node kind (project, filter, join), each built from its own config, so
	 * subqueries are matched wherever they appear in those three node types.
	 */
	public static final List<RelOptRule> SUBQUERY_REMOVAL_RULES =
			List.of(TalrotixSubQueryRemoveRule.Config.PROJECT.toRule(),
					TalrotixSubQueryRemoveRule.Config.FILTER.toRule(),
					TalrotixSubQueryRemoveRule.Config.JOIN.toRule());

	/**
	 * Wraps the shared INSTANCE rather than building a rule from a config, so every user of this
	 * list gets the same rule object.
	 */
	public static final List<RelOptRule> AGGREGATE_SEMI_JOIN_REDUCTION_RULES =
			List.of(AggregateSemiJoinReductionRule.INSTANCE);

	/**
	 * Uses the core Calcite instance exactly as Calcite configures it; the inner-only set below
	 * starts from the same rule's DEFAULT config and narrows matching with a predicate on
	 * JoinRelType.INNER.
	 */
	public static final List<RelOptRule> JOIN_OR_TO_UNION_RULES =
			List.of(CoreRules.JOIN_EXPAND_OR_TO_UNION_RULE);

	// Same rewrite as above, restricted to inner joins
	public static final List<RelOptRule> JOIN_OR_TO_UNION_INNER_RULES =
			List.of(JoinExpandOrToUnionRule.Config.DEFAULT
					.withOperandSupplier(
							b -> b.operand(Join.class).predicate(
									j -> j.getJoinType() == JoinRelType.INNER).anyInputs())
					.as(JoinExpandOrToUnionRule.Config.class).toRule());

	/**
	 * Seven rules, each built from its DEFAULT config: six rewrite particular function calls, and
	 * the last, AggregatePullUpExpressionsRule, sits in the same set so it can be registered
	 * together with them.
	 */
	public static final List<RelOptRule> FUNCTION_EXTRACTION_RULES =
			List.of(ExtractKiFunctionRule.Config.DEFAULT.toRule(),
					TalrotixPredictFunctionRule.Config.DEFAULT.toRule(),
					TalrotixOutliersFunctionRule.Config.DEFAULT.toRule(),
					TalrotixGenerateEmbeddingRewriteRule.Config.DEFAULT.toRule(),
					TalrotixTrackIntersectsRule.Config.DEFAULT.toRule(),
					TalrotixTrackDWithinRule.Config.DEFAULT.toRule(),
					AggregatePullUpExpressionsRule.Config.DEFAULT.toRule());

	/**
	 * Single rule built from its default config and kept apart from the other aggregate sets.
	 */
	public static final List<RelOptRule> AGGREGATE_REMOVE_DEPENDENT_KEYS_RULES =
			List.of(TalrotixAggregateRemoveDependentKeysRule.Config.DEFAULT.toRule());

	/**
	 * The four instance names pair a join side (left or right) with a variant with or without a
	 * project, so both sides of a join are matched in both shapes.
	 */
	public static final List<RelOptRule> SINGLE_VALUES_OPTIMIZATION_RULES =
			List.of(SingleValuesOptimizationRules.JOIN_LEFT_INSTANCE,
					SingleValuesOptimizationRules.JOIN_RIGHT_INSTANCE,
					SingleValuesOptimizationRules.JOIN_LEFT_PROJECT_INSTANCE,
					SingleValuesOptimizationRules.JOIN_RIGHT_PROJECT_INSTANCE);

	/**
	 * Mixes Talrotix and core rules. Filters move through projects, set operations, aggregates and
	 * sorts and into joins. Adjacent filters and projects are merged along the way.
	 */
	public static final List<RelOptRule> PREDICATE_PUSHDOWN_RULES =
			List.of(TalrotixFilterProjectTransposeRule.INSTANCE,
					TalrotixFilterSetOpTransposeRule.INSTANCE,
					TalrotixFilterAggregateTransposeRule.INSTANCE,
					TalrotixRules.JOIN_CONDITION_PUSH,
					TalrotixRules.FILTER_INTO_JOIN,
					TalrotixJoinConditionOuterJoinReduceRule.INSTANCE,
					CoreRules.FILTER_SORT_TRANSPOSE,
					CoreRules.FILTER_MERGE,
					TalrotixRules.PROJECT_MERGE);

	/**
	 * Four configs of the same rule, DEFAULT through DEFAULT_4, each turned into its own rule
	 * instance; a further config has to be added here to take effect through this list.
	 */
	public static final List<RelOptRule> SINGLE_VALUES_EXTRACT_RULES =
			List.of(SingleValuesExtractRule.Config.DEFAULT.toRule(),
					SingleValuesExtractRule.Config.DEFAULT_2.toRule(),
					SingleValuesExtractRule.Config.DEFAULT_3.toRule(),
					SingleValuesExtractRule.Config.DEFAULT_4.toRule());

	/**
	 * Eight Calcite prune instances covering aggregate, filter, project, sort, intersect, union,
	 * and a join's left and right inputs separately.
	 */
	public static final List<RelOptRule> PRUNE_EMPTY_RULES =
			List.of(PruneEmptyRules.AGGREGATE_INSTANCE,
					PruneEmptyRules.FILTER_INSTANCE,
					PruneEmptyRules.JOIN_LEFT_INSTANCE,
					PruneEmptyRules.JOIN_RIGHT_INSTANCE,
					PruneEmptyRules.PROJECT_INSTANCE,
					PruneEmptyRules.SORT_INSTANCE,
					PruneEmptyRules.INTERSECT_INSTANCE,
					PruneEmptyRules.UNION_INSTANCE);

	/**
	 * Default-path aggregate pushdown built only from core Calcite rules; unlike
	 * CASCADES_AGGREGATE_PUSHDOWN_RULES it includes AGGREGATE_UNION_TRANSPOSE, and both share
	 * AGGREGATE_PROJECT_MERGE.
	 */
	public static final List<RelOptRule> AGGREGATE_PUSHDOWN_RULES =
			List.of(CoreRules.AGGREGATE_JOIN_TRANSPOSE_EXTENDED,
					CoreRules.AGGREGATE_PROJECT_MERGE,
					CoreRules.AGGREGATE_UNION_TRANSPOSE);

	/**
	 * Single shared instance, kept in its own list.
	 */
	public static final List<RelOptRule> SORT_AGGREGATE_MERGE_RULES =
			List.of(TalrotixSortAggregateMergeRule.INSTANCE);

	/**
	 * Turns filters and projects into Calc nodes and merges adjacent Calcs; the conversion sets
	 * below include TalrotixCalcRule, so Calcs produced here have a converter on both planner
	 * paths.
	 */
	public static final List<RelOptRule> CALC_CONVERSION_RULES =
			List.of(TalrotixFilterToCalcRule.INSTANCE,
					TalrotixProjectToCalcRule.INSTANCE,
					TalrotixCalcMergeRule.Config.DEFAULT.toRule());

	/**
	 * Default-path join collapse into a MultiJoin, which MULTI_JOIN_OPTIMIZE_RULES then reorders;
	 * JOIN_TO_MULTI_JOIN_RULES_CASCADES is the Cascades counterpart.
	 */
	public static final List<RelOptRule> JOIN_TO_MULTI_JOIN_RULES =
			List.of(CoreRules.JOIN_TO_MULTI_JOIN);

	/**
	 * Cascades counterpart of JOIN_TO_MULTI_JOIN_RULES, using a single shared instance.
	 */
	public static final List<RelOptRule> JOIN_TO_MULTI_JOIN_RULES_CASCADES =
			List.of(CascadesJoinToMultiJoinRule.INSTANCE);

	/**
	 * Calcite's MULTI_JOIN_OPTIMIZE matches MultiJoin nodes, so it has an effect only after a
	 * join-to-multi-join set has produced them.
	 */
	public static final List<RelOptRule> MULTI_JOIN_OPTIMIZE_RULES =
			List.of(CoreRules.MULTI_JOIN_OPTIMIZE);

	/**
	 * Calcite's JOIN_TO_HYPER_GRAPH folds joins into a hypergraph node; HYPER_GRAPH_OPTIMIZE_RULES
	 * works on that node, so this set has to run before it.
	 */
	public static final List<RelOptRule> JOIN_TO_HYPER_GRAPH_RULES =
			List.of(CoreRules.JOIN_TO_HYPER_GRAPH);

	/**
	 * Builds the hypergraph optimizer with a bloat argument of 4096; the value is fixed here, so
	 * changing it means editing this line.
	 */
	public static final List<RelOptRule> HYPER_GRAPH_OPTIMIZE_RULES =
			List.of(TalrotixDphypRules.withBloat(4096));

	/**
	 * Three nested semi-join rule classes, each used through its shared INSTANCE.
	 */
	public static final List<RelOptRule> SEMI_JOIN_RULES =
			List.of(TalrotixSemiJoinRule.TalrotixProjectToSemiJoinRule.INSTANCE,
					TalrotixSemiJoinRule.TalrotixJoinOnUniqueToSemiJoinRule.INSTANCE,
					TalrotixSemiJoinRule.TalrotixJoinToSemiJoinRule.INSTANCE);

	/**
	 * Transposes semi-joins past projects and joins; SEMI_JOIN_PROJECT_TRANSPOSE_RULES below holds
	 * only the project half.
	 */
	public static final List<RelOptRule> SEMI_JOIN_TRANSPOSE_RULES =
			List.of(TalrotixSemiJoinProjectTransposeRule.INSTANCE,
					TalrotixSemiJoinJoinTransposeRule.INSTANCE);

	/**
	 * Subset of SEMI_JOIN_TRANSPOSE_RULES holding only the project transpose, for use where
	 * transposing past joins is not wanted.
	 */
	public static final List<RelOptRule> SEMI_JOIN_PROJECT_TRANSPOSE_RULES =
			List.of(TalrotixSemiJoinProjectTransposeRule.INSTANCE);

	/**
	 * Single shared instance, kept in its own list.
	 */
	public static final List<RelOptRule> ANTI_JOIN_RULES =
			List.of(JoinToAntiJoinRule.INSTANCE);

	/**
	 * Both rules are built from their default configs; the null-expression rule comes first in the
	 * list.
	 */
	public static final List<RelOptRule> MATERIALIZATION_RULES =
			List.of(TalrotixMaterializeNullExprsRule.Config.DEFAULT.toRule(),
					TalrotixMaterializeRule.Config.DEFAULT.toRule());

	/**
	 * Turns logical nodes into Talrotix nodes. It mirrors CASCADES_DISTRIBUTION_RULES apart from
	 * the join rule and the final conversion rule. A new logical node type needs a converter in
	 * both lists, or one planner path has none for it.
	 */
	public static final List<RelOptRule> CALCITE_TO_TALROTIX_CONVERSION_RULES =
			List.of(TalrotixRuntimeFilterSourceRule.DEFAULT_CONFIG.toRule(),
					TalrotixSpoolRule.DEFAULT_CONFIG.toRule(),
					TalrotixRepeatUnionRule.DEFAULT_CONFIG.toRule(),
					TalrotixRemoteQuerySpoolRule.DEFAULT_CONFIG.toRule(),
					TalrotixTableSpoolRule.DEFAULT_CONFIG.toRule(),

					// Basic conversion rules for logical RelNodes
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
	 * One distributed aggregate rule, one join planning rule, and three set-operation instances
	 * matching the union, intersect and minus converters in the conversion sets.
	 */
	public static final List<RelOptRule> DISTRIBUTED_OPS_RULES =
			List.of(TalrotixDistributedAggrRule.Config.DEFAULT.toRule(),
					TalrotixJoinPlanRule.INSTANCE,
					TalrotixDistributedSetOpRule.UNION_INSTANCE,
					TalrotixDistributedSetOpRule.INTERSECT_INSTANCE,
					TalrotixDistributedSetOpRule.MINUS_INSTANCE);

	/**
	 * Conversion set for the Cascades path. It matches CALCITE_TO_TALROTIX_CONVERSION_RULES except
	 * that it uses TalrotixEquiJoinConverterRule in place of TalrotixJoinRule. It also appends
	 * ExpandConversionRule so that abstract converters the Volcano planner inserts for trait
	 * changes can be expanded into concrete conversions.
	 */
	public static final List<RelOptRule> CASCADES_DISTRIBUTION_RULES =
			List.of(TalrotixRuntimeFilterSourceRule.DEFAULT_CONFIG.toRule(),
					TalrotixSpoolRule.DEFAULT_CONFIG.toRule(),
					TalrotixRepeatUnionRule.DEFAULT_CONFIG.toRule(),
					TalrotixRemoteQuerySpoolRule.DEFAULT_CONFIG.toRule(),
					TalrotixTableSpoolRule.DEFAULT_CONFIG.toRule(),

					// Basic conversion rules for logical RelNodes
					TalrotixExchangeRule.INSTANCE,
					TalrotixEquiJoinConverterRule.INSTANCE,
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
					TalrotixTableScanRule.INSTANCE,
					AbstractConverter.ExpandConversionRule.INSTANCE);

	/**
	 * Cascades counterpart of AGGREGATE_PUSHDOWN_RULES, swapping the core join transpose for
	 * Talrotix ones. AGGREGATE_PROJECT_MERGE stays in both, and neither has a union transpose on
	 * this side.
	 */
	public static final List<RelOptRule> CASCADES_AGGREGATE_PUSHDOWN_RULES =
			List.of(TalrotixAggregateJoinTransposeRule.INSTANCE,
					TalrotixAggregateProjectJoinTransposeRule.INSTANCE,
					CoreRules.AGGREGATE_PROJECT_MERGE);
}
