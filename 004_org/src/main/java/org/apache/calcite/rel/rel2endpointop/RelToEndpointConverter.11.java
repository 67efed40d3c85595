/*
 * Turns a join node of a relational plan, either a binary join or a multi-join, into a JoinOp
 * endpoint operator that is described by table, projection, filter and option strings.
 * buildJoinEndpoint first visits every input. It then decides whether each input's projection can
 * be folded into the join, and forces materialization where as-of joins or null-generating join
 * sides require it. Next it builds the aliased table list, the filter list, the output projection
 * list and the options taken from PlannerSettings. The new operator is appended to relList and
 * cached in equivMap, so a later request for the same node instance returns the same operator.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {

	private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

	/**
	 * Operators are appended in the order they are created, so any helper projection made for an
	 * input appears before the JoinOp that reads it.
	 */
	private final List<EndpointOperator> relList;
	/**
	 * Keyed by object identity, so only the very same RelNode instance reuses a cached operator;
	 * an equal but distinct node gets its own operator.
	 */
	private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
	private final PlannerSettings plannerSettings;
	private final RexToStringConverter rexToStringConverter;
	private final RelOptCluster relOptCluster;
	/**
	 * Starts empty and is only read through getStatementKind.
	 */
	private String statementKind = "";
	
	private int multiTableOpCounter = 0;
		
	private EndpointOperator buildJoinEndpoint(RelNode joinNode) {

		// Raised on entry; it is lowered again only on the path that builds a new operator.
		multiTableOpCounter++;
		log.debug("building join endpoint: "  + joinNode.toString());
		
		// When this node was already converted, its operator is reused, and it is re-added to
		// relList only if it is missing, so relList holds it at most once.
		if (equivMap.get(joinNode) != null) {
			EndpointOperator cachedOp = equivMap.get(joinNode);
			if (!relList.contains(cachedOp)) {
				relList.add(cachedOp);
			}
			return cachedOp;
		}
		
		// create join query and create JoinOp endpoint operator.
		String joinFilterString = "";
		ArrayList<String> tableNames = new ArrayList<String>();
		ArrayList<String> tableAliases = new ArrayList<String>();
		HashMap<String, String> optionsMap = new HashMap<String, String> ();
		boolean isJoinParametrized = false;
		// Maps each join output ordinal to an alias-qualified column expression. Each input's
		// entries start at the current map size; for example, a 3-column first input fills 0..2
		// and the second input starts at 3.
		HashMap<Integer, String> fieldMap = new HashMap<Integer, String> ();
		List<String> tablelist = new ArrayList<String>();
		List<String> filterList = new ArrayList<String>();
		ArrayList<EndpointOperator> inputOperatorList = new ArrayList<>();  
		List<EndpointOperator> ssqInputs = new ArrayList<EndpointOperator>();
		List<RelDataType> inputRowTypes = new ArrayList<RelDataType>();  
		boolean hasOuterJoins = false;
		//determine if join is asof
		boolean isAsOf = false;
		// Only a binary join is checked for an as-of condition, so isAsOf stays false for a
		// multi-join, which counts as outer if any of its join types is not INNER.
		if (joinNode instanceof TalrotixMultiJoin) {
			// Check for outer joins by looking at the join types
			for (JoinRelType relType : ((TalrotixMultiJoin) joinNode).getJoinTypes()) {
				if (relType != JoinRelType.INNER) {
					hasOuterJoins = true;
					break;
				}
			}
		} else {
			hasOuterJoins = ((Join)joinNode).getJoinType() != JoinRelType.INNER;
			isAsOf = TalrotixJoinUtils.containsAsOf(((Join)joinNode).getCondition());

		}
		
		for (int i =0; i < joinNode.getInputs().size(); i++) {
			String tableName = "";
			// The input is converted before anything else, so its operators are registered before
			// this join's operator.
			EndpointOperator x = visitChild(i, joinNode.getInputs().get(i), joinNode);
			
			inputRowTypes.add(joinNode.getInputs().get(i).getRowType());
			
			log.trace("Join input: " + x.toString());
			// Aliases are positional, for example TableAlias_0_ and TableAlias_1_, and index i of
			// every per-input list refers to the same input.
			tableAliases.add("TableAlias_"+i+"_");
			// An unmaterialized scan under an as-of join is wrapped in a projection with the same
			// row type that is forced to materialize, and x is replaced so the join reads the
			// projection's output table.
			if (x instanceof ScanOp && isAsOf) {
				if (!((ScanOp)x).isMaterialized()) {
					// Materialize the scan through a projection before the asof join
					CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(),
																			x, 
																			null, 
																			x.getOutputTableName(), 
																			getResultTableId("Project_"), 
																			((ScanOp)x).getInputRowType(),
																			null, 
																			null,
																			((ScanOp)x).getOutputRowType(), 
																			null,
																			null,
																			plannerSettings,
																			false,
																			relOptCluster,
																			true, 
																			null);

					exchangeOperator.setForceMaterialization(true);

					relList.add(exchangeOperator);
					x = exchangeOperator;
				}
			}
			else if (x instanceof SetOp && isAsOf) {
				// Force materializing union
				((SetOp)x).setForceMaterialization(true);
			}
			else if (x instanceof CreateProjectionOp ) {
				CreateProjectionOp createProjectionOp = (CreateProjectionOp)x;
				// Projections with constants are not folded into outer joins
				boolean canBeFolded = createProjectionOp.canBeFolded(false)
											&& createProjectionOp.hasDeterministicExpressions()
											&& !(hasOuterJoins && createProjectionOp.hasConstants());
				if (canBeFolded && !plannerSettings.isJoinFiltersMerge() && createProjectionOp.hasFilter()) {
					// If join filter merging is disabled, the projection's filter is not
					// merged into the join filters
					canBeFolded = false;
				}
				// Force projection materialization for asof joins
				if (isAsOf) {
					boolean materializeProject = false;
					if (canBeFolded) {
						EndpointOperator projectInput = createProjectionOp.getInput();
						if (!projectInput.isMaterialized()) {
							// The input is not materialized, so the projection is not folded into it
							materializeProject = true;
						}
					}
					else if (!createProjectionOp.isMaterialized()) {
						// Not materialized and not folded, need to materialize the projection
						materializeProject = true;
					}
					if (materializeProject) {
						createProjectionOp.setForceMaterialization(true);
						canBeFolded = false;
					}
				}
				 
				if (canBeFolded) {
					tableName = createProjectionOp.getInput().getOutputTableName();
					// The projection's fields are numbered from fieldMap.size(), so they continue
					// after the previous inputs' columns.
					HashMap<Integer, String> projectionOpFieldMap = createProjectionOp.getProjectionFieldMap(tableAliases.get(i)+".", fieldMap.size());
					fieldMap.putAll(projectionOpFieldMap);
					inputOperatorList.add(x.getInput());
					
					if(!isJoinParametrized) {
						isJoinParametrized = createProjectionOp.isParametrized();
					}
					
					if (createProjectionOp.getFilter() != null) {
						filterList.add(createProjectionOp.getFilterStr(tableAliases.get(i)+"."));
					}
					// From here on, x is the projection's input, and its table replaces the
					// projection's table.
					x = x.getInput();
					
					if (joinNode.getInputs().get(i) instanceof Calc) {
						TalrotixCalc calcNode = (TalrotixCalc)joinNode.getInputs().get(i);
						if (calcNode.getInput() instanceof Exchange) {
							TalrotixExchange exchangeNode = (TalrotixExchange)calcNode.getInput();
							if (exchangeNode.distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
								// When the hash exchange's keys differ from its distribution
								// fields, the join's shard keys for input i are remapped to those
								// fields.
								if (!exchangeNode.distribution.getKeys().equals(exchangeNode.getDistributionFileds()))
									//remap
									TalrotixJoinUtils.remapAlternateShardKeys(joinNode, i, RelDistributions.hash2(exchangeNode.getDistributionFileds()));
							}
						}
					}
					// The recorded row type becomes that of the node below the Calc, matching the
					// folded input operator if it later has to be materialized.
					inputRowTypes.set(i, joinNode.getInputs().get(i).getInput(0).getRowType());
				}
				
			}
						
			// An empty name means the projection was not folded, so the operator's own output
			// table and its row type's fields are used.
			if (tableName.length() <=0) {
				tableName = x.getOutputTableName();
				fieldMap.putAll(getFieldMap(joinNode.getInputs().get(i).getRowType().getFieldList(), tableAliases.get(i)+".", fieldMap));	
				inputOperatorList.add(x);
			}
			
			tableNames.add(tableName);
			tablelist.add(tableName+" AS "+tableAliases.get(i));

		}
			
		List<Integer> nullGeneratingIndices = new ArrayList<Integer>(); 
		if (joinNode instanceof TalrotixMultiJoin) {
			
			log.trace("Join node is a multijoin instance ");
			if (!isJoinParametrized) {
				isJoinParametrized = EndpointOpUtil.containsDynamicParam(((TalrotixMultiJoin) joinNode).getJoinFilters());
			}
			for (RexNode rexNode : ((TalrotixMultiJoin) joinNode).getJoinFilters()) {
				// Operators found in each filter expression are gathered as extra inputs of the
				// join.
				List<EndpointOperator> ssq_operators = getInputsList(rexNode, null, getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
				if (!ssq_operators.isEmpty())
					ssqInputs.addAll(ssq_operators);
			}	
			filterList.addAll(buildtMultiJoinFilterList(joinNode, tableAliases, fieldMap,nullGeneratingIndices));
					
		} else {
			
			if (!isJoinParametrized) {
				isJoinParametrized = EndpointOpUtil.containsDynamicParam(((Join) joinNode).getCondition());
			}
			ssqInputs = getInputsList(((Join) joinNode).getCondition(), null, getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
			
			// An inner join with an always-true condition becomes a comma join with no filter
			// string.
			JoinType joinType = joinType(((Join) joinNode).getJoinType());
			if (((Join) joinNode).getJoinType() == JoinRelType.INNER &&
					((Join) joinNode).getCondition().isAlwaysTrue()) {
				joinType = JoinType.COMMA;
			} else {
				joinFilterString = rexToStringConverter.convertConditionToJsonString(((Join) joinNode).getCondition(), fieldMap);
			}

			// Non-inner types prefix the condition, for example a FULL join gives "full_outer join
			// TableAlias_0_,TableAlias_1_ on <condition>", and record which side can produce
			// nulls.
			if ( (joinType != JoinType.INNER && joinType != JoinType.COMMA) && joinFilterString != null) {
				String joinTypeStr = joinType.toString();
				// Record which inputs are null generating for this join type
				if (joinType == JoinType.FULL) {
					joinTypeStr = "full_outer";
					nullGeneratingIndices.add(0);
					nullGeneratingIndices.add(1);
				} else if (joinType == JoinType.LEFT) {
					nullGeneratingIndices.add(1);
				} else if (joinType == JoinType.RIGHT) {
					nullGeneratingIndices.add(0);
				}
				else if (joinType == JoinType.LEFT_SEMI_JOIN) {
					joinTypeStr = "semi";
					nullGeneratingIndices.add(1);
				}
				else if (joinType == JoinType.LEFT_ANTI_JOIN) {
					joinTypeStr = "anti";
					nullGeneratingIndices.add(1);
				}

				joinFilterString = joinTypeStr+" join "+tableAliases.get(0)+","+tableAliases.get(1)+" on "+joinFilterString; 
			}			
			
			if (joinFilterString != null && joinFilterString.length() > 0) {
				filterList.add(joinFilterString);
			}			
		}

		// Each null-generating input must be materialized; if removeVirtualUnion returns false,
		// the input is wrapped in a projection that is forced to materialize, and the table list
		// entry for that position is repointed to the projection's table.
		for (Integer i : nullGeneratingIndices) {
			// Verify the input is materialized before using it in a join
			// Need to handle these for all joins, asof or not
			if (!inputOperatorList.get(i).isMaterialized()) {
				if (!removeVirtualUnion(inputOperatorList.get(i))) {
					EndpointOperator unionInputOperator = inputOperatorList.get(i);

					// Make the input a create projection with the same rowtype
					CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(),
																				 unionInputOperator,
																				 null,
																				 unionInputOperator.getOutputTableName(),
																				 getResultTableId("Project_"),
																				 inputRowTypes.get(i),
																				 null,
																				 null,
																				 inputRowTypes.get(i),
																				 null,
																				 null,
																				 plannerSettings,
																				 false,
																				 relOptCluster,
																				 true,
																				 null);
					exchangeOperator.setForceMaterialization(true);
					relList.add(exchangeOperator);
					inputOperatorList.set(i, exchangeOperator);
					tablelist.set(i, exchangeOperator.getOutputTableName()+" AS "+tableAliases.get(i));
				}
			}
		}

		
		//Create output table mapping
		List<String> projectList = new ArrayList<String>();
		// The output projection pairs each join output ordinal's mapped expression with its column
		// name, in row-type order.
		int i=0;
		List<String> aliasList = EndpointOpUtil.getColumnNames(joinNode.getRowType().getFieldList());
		for (String alias : aliasList) {
			projectList.add(fieldMap.get(i) + " AS "+alias);
			i++;
		}

		if (filterList.size() <= 0) {
			// An always-true filter is added so the filter list is never empty.
			filterList.add("1=1");
		}
		
		if (!plannerSettings.getJoinHintOptions().isEmpty()) {
			// Hint options are copied first, so any setting written below with the same key
			// overrides the hint.
			optionsMap.putAll(plannerSettings.getJoinHintOptions());
		}

		if (!plannerSettings.isChunkSkipping()) {
			// The chunk-skipping option is written only when it is disabled, so the operator sees
			// a key only where a setting differs from its default.
			optionsMap.put(JoinTableInternalOptions.CHUNK_SKPPING, "false");
		}
		
		if (plannerSettings.isNoJoinCount()) {
			optionsMap.put(JoinTableInternalOptions.NO_COUNT, "true");
		}
		if (plannerSettings.getJoinTableChunkSize().length() > 0) { 
			optionsMap.put("chunk_size", plannerSettings.getJoinTableChunkSize());
		}
		if (!plannerSettings.isTransitiveSimplificationsEnabled()) { 
			optionsMap.put("enable_transitive_simplifications", "false");
		}
		if (plannerSettings.isVirtualChunkingEnabled()) { 
			optionsMap.put("enable_virtual_chunking", "true");
		}

		if (plannerSettings.isForceJoinOrder()) {
			optionsMap.put("force_order", "true");
		}

		// Binary joins carry their distribution context, while a multi-join has one derived for
		// it; any other node passes null.
		TalrotixRelDistributionContext distContext = null;
		if (joinNode instanceof TalrotixEquiJoin) {
			distContext = ((TalrotixEquiJoin)joinNode).relDistCtxt;
		}
		else if (joinNode instanceof TalrotixPredicateJoin) {
			distContext = ((TalrotixPredicateJoin)joinNode).relDistCtxt;
		} else if (joinNode instanceof TalrotixMultiJoin) {
			distContext = TalrotixJoinUtils.getDerivedDistributionContextType(joinNode, false);
		}

		JoinOp joinOp = new JoinOp(getOperatorId(), inputOperatorList, ssqInputs, getResultTableId("Join_"), tablelist,
									projectList, filterList, 
									optionsMap, fieldMap,
									isJoinParametrized,
									distContext, joinNode);
		
		// The operator is appended and then cached, so a repeat visit finds it in equivMap and
		// does not build it twice.
		relList.add(joinOp);
		
		equivMap.put(joinNode, joinOp);
		
		multiTableOpCounter--;
		return joinOp;
	}	
	
	private String getStatementKind() {
		return statementKind;
	}

	/**
	 * Option keys written into the join's options map; the private constructor prevents instances.
	 */
	public static final class JoinTableInternalOptions {
		public static final String CREATE_EXPLAIN = "create_explain";
		public static final String SHOW_FILTERS = "show_filters";
		public static final String CHUNK_SKPPING = "chunk_skipping";
		public static final String NO_COUNT = "no_count";

		private JoinTableInternalOptions() {
		}
	}

	/**
	 * Holds a child node together with its parent and its position among the parent's inputs.
	 */
	private static class Frame {
		private final int ordinalInParent;
		private final RelNode r;
		private final RelNode parent;

		Frame(int ordinalInParent, RelNode r, RelNode parent) {
			this.ordinalInParent = ordinalInParent;
			this.r = r;
			this.parent = parent;
		}
	}

}
