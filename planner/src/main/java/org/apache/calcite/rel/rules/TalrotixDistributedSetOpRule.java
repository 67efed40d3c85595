/*
 * Rewrites a logical union, intersect or minus into its physical counterpart and decides, input by
 * input, whether rows must first be redistributed through an exchange. onMatch scans each input's
 * flattened distributions, counts broadcast inputs against the others, and tallies how many inputs
 * share each hash key set, keeping the most frequent one. From those counts it picks an output
 * distribution and at most one exchange mode. createExchange builds each exchange, adding a
 * partial distinct aggregate below it for non-ALL operations when enabled. The chosen distribution
 * is stored in a new distribution context attached to the physical node.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixIntersect;
import org.apache.calcite.rel.logical.TalrotixMinus;
import org.apache.calcite.rel.logical.TalrotixUnion;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.JsonBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixDistributedSetOpRule extends RelOptRule {

	public static final RelOptRule UNION_INSTANCE = new TalrotixDistributedSetOpRule("TalrotixDistributedUnionOpRule",
			operand(TalrotixUnion.class, operand(RelNode.class, any()), operand(RelNode.class, any())));
	public static final RelOptRule INTERSECT_INSTANCE = new TalrotixDistributedSetOpRule(
			"TalrotixDistributedIntersectionOpRule", operand(TalrotixIntersect.class, operand(RelNode.class, any()),
					operand(RelNode.class, any())));
	public static final RelOptRule MINUS_INSTANCE = new TalrotixDistributedSetOpRule("TalrotixDistributedMinusOpRule",
			operand(TalrotixMinus.class, operand(RelNode.class, any()), operand(RelNode.class, any())));

	protected static final Logger logger = LoggerFactory.getLogger(TalrotixDistributedSetOpRule.class);

	private TalrotixDistributedSetOpRule(String name, RelOptRuleOperand operand) {
		super(operand, name);
	}

	/**
	 * Always true, so every operand match reaches onMatch and the distribution checks happen
	 * there.
	 */
	@Override
	public boolean matches(RelOptRuleCall call) {
		return true;
	}

	/**
	 * The planner context must be a TalrotixPlannerContext or the cast fails. With all set to true
	 * the partial distinct step is skipped and only the exchange is added.
	 */
	private RelNode createExchange(RelNode input, RelDistribution hashedDist, boolean all) {
		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) input.getCluster().getPlanner().getContext();
		boolean partialDistinctEnabled = plannerContext.getPlannerSettings().isPartialDistinctEnabled();

		RelNode newInput = TalrotixJoinUtils.getCurrentRel(input);
		// Adding a partial distinct below every exchange of a non-ALL set operation is skipped
		// when the input already yields distinct rows (an aggregate, a distinct union,
		// a partial-distinct union, an intersect or a minus) or has BINARY columns.
		if (partialDistinctEnabled && (!all)) {
			// The checks below are tried in order and the first one that holds turns the distinct
			// off.
			boolean need_partial_distinct = true;

			// newInput is the input being considered for a partial distinct
			if (!newInput.getInputs().isEmpty()
					&& (TalrotixJoinUtils.getCurrentRel(newInput.getInput(0)) instanceof TalrotixAggregate)) {
				need_partial_distinct = false;
			} else if (newInput instanceof TalrotixUnion && !((TalrotixUnion) (newInput)).all) {
				need_partial_distinct = false;
			} else if (newInput instanceof TalrotixPUnion
					&& (!((TalrotixPUnion) (newInput)).all || ((TalrotixPUnion) (newInput)).partialDistinct)) {
				need_partial_distinct = false;
			} else if ((newInput instanceof TalrotixPIntersect) || (newInput instanceof TalrotixPMinus)
					|| (newInput instanceof TalrotixAggregate)) {
				need_partial_distinct = false;
			} else if (newInput.getRowType().getFieldList().stream().anyMatch(
					f -> f.getType().getSqlTypeName().equals(SqlTypeName.BINARY))) {
				need_partial_distinct = false;
			}

			if (need_partial_distinct) {
				List<RelNode> inputList = new ArrayList<>();
				inputList.add(newInput);
				// Groups on every field with no aggregate calls, making a row-level distinct; a
				// three-field input gives the group set {0, 1, 2}.
				ImmutableBitSet groupSet = ImmutableBitSet.range(newInput.getRowType().getFieldCount());

				List<ImmutableBitSet> grpSets = new ArrayList<>();
				grpSets.add(groupSet);

				// Any failure while building the aggregate is rethrown as an AssertionError and
				// ends planning.
				try {
					TalrotixAggregate distinctNode = new TalrotixAggregate(newInput.getCluster(),
							newInput.getTraitSet(),
							ImmutableList.of(),
							newInput, groupSet, grpSets,
							new ArrayList<>());

					// The new aggregate is marked as a partial distinct with a derived,
					// non-replicated distribution.
					distinctNode.setPartialDistinct(true);
					distinctNode.relDistCtxt.setReplicated(false);
					distinctNode.relDistCtxt.setDerived(true);

					newInput = distinctNode;

				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

		}

		// The exchange is keyed on the keys of the requested distribution.
		RelNode rNode = TalrotixExchange.create(newInput, hashedDist, hashedDist.getKeys());
		return rNode;
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		final SetOp unionOp = call.rel(0);
		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) unionOp.getCluster().getPlanner().getContext();
		boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
		boolean joinValidations = plannerContext.getPlannerSettings().isEnableJoinValidation();

		logger.debug(" DistributedUnion: " + new JsonBuilder()
				.toJsonString(java.util.Arrays.asList(RelOptUtil.toString(unionOp).split("\n"))));

		// bitSetMap counts the occurrences of each hash key set, bitSetToInputMap records which
		// input indexes carry it, and mostUsedBitSet keeps the set with the highest count.
		// Example: inputs 0 and 2 hashed on {1}, input 1 on {0} gives {1} a count of 2, inputs {0,
		// 2}, and maxScoreOfBitSet 2.
		Map<ImmutableBitSet, Integer> bitSetMap = new HashMap<>();
		Map<ImmutableBitSet, ImmutableBitSet> bitSetToInputMap = new HashMap<>();
		ImmutableBitSet mostUsedBitSet = ImmutableBitSet.of();
		boolean[] m_is_replicated = new boolean[unionOp.getInputs().size()];
		int n_replicated = 0;
		int n_non_replicated = 0;
		int maxScoreOfBitSet = 0;

		int inputCount = unionOp.getInputs().size();
		for (int i = 0; i < unionOp.getInputs().size(); i++) {
			m_is_replicated[i] = false;
			RelNode input = unionOp.getInput(i);
			// The current relation is read from a HepRelVertex wrapper so that its distributions
			// can be flattened.
			if (input instanceof HepRelVertex) {
				HepRelVertex hepRelVertex = (HepRelVertex) input;
				input = hepRelVertex.getCurrentRel();
			}
			List<RelDistribution> srcDistributions = TalrotixJoinUtils.flattenRelDistributionCtxDists(input, true);
			// An input counts as replicated only when broadcast is its sole distribution.
			if ((srcDistributions.size() == 1)
					&& (srcDistributions.get(0).getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED)) {
				m_is_replicated[i] = true;
				n_replicated += 1;
			} else {
				n_non_replicated += 1;
			}

			// Replicated inputs add nothing to the key set counts.
			if (!m_is_replicated[i]) {
				for (int j = 0; j < srcDistributions.size(); j++) {
					RelDistribution dist = srcDistributions.get(j);
					if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
						ImmutableIntList intList = ImmutableIntList.copyOf(dist.getKeys());
						ImmutableBitSet bitset = ImmutableBitSet.of(intList);
						Integer existingCount = bitSetMap.get(bitset);
						if (existingCount != null) {
							bitSetMap.put(bitset, existingCount + 1);
							existingCount = existingCount + 1;
						} else {
							bitSetMap.put(bitset, 1);
							existingCount = 1;
						}
						// The strict comparison keeps the first key set to reach a count when two
						// sets tie.
						if (maxScoreOfBitSet < existingCount) {
							maxScoreOfBitSet = existingCount;
							mostUsedBitSet = bitset;
						}
						ImmutableBitSet unionInputBitSet = bitSetToInputMap.get(bitset);
						if (unionInputBitSet != null) {
							bitSetToInputMap.put(bitset, unionInputBitSet.set(i));
						} else {
							ImmutableBitSet newSourceBitSet = ImmutableBitSet.of().set(i);
							bitSetToInputMap.put(bitset, newSourceBitSet);
						}
					}
				}
			}
		}

		RelDistribution outDist = RelDistributions.RANDOM_DISTRIBUTED;
		boolean gen_exchange = false;
		boolean gen_exchange_for_union = false;
		boolean gen_exchange_all_fields = false;
		boolean distributions_mixed_with_broadcast = ((n_non_replicated != 0) && (n_replicated != 0)) ? true :  false; 
		// All inputs broadcast gives a broadcast result and no exchanges. Otherwise a key set held
		// by every input is kept as is; for UNION, INTERSECT and MINUS a partial share selects
		// gen_exchange, and no share selects exchanges on every input.
		if (n_non_replicated == 0) {
			// Final distribution should be broadcasted
			// if all inputs are replicated
			outDist = RelDistributions.BROADCAST_DISTRIBUTED;
		} else if (unionOp.kind == SqlKind.UNION && unionOp.all) {
			outDist = RelDistributions.RANDOM_DISTRIBUTED;

			if (maxScoreOfBitSet == inputCount) {
				// for UNION ALL keep the shard key if all
				// inputs are distributed on it
				outDist = RelDistributions.hash(mostUsedBitSet.toList());
			} else if ( distributions_mixed_with_broadcast ) {
				// UNION ALL that mixes broadcast and distributed inputs: hash on the most used key
				// set if one exists, else stay random; both cases add exchanges.
				if (maxScoreOfBitSet != 0) {
					outDist = RelDistributions.hash(mostUsedBitSet.toList());
					gen_exchange_for_union = true;
				} else {
					gen_exchange_for_union = true;
				}
			}
		} else if (maxScoreOfBitSet == inputCount) {
			// for UNION, INTERSECT and MINUS keep the shard key
			// if all inputs are distributed on it
			outDist = RelDistributions.hash(mostUsedBitSet.toList());
		} else if (maxScoreOfBitSet != 0) {
			// Example with three inputs and a count of 2 for {1}: the output is hashed on {1} and
			// only input 1 receives an exchange.
			gen_exchange = true;
			outDist = RelDistributions.hash(mostUsedBitSet.toList());
		} else {
			// No shard key is shared by the inputs
			gen_exchange_all_fields = true;
			// derive the default distribution to be used for all the incoming input relations
			outDist = TalrotixJoinUtils.getRelDistributionByRowType(unionOp.getInputs().get(0).getRowType().getFieldList());
		}

		List<RelNode> inputs = new ArrayList<>();
		// Distributed operations disabled: keep the inputs as they are
		if ( (!distributed_joins) && (gen_exchange_for_union || gen_exchange_all_fields || gen_exchange)) {
			// With join validation on, the mismatch is reported as an error instead of keeping the
			// unaligned inputs.
			if (joinValidations == true) {
			logger.error(" Union: " + new JsonBuilder()
				.toJsonString(java.util.Arrays.asList(RelOptUtil.toString(unionOp).split("\n"))));
				throw new RuntimeException(
						"Cannot perform SET opertions on incompatible tables when distributed operations are disabled (Try KI_HINT_DISTRIBUTED_OPERATIONS)");
			}
			// The original inputs are kept unchanged.
			for (int i = 0; i < inputCount; i++) {
				inputs = unionOp.getInputs();
			}
		} else if (gen_exchange_for_union) {
			// True when the default distribution derived from the first input's row type is
			// broadcast.
			boolean is_replicated_dist = TalrotixJoinUtils.getRelDistributionByRowType(
					unionOp.getInputs().get(0).getRowType().getFieldList()).getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED;
			for (int i = 0; i < inputCount; i++) {
				// For a random result, replicated inputs are exchanged to the row-type default,
				// and non-replicated inputs are exchanged to broadcast only when that default is
				// broadcast; others stay as they are.
				if (outDist.getType() == RelDistribution.Type.RANDOM_DISTRIBUTED) {
					// Here where we need to figure out the common distribution of all input relations
					if (m_is_replicated[i] || is_replicated_dist) {
							if (m_is_replicated[i]) {
								RelDistribution hashedDist = TalrotixJoinUtils.getRelDistributionByRowType(unionOp.getInputs().get(0).getRowType().getFieldList());
								if (hashedDist.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
									is_replicated_dist = true;
								}
								
								RelNode rNode = createExchange(unionOp.getInputs().get(i), hashedDist, unionOp.all);
								inputs.add(rNode);
							}
							else if (is_replicated_dist) {
								RelNode rNode = createExchange(unionOp.getInputs().get(i), RelDistributions.BROADCAST_DISTRIBUTED, unionOp.all);
								inputs.add(rNode);
							}
					}
					else {
						inputs.add(unionOp.getInputs().get(i));
					}
				} else {
					// For a hashed result, only inputs not already distributed on the chosen key
					// set are exchanged; the map entry exists because the key set was counted at
					// least once.
					ImmutableBitSet inputsCoverShardKeys = bitSetToInputMap.get(mostUsedBitSet);
					if (!inputsCoverShardKeys.get(i)) {
						RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
						inputs.add(rNode);
					} else {
						inputs.add(unionOp.getInputs().get(i));
					}
				}
			}
		} else if (gen_exchange_all_fields) {
			// No shared key set, so every input is exchanged to the default distribution derived
			// from the first input's row type.
			for (int i = 0; i < inputCount; i++) {
				RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
				inputs.add(rNode);
			}
		} else if (gen_exchange) {
			// Inputs already hashed on the most used key set are kept; the rest are redistributed
			// onto it.
			ImmutableBitSet inputsCoverShardKeys = bitSetToInputMap.get(mostUsedBitSet);
			for (int i = 0; i < inputCount; i++) {
				if (!inputsCoverShardKeys.get(i)) {
					RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
					inputs.add(rNode);
				} else {
					inputs.add(unionOp.getInputs().get(i));
				}
			}
		}

		// No exchange mode chose inputs, as when all inputs share a key set or are all broadcast,
		// so the originals are used.
		if (inputs.isEmpty()) {
			inputs = unionOp.getInputs();
		}

		TalrotixRelDistributionContext outCtxt = new TalrotixRelDistributionContext(
				(n_non_replicated == 0), false, new ArrayList<>());
		if (outDist != null) {
			// Broadcast marks the result replicated, any other distribution except random is
			// recorded as a candidate shard key, and a random result records no key.
			if (outDist == RelDistributions.BROADCAST_DISTRIBUTED) {
				outCtxt.setReplicated(true);
			} else if (outDist != RelDistributions.RANDOM_DISTRIBUTED) {
				outCtxt.candidateShardKeyList.add(outDist);
			}
			outCtxt.setDerived(true);
		}

		RelNode newNode;
		// Any set operation that is not a union or intersect becomes a minus; each physical node
		// keeps the cluster, traits and ALL flag, and only the union also receives the hints.
		if (unionOp instanceof TalrotixUnion) {
			newNode = new TalrotixPUnion(unionOp.getCluster(), unionOp.getTraitSet(), unionOp.getHints(), inputs,
					unionOp.all);
			((TalrotixPUnion) newNode).relDistCtxt = outCtxt;
		}
		else if (unionOp instanceof TalrotixIntersect) {
			newNode = new TalrotixPIntersect(unionOp.getCluster(), unionOp.getTraitSet(), inputs, unionOp.all);
			((TalrotixPIntersect) newNode).relDistCtxt = outCtxt;
		}
		else {
			newNode = new TalrotixPMinus(unionOp.getCluster(), unionOp.getTraitSet(), inputs, unionOp.all);
			((TalrotixPMinus) newNode).relDistCtxt = outCtxt;
		}
		call.transformTo(newNode);
	}
}
