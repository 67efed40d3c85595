/*
 * Translates planner relational nodes into endpoint operators through reflective visit methods,
 * each returning the operator built for one node. Both join forms go to one shared join builder.
 * The aggregate visitor first reuses any operator cached for the same node in equivMap. If there
 * is none, it tries to push an aggregate over an external-table scan down as a remote query.
 * Otherwise it converts its input, folds a foldable projection into its own arguments, builds
 * projections, options and a distribution context, and may add a resharding projection. Every new
 * operator is appended to relList, and the frame stack supplies the parent of the node being
 * converted.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.Ordering;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {
	private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
	/**
	 * Only the top frame's parent is read here, to decide whether the aggregate sits directly
	 * under the root; the stack must be non-empty when an aggregate is visited.
	 */
	private final Deque<Frame> stack = new ArrayDeque<>();
	/**
	 * Operators in the order they were created; an aggregate's input is converted before the
	 * aggregate itself is appended.
	 */
	private final List<EndpointOperator> relList;
	/**
	 * Keyed by identity, so structurally equal but distinct nodes are never merged; the value is
	 * the node's final operator, which is the resharding projection when one was added.
	 */
	private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

	private final PlannerSettings plannerSettings;
	private final RexToStringConverter rexToStringConverter;
	private final TalrotixSchema rootSchema;
	/**
	 * Compared against the aggregate and its parent to keep soft primary keys off results at or
	 * just under the top of the plan.
	 */
	private RelNode rootNode;

	/**
	 * Plain and multi-way joins share one builder, so both produce the same kind of join operator.
	 */
	public EndpointOperator visit(TalrotixMultiJoin e) {
		return buildJoinEndpoint(e);
	}

	public EndpointOperator visit(Join e) {
		return buildJoinEndpoint(e);
	}

	/**
	 * Builds the aggregate operator, or reuses the cached one, and returns the operator that
	 * consumers of this node should read from.
	 */
	public EndpointOperator visit(Aggregate e) {
		HashMap<Integer, String> fieldMap = null;
		String inputTableName = "";
		String filterStr = "";
		StringBuilder groupingSets = new StringBuilder();
		boolean forceReplicated = false;

		log.trace("In aggregate node:" + e.toString());

		// A cached operator is re-appended only when it is missing from relList, so a node reached
		// twice never yields a duplicate entry.
		if (equivMap.get(e) != null) {
			EndpointOperator cachedOp = equivMap.get(e);
			if (!relList.contains(cachedOp)) {
				relList.add(cachedOp);
			}
			return cachedOp;
		}

		// Push-down is tried only when the input is a scan, or a calc directly over a scan,
		// because only then is the source table known.
		if (e.getInput() instanceof TableScan || (e.getInput() instanceof Calc
				&& ((Calc) e.getInput()).getInput() instanceof TableScan)) {
			RelNode tableScan;

			if (e.getInput() instanceof TableScan) {
				tableScan = e.getInput();
			} else {
				tableScan = e.getInput().getInput(0);
			}

			List<String> tableNames = tableScan.getTable().getQualifiedName();
			TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);

			if (table.isLogicalExternalTable()) {

				List<String> externalFilePaths = new ArrayList<>();
				Map<String, String> createTableOptions = new HashMap<>();
				Map<String, String> externalTableOptions = new HashMap<>();

				try {
					table.getExternalTableParameters(externalFilePaths, createTableOptions, externalTableOptions);
					String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, e, rootSchema, true);
					// An empty remote query, a null operator or any exception all fall through to
					// the normal aggregate conversion below.
					if (!sqlStr.isEmpty()) {
						externalTableOptions.put("remote_query", sqlStr);
						String tempQuery = sqlStr.toLowerCase();

						// The prefix check runs on the lower-cased copy, so "Select" and "WITH"
						// also count as splittable.
						if (!tempQuery.startsWith("select") && !tempQuery.startsWith("with")) {
							// remote queries that are not SELECT/WITH are not split
							externalTableOptions.put("remote_query_no_split", "true");
						}

						EndpointOperator operator = createLogicalExternalTable(table.getQualifiedTableName(),
								e.getRowType().getFieldList(), externalFilePaths, createTableOptions,
								externalTableOptions);

						if (operator != null) {
							relList.add(operator);
							return operator;
						}
					}
				} catch (Exception ex) {
					// ignore and fall back to the regular aggregate conversion
				}
			}
		}

		// The input is converted first, so its operator is already in relList when the aggregate
		// refers to it.
		EndpointOperator x = visitChild(0, e.getInput(), e);

		log.trace("Aggregate node's input : " + x.toString());
		int i = 0;
		boolean isParametrized = false;

		if (x instanceof CreateProjectionOp) {
			CreateProjectionOp projectionOp = (CreateProjectionOp) x;

			// When the projection can be folded, the aggregate reads the projection's input table
			// directly. It uses the projection's field map, takes over the projection's filter as
			// the expression option and inherits its parametrized flag, and x is replaced by the
			// projection's input.
			if (projectionOp.canBeFolded(false)) {
				inputTableName = x.getInput().getOutputTableName();
				fieldMap = projectionOp.getProjectionFieldMap("", 0);

				if (projectionOp.getFilterStr() != null && projectionOp.getFilterStr().length() > 0) {
					filterStr = projectionOp.getFilterStr("");
				}

				x = x.getInput();
				isParametrized = projectionOp.isParametrized;
			}
		}

		// With no fold, the input table is the child's output and field expressions come from the
		// input row type.
		if (inputTableName.length() <= 0) {
			inputTableName = x.getOutputTableName();
			fieldMap = getFieldMap(e.getInputs().get(i).getRowType().getFieldList(), "", fieldMap);
		}

		ArrayList<String> Projections = new ArrayList<>();
		HashMap<String, String> options = new HashMap<>();

		// For example, a group set {0,2} and three calls give size 5, so the first five output
		// field names become the aliases.
		int size = 0;
		if (e.getGroupSet() != null)
			size = e.getGroupSet().cardinality();

		if (e.getAggCallList() != null)
			size += e.getAggCallList().size();

		ArrayList<String> aliasList = new ArrayList<>(size);
		ArrayList<String> rowTypeNames;

		rowTypeNames = getColumnNames(e.getRowType().getFieldList());

		for (int index = 0; index < size; index++) {
			aliasList.add(index, rowTypeNames.get(index));
		}

		i = 0;
		Map<String, String> projectionMap = new HashMap<>();
		// projectionMap maps each grouping expression to its alias so that grouping sets can name
		// columns by alias.
		for (int group : e.getGroupSet()) {
			String aggExpr = fieldMap.get(group);
			projectionMap.put(aggExpr, aliasList.get(i));
			Projections.add(aggExpr);
			i++;
		}

		for (AggregateCall aggCall : e.getAggCallList()) {
			// A SINGLE_VALUE call adds a having constraint that allows at most one row per group;
			// the call is still converted normally below.
			if (aggCall.getAggregation().getKind() == SqlKind.SINGLE_VALUE) {
				StringBuilder singleValueAggExpr = new StringBuilder();

				if (aggCall.getArgList().size() > 0) {
					for (Iterator<Integer> argIterator = aggCall.getArgList().iterator(); argIterator
							.hasNext();) {
						int arg = argIterator.next();
						singleValueAggExpr.append(fieldMap.get(arg));

						if (argIterator.hasNext()) {
							singleValueAggExpr.append(',');
						}
					}
				}

				options.put("having_constraint", "true");
				options.put("having", "count(*) <= 1");
			}

			// This aggregation name acts only as a marker: it adds no projection and instead
			// forces a replicated result.
			if (aggCall.getAggregation() != null && aggCall.getAggregation().getName() != null
					&& aggCall.getAggregation().getName().equals("KI_REPLICATE_GROUP_BY")) {
				forceReplicated = true;
			} else {
				String aggExpr = rexToStringConverter.convertAggExprToStr(aggCall, fieldMap);
				Projections.add(aggExpr);
			}

			i++;
		}

		// Grouping sets are written only when there is more than one. For example, sets {0} and
		// {0,1} with aliases x and y give "( ( x ) , ( x,y ) )". An expression with no alias is
		// written as is.
		if (e.getGroupSets().size() > 1) {
			i = 0;
			groupingSets.append("( ");

			for (Iterator<ImmutableBitSet> iterator = e.getGroupSets().iterator(); iterator.hasNext();) {
				ImmutableBitSet grpgSetItem = iterator.next();

				groupingSets.append("( ");
				int j = 0;
				for (int k : grpgSetItem) {
					String groupingExpr = projectionMap.get(fieldMap.get(k));

					if (groupingExpr == null || groupingExpr.length() == 0) {
						groupingExpr = fieldMap.get(k);
					}

					groupingSets.append(groupingExpr);
					j++;

					if (j != grpgSetItem.cardinality()) {
						groupingSets.append(',');
					}
				}

				i++;

				if (i == e.getGroupSets().size()) {
					groupingSets.append(" )");
				} else {
					groupingSets.append(" ) , ");
				}
			}

			groupingSets.append(" )");

			if (groupingSets.length() > 0) {
				options.put("grouping_sets", groupingSets.toString());
			}
		}



		if (!plannerSettings.isStreamingRollupEnabled()) {
			options.put("streaming_rollup", "false");
		}

		if (!plannerSettings.getAggregateHintOptions().isEmpty()) {
			options.putAll(plannerSettings.getAggregateHintOptions());
		}

		if (forceReplicated || plannerSettings.isGroupbyForceReplicated()) {
			options.put("result_table_force_replicated", "true");
		}

		// Over an empty set of grouping indices, allMatch is true, so a key-less aggregate never
		// asks for a primary key; a key is requested only when at least one indexed column is not
		// nullable.
		if (plannerSettings.isGroupbyBuildPK()
				|| (e.getHints().stream().anyMatch(x1 -> x1.hintName.equalsIgnoreCase("ki_hint_group_by_pk")))) {
			Set<Integer> indices = new HashSet<>();
			for (Iterator<ImmutableBitSet> iterator = e.getGroupSets().iterator(); iterator.hasNext();) {
				ImmutableBitSet bitSet = iterator.next();
				indices.addAll(bitSet.asList());
			}

			boolean typeIsNullable = indices.stream()
					.allMatch(indice -> e.getRowType().getFieldList().get(indice).getType().isNullable());

			if (!typeIsNullable) {
				options.put("result_table_generate_pk", "true");
			}
		} else if (plannerSettings.isAggResultSoftPk() && !plannerSettings.isCMAS() && !plannerSettings.isCTAS()
				&& !e.equals(rootNode) && !rootNode.equals(stack.peek().parent)) {
			// enable soft pk only when it is below the root node
			options.put("result_table_generate_soft_pk", "true");
		}

		if (plannerSettings.useApproxCountDistinct()) {
			options.put("use_approx_count_distinct", "true");
		}

		if (filterStr.length() > 0) {
			options.put("expression", filterStr);
		}

		// Every aggregate reaching this point must be a TalrotixAggregate, or this cast throws.
		TalrotixRelDistributionContext aggDistCtx = ((TalrotixAggregate) e).relDistCtxt;
		boolean cascadeForceReplicated = false;
		boolean keylessReplicated = false;
		boolean legacyForceReplicated = false;

		// Cascades distribution: reshard the aggregate result if its keys differ from the claimed hash keys
		List<Integer> reshardKeys = null;

		// Cascades distribution: if the group-by columns are not in ascending shard-key order,
		// the output order is a permutation of the result's shard key; record that permutation.
		List<Integer> keyColumnOrder = null;

		boolean useNewDistributionLogic = plannerSettings.isUseCascadesDistribution();

		// In the older path, a non-derived context is derived first. The result is forced
		// replicated only for a single grouping set with keys that is not partial-distinct, when
		// the input's derived distribution is not replicated.
		if (!useNewDistributionLogic) {
			// skip this block if using cascaded distribution
			if (aggDistCtx != null && !aggDistCtx.isDerived() && plannerSettings.isDistributedOpsEnabled()) {
				aggDistCtx = TalrotixJoinUtils.getDerivedDistributionContextType((TalrotixAggregate) e, false);
			}

			if (plannerSettings.isDistributedOpsEnabled() && aggDistCtx != null && aggDistCtx.isDerived()
					&& aggDistCtx.isReplicated()
					&& e.getGroupCount() > 0
					&& e.getGroupSets().size() <= 1
					&& !((TalrotixAggregate) e).isPartialDistinct()
					&& !TalrotixJoinUtils.getDerivedDistributionContextType(e.getInput(), false).isReplicated()) {
				legacyForceReplicated = true;
			}
		} else {
			// using cascaded distribution
			if (!((TalrotixAggregate) e).isPartialDistinct() && e.getGroupSets().size() > 1) {
				aggDistCtx = TalrotixJoinUtils.getDerivedDistributionContextType((TalrotixAggregate) e, false);
			} else if (!((TalrotixAggregate) e).isPartialDistinct() && e.getGroupSets().size() <= 1) {
				// pick required distribution based out of input's candidates and also aggregate's own trait
				List<ShardingTrait> candidates = PhysicalPlacement.resolveCandidates(((TalrotixAggregate) e).getInput());
				ShardingTrait myTrait = e.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);

				// An input counts as replicated only when its sole candidate is BROADCAST.
				boolean replicatedInput = candidates.size() == 1 && candidates.get(0).getType() == ShardingTrait.Type.BROADCAST;

				// A group-less aggregate emits exactly one row, so the result is made replicated.
				if (e.getGroupCount() == 0) {
					// a group-less aggregate emits exactly one row; make the result replicated
					keylessReplicated = true;
				} else if (replicatedInput) {
					// group-by on a fully replicated input; make the result replicated
					keylessReplicated = true;
				} else if (myTrait != null && myTrait.getType() == ShardingTrait.Type.BROADCAST) {
					// the aggregate's own trait is BROADCAST; force replicated
					cascadeForceReplicated = true;
				} else {
					// A hash claim needs at least one key; an empty key list is treated as no
					// claim.
					boolean hashClaim = (myTrait != null && myTrait.getType() == ShardingTrait.Type.HASH
							&& !myTrait.getKeys().isEmpty());
					// find a hash candidate whose keys map onto the group-by; prefer exactly the claimed keys
					List<Integer> keys = null;
					// The first candidate whose keys map onto the group set wins, unless a later
					// one matches the aggregate's own claim exactly; candidates that do not map
					// return null and are skipped.
					for (ShardingTrait cand : candidates) {
						if (cand.getType() == ShardingTrait.Type.HASH) {
							List<Integer> candidateKeys = PhysicalPlacement.mapContainedInOrder(
									cand.getKeys(), e.getGroupSet().asList());
							if (candidateKeys == null) {
								continue;
							}
							if (keys == null) {
								keys = candidateKeys;
							} else if (hashClaim && candidateKeys.equals(myTrait.getKeys())) {
								// prefer the aggregate's own hash claim over other candidates
								keys = candidateKeys;
							}
						}
					}

					// A mapped candidate dictates the keys, and a differing claim is kept for a
					// reshard afterwards; with no mappable candidate, the claim itself is used as
					// the distribution.
					List<Integer> dictKeys = null;
					if (keys != null) {
						dictKeys = keys;
						if (hashClaim && !keys.equals(myTrait.getKeys())) {
							reshardKeys = myTrait.getKeys();
						}
					} else if (myTrait != null && myTrait.getType() == ShardingTrait.Type.HASH
							&& !myTrait.getKeys().isEmpty()) {
						dictKeys = myTrait.getKeys();
					}

					if (dictKeys != null) {
						// the output is in groupSet order; if the keys are not ascending, record their order
						if (!Ordering.natural().isOrdered(dictKeys)) {
							keyColumnOrder = dictKeys;
						}
						List<RelDistribution> dictated = new ArrayList<>();
						dictated.add(RelDistributions.hash(dictKeys));
						TalrotixRelDistributionContext dictatedCtx =
								new TalrotixRelDistributionContext(false, false, dictated);
						dictatedCtx.setDerived(true);
						aggDistCtx = dictatedCtx;
					}
				}
			}
		}

		// replicated choices use a replicated distribution context
		if (cascadeForceReplicated || keylessReplicated) {
			TalrotixRelDistributionContext replicatedCtx =
					new TalrotixRelDistributionContext(true, false, new ArrayList<>());
			replicatedCtx.setDerived(true);
			aggDistCtx = replicatedCtx;
		}

		AggregateOp aggregateOp = new AggregateOp(getOperatorId(), x, inputTableName,
				getResultTableId(getAggregateResultTableName(e)), Projections, aliasList, options, "binary", "0",
				"-9999", isParametrized, aggDistCtx, e);

		aggregateOp.setPartialDistinct(((TalrotixAggregate) e).isPartialDistinct());

		// Key-less replication sets only the context, while forced replication also marks the
		// operator itself. Recorded key indices become aliases, so [2,0] with aliases g0,g1,g2
		// gives g2,g0.
		if (cascadeForceReplicated || legacyForceReplicated) {
			aggregateOp.setReplicated();
		} else if (keyColumnOrder != null) {
			List<String> keyAliases = new ArrayList<>();
			for (int key : keyColumnOrder) {
				keyAliases.add(aliasList.get(key));
			}
			aggregateOp.setKeyColumnOrder(keyAliases);
		}

		relList.add(aggregateOp);

		EndpointOperator result = aggregateOp;

		// The reshard projection is appended after the aggregate and cached in its place, so later
		// reuses of this node read the resharded table.
		if (reshardKeys != null) {
			result = reshardAggregate(aggregateOp, e, reshardKeys);
			relList.add(result);
		}

		equivMap.put(e, result);
		return result;
	}

	/**
	 * Wraps the aggregate output in an identity projection that carries a derived hash
	 * distribution on the given keys, so the result is redistributed on them.
	 */
	private CreateProjectionOp reshardAggregate(AggregateOp aggregateOp, Aggregate e, List<Integer> keys) {
		RelDataType rowType = e.getRowType();
		RexBuilder rexBuilder = e.getCluster().getRexBuilder();
		List<RexNode> inputRefs = new ArrayList<>();
		for (int i = 0; i < rowType.getFieldCount(); i++) {
			inputRefs.add(rexBuilder.makeInputRef(rowType, i));
		}
		// One input reference per field and no condition make every row and column pass through
		// unchanged.
		RexProgram program = RexProgram.create(rowType, inputRefs, null, rowType, rexBuilder);

		TalrotixRelDistributionContext context =
				new TalrotixRelDistributionContext(false, false,
						new ArrayList<>(List.of(RelDistributions.hash(keys))));
		context.setDerived(true);

		Integer id = getOperatorId();
		String tableName = getResultTableId("Exchange_");
		CreateProjectionOp reshard = new CreateProjectionOp(id, aggregateOp,
				null, aggregateOp.getOutputTableName(), tableName, rowType,
				new ArrayList<>(program.getProjectList()), null, rowType, program,
				new HashMap<>(), plannerSettings, aggregateOp.isParametrized(),e.getCluster(),false, context);
		List<String> keyNames = context.firstShardKeyNames(aggregateOp.getAliasList());
		// Ascending keys become a comma-joined shard key. Otherwise each key takes the name at its
		// rank in the sorted keys: keys [2,0] sort to [0,2], so key 2 takes name 1 and key 0 takes
		// name 0.
		if (Ordering.natural().isOrdered(keys)) {
			reshard.setShardKey(String.join(",", keyNames));
		} else {
			List<String> ordered = new ArrayList<>();
			for (int key : keys) {
				ordered.add(keyNames.get(Ordering.natural().sortedCopy(keys).indexOf(key)));
			}
			reshard.setShardKeyColumnOrder(ordered);
		}
		return reshard;
	}

	
	/**
	 * Matches " as " case-insensitively at its first occurrence and returns the trimmed text
	 * before it, so "SUM(x) AS total" gives "SUM(x)". The spaces are required on both sides, and
	 * input without a match is returned unchanged.
	 */
	private String getStringBeforeAs(String input) {
		String lowerCaseInput = input.toLowerCase();
		
        int asIndex = lowerCaseInput.indexOf(" as ");
        
        if (asIndex != -1) {
            return input.substring(0, asIndex).trim();
        } else {
            return input;
        }
    }
	
	/**
	 * Returns null when the calc cannot be folded into the aggregate. Otherwise it returns one
	 * column name per calc project, where grouping columns keep the aggregate's names and the
	 * other columns become expressions over the aggregate's output names. Each project must be a
	 * local reference into the calc's program.
	 */
	private List<String> getDerivedAggregateProjectionColumns(Calc calc, AggregateOp aggregateOp,
			List<RexNode> calcProjects) {
		List<String> aggregateColumnNames = aggregateOp.getColumn_names();
		Aggregate aggregateRel = (Aggregate) aggregateOp.getRel();

		// The calc must emit exactly as many columns as the aggregate, and the operator must carry
		// its aggregate node.
		if (aggregateColumnNames == null || aggregateRel == null || calcProjects.size() != aggregateColumnNames.size()) {
			return null;
		}

		int groupCount = aggregateRel.getGroupCount();
		Map<Integer, String> aggregateFieldMap = getStringFieldMap(aggregateColumnNames, "", null);
		List<String> foldedColumnNames = new ArrayList<>(calcProjects.size());

		for (int index = 0; index < calcProjects.size(); index++) {
			RexNode rexNode = calc.getProgram().expandLocalRef((RexLocalRef) calcProjects.get(index));

			// Grouping columns must pass through in place: with two group columns, projects $0,
			// $1, $2*2 fold, but $1, $0, ... return null.
			if (index < groupCount) {
				if (!(rexNode instanceof RexInputRef) || ((RexInputRef) rexNode).getIndex() != index) {
					return null;
				}
				foldedColumnNames.add(aggregateColumnNames.get(index));
			} else {
				// Non-deterministic expressions, or expressions that touch a grouping column, stop
				// the fold.
				if (!PlannerUtils.areDeterministicExprs(Collections.singletonList(rexNode))
						|| !referencesOnlyAggregateOutputs(rexNode, groupCount)) {
					return null;
				}
				foldedColumnNames.add(rexToStringConverter.convertExprToStr(calc.getProgram(), rexNode,
						aggregateFieldMap));
			}
		}

		return foldedColumnNames;
	}

	/**
	 * Walks the whole expression tree, including nested calls, and fails on any input reference
	 * below groupCount. With one group column, $1+$2 passes and $0+$1 fails; an expression with no
	 * input references always passes.
	 */
	private boolean referencesOnlyAggregateOutputs(RexNode rexNode, int groupCount) {
		// A one-element array lets the anonymous visitor record the result from inside.
		final boolean[] valid = { true };

		rexNode.accept(new RexVisitorImpl<Void>(true) {
			@Override
			public Void visitInputRef(RexInputRef inputRef) {
				if (inputRef.getIndex() < groupCount) {
					valid[0] = false;
				}
				return null;
			}
		});

		return valid[0];
	}
}
