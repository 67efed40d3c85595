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
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.JsonBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixDistributedSetOpRule extends RelOptRule {
	
	public static final RelOptRule UNION_INSTANCE = new TalrotixDistributedSetOpRule("TalrotixDistributedUnionOpRule",
	       operand(TalrotixUnion.class,
	              operand(RelNode.class, any()),
	              operand(RelNode.class, any())));
	   
	public static final RelOptRule INTERSECT_INSTANCE = new TalrotixDistributedSetOpRule("TalrotixDistributedIntersectionOpRule",
		       operand(TalrotixIntersect.class,
		              operand(RelNode.class, any()),
		              operand(RelNode.class, any())));
		   
	public static final RelOptRule MINUS_INSTANCE = new TalrotixDistributedSetOpRule("TalrotixDistributedMinusOpRule",
	       operand(TalrotixMinus.class,
	              operand(RelNode.class, any()),
	              operand(RelNode.class, any())));
	
	
	protected static final Logger logger = LoggerFactory
            .getLogger(TalrotixDistributedSetOpRule.class);
	
	private TalrotixDistributedSetOpRule(String name, RelOptRuleOperand operand) {
		super(operand, name);
	}

	@Override
	public boolean matches(RelOptRuleCall call) {
		return true;
	}


	private RelNode createExchange(RelNode input, RelDistribution hashedDist, boolean all) 
	{
		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) input.getCluster().getPlanner().getContext();
		boolean partialDistinctEnabled = plannerContext.getPlannerSettings().isPartialDistinctEnabled();
		RelNode newInput = TalrotixJoinUtils.getCurrentRel(input);
		
		if (partialDistinctEnabled && !all) {
			boolean need_partial_distinct = true;

			// if a distinct op already BELOW, then no.
			if (!newInput.getInputs().isEmpty() &&
					(TalrotixJoinUtils.getCurrentRel(newInput.getInput(0)) instanceof TalrotixAggregate)) {
				need_partial_distinct = false;
			}
			// some operations effectively force a distinct so we don't need an additional distinct.
			else if (newInput instanceof TalrotixUnion && !((TalrotixUnion)newInput).all) {
				need_partial_distinct = false;
			}
			else if (newInput instanceof TalrotixPUnion && 
					(!((TalrotixPUnion)newInput).all || 
							((TalrotixPUnion)newInput).partialDistinct)) {
				need_partial_distinct = false;
			}
			else if (newInput instanceof TalrotixPIntersect ||
					newInput instanceof TalrotixPMinus ||
					newInput instanceof TalrotixAggregate) 
			{
				need_partial_distinct = false;
			}
			else if (newInput.getRowType().getFieldList().stream().anyMatch(
					f -> f.getType().getSqlTypeName().equals(SqlTypeName.BINARY))) {
				// binary type doesn't support partial distinct, so we need to keep old
				// method.
				need_partial_distinct = false;
			}			


			// setup partial distinct for this input.
			if (need_partial_distinct) {
				List<RelNode> inputList = new ArrayList<>();
				inputList.add(newInput);								

				ImmutableBitSet groupSet = ImmutableBitSet.range(newInput.getRowType().getFieldCount());
				List<ImmutableBitSet> grpSets = new ArrayList<>();
				grpSets.add(groupSet);

				try {
					TalrotixAggregate distinctNode = new TalrotixAggregate(
							newInput.getCluster(),
							newInput.getTraitSet(),
							ImmutableList.of(),								
							newInput,
							groupSet,
							grpSets,
							new ArrayList<>());

					distinctNode.setPartialDistinct(true);
					distinctNode.relDistCtxt.setReplicated(false);
					distinctNode.relDistCtxt.setDerived(true);
					newInput = distinctNode;
				}
				catch (Exception e) {
					throw new AssertionError(e);
				}

			}

		}		

		RelNode rNode = TalrotixExchange.create(
				newInput,
				hashedDist,
				hashedDist.getKeys());


		return rNode;

	}


	@Override 
	public void onMatch(RelOptRuleCall call) {
		SetOp unionOp = call.rel(0);
		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) unionOp.getCluster().getPlanner().getContext();
		boolean distributed_joins = plannerContext.getPlannerSettings().isDistributedOpsEnabled();
		boolean joinValidations = plannerContext.getPlannerSettings().isEnableJoinValidation();
		
		logger.debug(" DistributedUnion: "+
				new JsonBuilder().toJsonString(
						Arrays.asList(RelOptUtil.toString(unionOp).split("\n"))
						));
		
		
		
		call.getMetadataQuery();
		
		List<RelDataTypeField> unionRowTypeFields = new ArrayList<RelDataTypeField>();
		List<RelDataTypeField> distinctColumns = new ArrayList<RelDataTypeField>();
		Map<ImmutableBitSet, Integer> bitSetMap = new HashMap<ImmutableBitSet, Integer>();	
		Map<ImmutableBitSet, ImmutableBitSet> bitSetToInputMap = new HashMap<ImmutableBitSet, ImmutableBitSet>();			
		RelDistribution outDist;
		ImmutableBitSet mostUsedBitSet = ImmutableBitSet.of();
		boolean m_is_replicated[] = new boolean[unionOp.getInputs().size()];
		int n_replicated = 0;
		int n_non_replicated = 0;
		int maxScoreOfBitSet = 0;
		boolean is_replicated = true;
		boolean subset_replicated = false;
		int inputCount = unionOp.getInputs().size();

		// lets look at all of our inputs.
		int fieldCount = 0; // will come from one of the inputs.
		for (int i = 0; i<unionOp.getInputs().size();i++) {						
			m_is_replicated[i] = false;
			RelNode input = unionOp.getInput(i);
			fieldCount = input.getRowType().getFieldCount(); // will always be the same.
			
			if (input instanceof HepRelVertex) {
				HepRelVertex hepRelVertex = (HepRelVertex)input;
				input = hepRelVertex.getCurrentRel();
			}


			List<RelDistribution> srcDistributions = TalrotixJoinUtils.flattenRelDistributionCtxDists(input, true);

			// if this is replicate, don't track this as a potential shard key set.
			if (srcDistributions.size() == 1 && srcDistributions.get(0).getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
				// replicated set. 
				m_is_replicated[i] = true;
				n_replicated++;
			}	
			else {
				n_non_replicated++;
			}

			if (!m_is_replicated[i]) {			
				for (int j = 0 ; j < srcDistributions.size(); j++) {
					RelDistribution dist = srcDistributions.get(j);
					if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
						// lets look at how much of this shard key set coverage is within each input
						// assuming if they have the same fields that we have a common shard key we can use.
						ImmutableIntList intList = ImmutableIntList.copyOf(dist.getKeys());
						ImmutableBitSet bitset = ImmutableBitSet.of(intList);
						Integer existingCount;
						existingCount = bitSetMap.get(bitset);
						if (existingCount != null) {
							bitSetMap.put(bitset, existingCount + 1);
							existingCount = existingCount + 1;
						}
						else {
							bitSetMap.put(bitset, 1);
							existingCount = 1;
						}

						if (maxScoreOfBitSet < (int)existingCount) {
							maxScoreOfBitSet = (int)existingCount;
							mostUsedBitSet =  bitset;
						}

						ImmutableBitSet unionInputBitSet = bitSetToInputMap.get(bitset);
						if (unionInputBitSet != null) {
							bitSetToInputMap.put(bitset, unionInputBitSet.set(i));
						}
						else {
							ImmutableBitSet newSourceBitSet = ImmutableBitSet.of().set(i);
							bitSetToInputMap.put(bitset, newSourceBitSet);
						}					
					} 
				}
			}			
		}


		// prime our output distribution to the default case.
		outDist = RelDistributions.RANDOM_DISTRIBUTED;
		boolean gen_exchange = false;
		boolean gen_exchange_for_union = false;
		boolean gen_exchange_all_fields = false;
		boolean distributions_mixed_with_broadcast = n_non_replicated != 0 && n_replicated != 0;

		if(n_non_replicated == 0) {
			// all replicated.
			outDist = RelDistributions.BROADCAST_DISTRIBUTED;
		}
		else if (unionOp.kind == SqlKind.UNION && unionOp.all) {
			outDist = RelDistributions.RANDOM_DISTRIBUTED;

			if (maxScoreOfBitSet == inputCount) {
				// all inputs have the same shard key.
				outDist = RelDistributions.hash(mostUsedBitSet.toList());
			}
			else if (distributions_mixed_with_broadcast){
				if (maxScoreOfBitSet != 0) {
					outDist = RelDistributions.hash(mostUsedBitSet.toList());
					gen_exchange_for_union = true;
				}
				else {
					// gen_exchange everything
					gen_exchange_for_union = true;
				}
			}
			// all our inputs cannot be guaranteed to come back in the same location which we will follow union semantics
			// if we can potenially unify all of these.
		}
		else {
			// the multi-set distinct case
			if (maxScoreOfBitSet == inputCount) {
				// all inputs have the same shard key.
				outDist = RelDistributions.hash(mostUsedBitSet.toList());
			}
			else {
				if (maxScoreOfBitSet != 0) {
					// has some shard key sets, let's use it.
					gen_exchange = true;
					outDist = RelDistributions.hash(mostUsedBitSet.toList());
				}
				else {
					gen_exchange_all_fields = true;
					// nothing, so lets put all fields of the first input as our shard key set.
					outDist = TalrotixJoinUtils.getRelDistributionByRowType( unionOp.getInputs().get(0).getRowType().getFieldList());
				}
			}
		}

		List<RelNode> inputs = new ArrayList<>();

		if (!distributed_joins && (gen_exchange_for_union || gen_exchange_all_fields || gen_exchange)) {
			// we would need to add some exchanges but that's not allowed. so
			if (joinValidations) {
				logger.error(" Union: "+
						new JsonBuilder().toJsonString(
								Arrays.asList(RelOptUtil.toString(unionOp).split("\n"))
								));
				
				throw new RuntimeException("Cannot perform SET opertions on incompatible tables when distributed operations are disabled (Try KI_HINT_DISTRIBUTED_OPERATIONS)");
			}
			else {
				// send them all to the end so at the very least, they are all on the same node.
				for (int i = 0; i<inputCount;i++) {			
					inputs = unionOp.getInputs();
				}				
			}
		}
		else if (gen_exchange_for_union) {

			boolean is_replicated_dist = TalrotixJoinUtils.getRelDistributionByRowType(
					unionOp.getInputs().get(0).getRowType().getFieldList()).getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED;
			for (int i = 0; i<inputCount;i++) {			
				// only add exchanges when we are not sending to replicated. 			

				// unioning multiple inputs that are not uniformly distributed
				// so we need to add exchanges.
				boolean is_input_replicated = m_is_replicated[i];  

				if (outDist.getType() == RelDistribution.Type.RANDOM_DISTRIBUTED) {  // this means they are not all the same.					
					if (is_input_replicated) {

						RelDistribution hashedDist = TalrotixJoinUtils.getRelDistributionByRowType( unionOp.getInputs().get(0).getRowType().getFieldList());
						if (hashedDist.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
							is_replicated_dist = true;
						}

						RelNode rNode = createExchange(unionOp.getInputs().get(i), hashedDist, unionOp.all);
						inputs.add(rNode);

					}
					else {
						if (is_replicated_dist) {
							RelNode rNode = createExchange(unionOp.getInputs().get(i), RelDistributions.BROADCAST_DISTRIBUTED, unionOp.all);
							inputs.add(rNode);
						}
						else {
							inputs.add(unionOp.getInputs().get(i));
						}
					}					
				}
				else {
					// if the most used bitset is not used for this joiner, lets add an exchange.
					ImmutableBitSet inputsCoverShardKeys = bitSetToInputMap.get(mostUsedBitSet);					
					if (!inputsCoverShardKeys.get(i)) {												
						RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
						inputs.add(rNode);
					}
					else {
						inputs.add(unionOp.getInputs().get(i));
					}
				}

			}				
		} 
		else if (gen_exchange_all_fields) {
			// no Set op has a shard key set that coveres all inputs. we'll make sure to
			// do full coverage with exchanges.
			for (int i = 0; i<inputCount;i++) {						
				RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
				inputs.add(rNode);
			}
		}
		else if  (gen_exchange) {
			// we have at least one input with a shard key set that covers this input.
			// add exchanges to where we don't have exactly the sharding already.
			ImmutableBitSet inputsCoverShardKeys = bitSetToInputMap.get(mostUsedBitSet);
			for (int i = 0; i<inputCount;i++) {
				if (!inputsCoverShardKeys.get(i)) {
					RelNode rNode = createExchange(unionOp.getInputs().get(i), outDist, unionOp.all);
					inputs.add(rNode);
				}	
				else {
					inputs.add(unionOp.getInputs().get(i));
				}
			}				
		}

		if (inputs.isEmpty()) 
			inputs = unionOp.getInputs();


		TalrotixRelDistributionContext outCtxt = 
				new TalrotixRelDistributionContext(
						n_non_replicated == 0,  // we are taking head of the replicated segments.
						false,
						new ArrayList<>());

		if (outDist != null) {
			if (outDist == RelDistributions.BROADCAST_DISTRIBUTED) {
				outCtxt.setReplicated(true);
			} else if (outDist == RelDistributions.RANDOM_DISTRIBUTED) {
				// don't do anything here because it is an undefined shard key.
			} else {
				outCtxt.candidateShardKeyList.add(outDist);
			}

            outCtxt.setDerived(true);
		}

		RelNode newNode;

		if (unionOp instanceof TalrotixUnion) {                
			newNode = new TalrotixPUnion(unionOp.getCluster(), unionOp.getTraitSet(), unionOp.getHints(), inputs, unionOp.all);
			((TalrotixPUnion)newNode).relDistCtxt = outCtxt;                
		}
		else if (unionOp instanceof TalrotixIntersect) {
			newNode = new TalrotixPIntersect(unionOp.getCluster(), unionOp.getTraitSet(), inputs, unionOp.all);
			((TalrotixPIntersect)newNode).relDistCtxt = outCtxt;       
		}
		else {
			newNode = new TalrotixPMinus(unionOp.getCluster(), unionOp.getTraitSet(), inputs, unionOp.all);
			((TalrotixPMinus)newNode).relDistCtxt = outCtxt;       
		}
		
		call.transformTo(newNode);	         
	}
}
