/*
 * Splits a qualifying TalrotixAggregate into a partial local aggregate, an exchange and a global
 * aggregate that combines the partial results. The operand predicate isSplittingSupported admits
 * only aggregates that pass every check. onMatch derives a distribution context from the input and
 * group keys. A split is attempted only when that context has no source distributions and no
 * candidate shard keys, and the aggregate is not already a local partial. If the group columns
 * give a broadcast distribution, only a replicated context is recorded; otherwise the three-node
 * split is built. In every path the resulting aggregate's context is marked derived before
 * transformTo, which blocks later matches of that aggregate.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/** Rule that splits a {@link TalrotixAggregate} into a local and a global
 * aggregate separated by an exchange operation.
 *
 * <p>Rule conditions:
 *
 * <ul>
 * <li>Aggregate splitting is enabled in the planner settings
 * <li>The input of the aggregate is not an exchange
 * <li>The distribution context of the aggregate is not yet derived. This prevents the
 *   rule from firing repeatedly.
 * <li>The aggregate uses simple grouping and only SUM, COUNT, MIN and MAX calls
 *   without filter or DISTINCT
 * </ul>
 */
@Value.Enclosing
public class TalrotixDistributedAggrRule
    extends RelRule<TalrotixDistributedAggrRule.Config>
    implements SubstitutionRule {

  /** Creates a TalrotixDistributedAggrRule. */
  protected TalrotixDistributedAggrRule(Config config) {
      super(config);
  }

  @Deprecated
  public TalrotixDistributedAggrRule(RelBuilderFactory relBuilderFactory) {
    // Builds the rule from the default config with the given builder factory.
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  private static boolean isSplittingSupported(TalrotixAggregate aggregate) {
    TalrotixPlannerContext plannerContext =
        (TalrotixPlannerContext) aggregate.getCluster().getPlanner().getContext();
    if (!plannerContext.getPlannerSettings().isSplitAggregates()) {
      return false;
    }
    
    // In a Hep planner the input is a HepRelVertex wrapping the current node, so the wrapped node
    // is also checked for an Exchange.
    if ((aggregate.getInput() instanceof Exchange)
    		|| (aggregate.getInput() instanceof HepRelVertex &&
    				(((HepRelVertex) aggregate.getInput()).getCurrentRel() instanceof Exchange))) {
    	return false;
    }
    
    // onMatch sets this flag on every aggregate it registers, so this check stops the rule from
    // firing again on its own output.
    if (aggregate.relDistCtxt.isDerived()) {
    	return false;
    }
    
    
    if (aggregate.getGroupType() != Aggregate.Group.SIMPLE) {
      return false;
    }
    
    for (AggregateCall aggregateCall : aggregate.getAggCallList()) {
    	switch (aggregateCall.getAggregation().getKind()) {
    	case SUM:
    	case COUNT:
    	case MIN:
    	case MAX:
    		break;
    	default:
    		return false;
    	}
    	
    	// In Calcite a filterArg of -1 means no FILTER clause, so any non-negative value rejects
    	// the aggregate.
    	if (aggregateCall.filterArg >= 0 ||
    			aggregateCall.isDistinct()) 
    		return false;
    }
  
    return true;
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * The predicate runs before onMatch, so onMatch can assume simple grouping and only SUM,
     * COUNT, MIN or MAX calls without filter or DISTINCT.
     */
    Config DEFAULT = ImmutableTalrotixDistributedAggrRule.Config.of()
        .withOperandSupplier(
            b -> b.operand(TalrotixAggregate.class).predicate(aggr -> isSplittingSupported(aggr)).anyInputs())
        .as(Config.class);

    @Override default TalrotixDistributedAggrRule toRule() {
      return new TalrotixDistributedAggrRule(this);
    }
  }

  @Override public void onMatch(RelOptRuleCall call) {
    TalrotixAggregate aggr = call.rel(0);
    TalrotixPlannerContext plannerContext =
        (TalrotixPlannerContext) aggr.getCluster().getPlanner().getContext();
    
    TalrotixRelDistributionContext ctxt =
    		 TalrotixJoinUtils.getDerivedDistributionContextType(aggr.getInput(), true);
    
    // The context derived from the input is narrowed by the aggregate's group keys.
    ctxt = TalrotixJoinUtils.getAggregateDistributionContext(ctxt, aggr.getGroupSet().asList(), true);
    TalrotixAggregate new_aggr = aggr;
  
  
    
    // The partial-distinct flag is set on each local aggregate built below, so a local aggregate
    // is never split a second time.
    if (ctxt.sourceDists.isEmpty() &&
    		ctxt.candidateShardKeyList.isEmpty() &&
    		!aggr.isPartialDistinct()) {
    	List<RelDataTypeField> fieldList = new ArrayList<RelDataTypeField>();
    		
    	
    	// Without aggregate calls, every output field is a group field; otherwise the first
    	// getGroupCount fields are the group keys, for example [a, b] from [a, b, SUM(c)].
    	if (aggr.getAggCallList().isEmpty()) {
	    		fieldList.addAll(aggr.getRowType().getFieldList());
    	}
    	else {
    		fieldList.addAll(aggr.getRowType().getFieldList().subList(0,
    				aggr.getGroupCount()));
    	} 
    	
    	RelDistribution dist = TalrotixJoinUtils.getRelDistributionByRowType(fieldList);
    	List<RelDistribution> dist_list = new ArrayList<RelDistribution>();
    	dist_list.add(dist);
    	
    	// Identity comparison works because the broadcast distribution is a shared constant.
    	boolean is_replicated = (dist == RelDistributions.BROADCAST_DISTRIBUTED);
    	
    	
    	if (is_replicated) {
    		// A replicated result needs no split, so only the context changes and the original
    		// aggregate is registered.
    		ctxt = new TalrotixRelDistributionContext(is_replicated, false, dist_list);
    	}
    	else {
    	    // Split into a local aggregate, an exchange and a global aggregate over the partial results
    	    List<AggregateCall>  localAggCalls = new ArrayList<AggregateCall>();
    	    List<AggregateCall>  globalAggCalls = new ArrayList<AggregateCall>();
    	    // The local aggregate outputs group columns first and then one column per call in
    	    // order, so call i's partial result is at offset + i. For GROUP BY a, b with COUNT(x)
    	    // and MAX(y), the local row is [a, b, cnt, max], so the global calls read columns 2
    	    // and 3.
    	    int offset = aggr.getGroupSet().asList().size();
    	    int i = 0;
    	
	    	for (AggregateCall aggregateCall : aggr.getAggCallList()) {
	    		// Per-partition counts are combined by summing them, so a global COUNT becomes SUM
	    		// over the partial counts.
	    		if (aggregateCall.getAggregation().getKind() == SqlKind.COUNT) {
	    			localAggCalls.add(aggregateCall);
	    			globalAggCalls.add(AggregateCall.create(SqlStdOperatorTable.SUM,
	    					false, false, false, ImmutableList.of(), ImmutableList.of(offset + i),
	    					-1, null, aggregateCall.getCollation(), aggr.getGroupCount(), aggr.getInput(), aggregateCall.getType(), 
	    					aggregateCall.getName()));
	    		}
	    		else if (aggregateCall.getAggregation().getKind() == SqlKind.MIN ||
	    				aggregateCall.getAggregation().getKind() == SqlKind.MAX ||
	    				aggregateCall.getAggregation().getKind() == SqlKind.SUM) {
	    			// MIN, MAX and SUM combine correctly by applying the same function again to
	    			// the partial results.
	    			localAggCalls.add(aggregateCall);
	    			globalAggCalls.add(AggregateCall.create(aggregateCall.getAggregation(),
	    					false, false, false, ImmutableList.of(), ImmutableList.of(offset + i),
	    					-1, null, aggregateCall.getCollation(), aggr.getGroupCount(), aggr.getInput(), aggregateCall.getType(), 
	    					aggregateCall.getName()));
	    		}
	    		
	    		// Advances for every call; the predicate admits no other kinds, so no call is
	    		// skipped and the positions stay aligned.
	    		i++;
	    	}
	    	
	    	try {
		    	TalrotixAggregate localAggregate = new TalrotixAggregate(aggr.getCluster(),
		    			aggr.getTraitSet(), aggr.getHints(), aggr.getInput(), aggr.getGroupSet(),
		    			aggr.getGroupSets(), localAggCalls);
		    	localAggregate.setPartialDistinct(true);
		    	// The local aggregate gets its own copy of the context, so later changes to ctxt
		    	// do not reach it.
		    	localAggregate.relDistCtxt = ctxt.copy();
				// The partial results are redistributed by the keys of the distribution computed
				// from the group columns.
				TalrotixExchange exchange = TalrotixExchange.create(localAggregate, dist, dist.getKeys());
				
				ctxt = exchange.relDistCtxt.copy();
	    		
				// The global aggregate groups on columns 0 to getGroupCount-1 of the exchange
				// output, which are where the local aggregate put the group keys.
				new_aggr = new TalrotixAggregate(exchange.getCluster(), exchange.getTraitSet(), ImmutableList.of(),
						exchange,  ImmutableBitSet.range(0, aggr.getGroupCount()),
						ImmutableList.of(ImmutableBitSet.range(0, aggr.getGroupCount())),
						globalAggCalls);
	    	}
	    	catch (InvalidRelException e) {
	    		// The checked InvalidRelException is rethrown unchecked because onMatch cannot
	    		// declare it.
	    		throw new RuntimeException(e);
	    	}
    	}
    	
    }
    
    // When no split happened, new_aggr is still the matched aggregate, so its own context is
    // replaced and marked derived.
    new_aggr.relDistCtxt = ctxt;
    new_aggr.relDistCtxt.setDerived(true);
    
  
    call.transformTo(new_aggr);
    return;
  }
}
