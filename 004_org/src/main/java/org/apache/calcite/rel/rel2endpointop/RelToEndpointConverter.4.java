/*
 * Converts a relational plan into a list of endpoint operators, with one visit method per node
 * type, chosen reflectively by the node's runtime class. Each visit returns the operator for its
 * node and appends any new operators to relList; visit(Aggregate) converts its input through
 * visitChild before appending itself. equivMap caches an aggregate's operator by node identity so
 * a repeat visit reuses it. The top Frame on stack supplies the parent of the node being visited,
 * which scans use to pick up an enclosing Calc's filter and which the soft primary key check
 * reads. Aggregates over logical external tables may become a single remote query, and
 * materialized views may be rebuilt from their stored request JSON during recursive explain.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.protocol.AggregateGroupByRequest;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.CreateProjectionRequest;
import com.midadex.protocol.CreateUnionRequest;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {


	private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

	/**
	 * Frames for the visit in progress; peek().parent is the parent of the current node, read by
	 * visit(TableScan) and by the soft primary key branch of visit(Aggregate).
	 */
	private final Deque<Frame> stack = new ArrayDeque<>();
	/**
	 * Operators in creation order; the aggregate cache path re-adds a cached operator only when it
	 * is not already present.
	 */
	private final List<EndpointOperator> relList;
	/**
	 * Keyed by object identity rather than equals, so two structurally equal nodes at different
	 * plan positions do not share an operator; only visit(Aggregate) reads and writes it here.
	 */
	private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

	private final PlannerSettings plannerSettings;
	/**
	 * Receives every scanned table name, once per scan, so a table scanned twice appears twice;
	 * baseViewList gets only the periodic views among them.
	 */
	private final List<String> baseTableList = new ArrayList<>();
	private final List<String> baseViewList = new ArrayList<>();
	private final RexToStringConverter rexToStringConverter;
	private final TalrotixSchema rootSchema;
	
	/**
	 * Compared against the aggregate and against the current frame's parent to decide whether a
	 * soft primary key is requested.
	 */
	private RelNode rootNode;

	/**
	 * Multi-way joins and binary joins share buildJoinEndpoint; reflective dispatch picks this
	 * overload by runtime type.
	 */
	public EndpointOperator visit(TalrotixMultiJoin e) {
		return buildJoinEndpoint(e);
	}

	public EndpointOperator visit(Join e) {
		return buildJoinEndpoint(e);
	}

	public EndpointOperator visit(Aggregate e) {

		// Maps an input field ordinal to the expression string that stands for it; filled either
		// by folding a projection or by getFieldMap below, before any lookup.
		HashMap<Integer, String> fieldMap = null;
		String inputTableName = "";
		String filterStr = "";
		StringBuilder groupingSets = new StringBuilder();
		boolean forceReplicated = false;


		log.trace("In aggregate node:" + e.toString());
		// A node already converted returns its cached operator, so shared subtrees produce one
		// aggregate operator.
		if ((equivMap.get(e) != null)) {
			EndpointOperator cachedOp = equivMap.get(e);
			if(!relList.contains(cachedOp)) {
				relList.add(cachedOp);
			}
			return cachedOp;
		}
		// The remote query pushdown is tried only when the input is a scan directly or a Calc
		// directly over a scan.
		if (e.getInput() instanceof TableScan
				|| (e.getInput() instanceof Calc && ((Calc) e.getInput()).getInput() instanceof TableScan)) {
			RelNode tableScan;
			if (e.getInput() instanceof TableScan) {
				tableScan = e.getInput();
			}
			else {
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
					// The whole aggregate is rendered as SQL for the external source; an empty
					// result falls through to ordinary conversion.
					String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, e, rootSchema, true);
					if (!sqlStr.isEmpty()) {
						externalTableOptions.put("remote_query", sqlStr);
						String tempQuery = sqlStr.toLowerCase();
						// Text is lowercased before the test, so "WITH t AS (...)" counts as a
						// query and can be split, while text starting with any other word is
						// marked no-split.
						if (!tempQuery.startsWith("select") && !tempQuery.startsWith("with")) {
							externalTableOptions.put("remote_query_no_split", "true");
						}
						EndpointOperator operator = createLogicalExternalTable(table.getQualifiedTableName(),
								e.getRowType().getFieldList(), externalFilePaths, createTableOptions,
								externalTableOptions);
						// A null operator also falls through to ordinary conversion instead of
						// returning.
						if (operator != null) {
							relList.add(operator);
							return operator;
						}
					}

				}

				catch (Exception e1) {

				}
			}
		}
		EndpointOperator x = visitChild(0, e.getInput(), e);
		log.trace("Aggregate node's input : " + x.toString());

		int i = 0;
		boolean isParametrized = false;

		// fold the input projection into the aggregate when possible

		if ((x instanceof CreateProjectionOp)) {
			CreateProjectionOp projectionOp = (CreateProjectionOp)x;
			// When foldable, the aggregate reads the projection's input table directly, fieldMap
			// holds the projection's expressions instead of plain column names, and the
			// projection's filter becomes the "expression" option.
			if(projectionOp.canBeFolded(false)) {
				inputTableName = x.getInput().getOutputTableName();
				fieldMap = projectionOp.getProjectionFieldMap("",0);
				if(projectionOp.getFilterStr() != null && projectionOp.getFilterStr().length() > 0) {
					filterStr = projectionOp.getFilterStr("");
				}
				x = x.getInput();  // update x to the folded input
				isParametrized = projectionOp.isParametrized;
			}
		}
		// No folding happened, so the aggregate reads x's output table and fieldMap holds the
		// input row's column names by ordinal.
		if (inputTableName.length() <= 0) {
			inputTableName = x.getOutputTableName();
			fieldMap = getFieldMap(e.getInputs().get(i).getRowType().getFieldList(), "",fieldMap);
		}

		ArrayList<String> Projections = new ArrayList<>();
		HashMap<String, String> options = new HashMap<>();
		ArrayList<String> aliasList;
		int size = 0;
		ArrayList<String> rowTypeNames = null;

		// size is group keys plus aggregate calls; GROUP BY a, b with SUM(c) gives 3, which must
		// not exceed the output row's field count read below.
		if (e.getGroupSet() != null) {
			size = e.getGroupSet().cardinality();
		}
		if (e.getAggCallList() != null) {
			size += e.getAggCallList().size();
		}
		aliasList = new ArrayList<>(size);

			rowTypeNames = EndpointOpUtil.getColumnNames(e.getRowType().getFieldList());

		for (int index = 0; index < size; index++) {
			aliasList.add(index, rowTypeNames.get(index));
		}
		// field map maps the aggregate node's input field ordinal to the name of the field;
		// projectionMap maps each group expression to its output alias
		i = 0;
		Map<String, String> projectionMap = new HashMap<>();

		// Group keys fill Projections and aliases first, matching the aggregate's output order of
		// keys before calls; projectionMap remembers each key expression's alias for grouping
		// sets.
		for (int group : e.getGroupSet()) {
			String aggExpr = fieldMap.get(group);
			projectionMap.put(aggExpr, aliasList.get(i));
			Projections.add(aggExpr);
			i++;
		}
		for (AggregateCall aggCall : e.getAggCallList()) {

			// A SINGLE_VALUE call adds a having constraint of count(*) <= 1 to the request
			// options.
			if (aggCall.getAggregation().getKind() == SqlKind.SINGLE_VALUE) {
				StringBuilder singleValueAggExpr = new StringBuilder();
				if (aggCall.getArgList().size() > 0) {
					Iterator<Integer> argIterator = aggCall.getArgList().iterator();

					while (argIterator.hasNext()) {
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

			// A call named KI_REPLICATE_GROUP_BY adds no projection and only forces a replicated
			// result; i still advances for it.
			if (aggCall.getAggregation() != null && aggCall.getAggregation().getName() != null
					&& aggCall.getAggregation().getName().equals("KI_REPLICATE_GROUP_BY")) {
				forceReplicated = true;
			}
			else {
				String aggExpr = rexToStringConverter.convertAggExprToStr(aggCall, fieldMap);
				Projections.add(aggExpr);
			}
			i++;
		}
		// With more than one grouping set each set is rendered by alias, or by raw expression when
		// no alias exists; sets {a} and {a, b} with aliases A and B give "( ( A ) , ( A,B ) )".
		if (e.getGroupSets().size() > 1) {

			i = 0;
			groupingSets.append("( ");
			for (ImmutableBitSet grpgSetItem : e.getGroupSets()) {
				groupingSets.append("( ");
				int j = 0;
				for (int k : grpgSetItem) {
					String groupingExpr = projectionMap.get(fieldMap.get(k));
					if(groupingExpr == null || groupingExpr.length() == 0) {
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
				}
				else {
					groupingSets.append(" ) , ");
				}
			}
			groupingSets.append(" )");
			if (groupingSets.length() > 0) {
				options.put("grouping_sets", groupingSets.toString());
			}
		}

		if (!this.plannerSettings.isStreamingRollupEnabled()) {

			options.put("streaming_rollup", "false");
		}
		// Hint options are copied after grouping_sets and streaming_rollup, so a hint with either
		// key replaces it, while the options set below replace hints.
		if (!plannerSettings.getAggregateHintOptions().isEmpty()) {
			options.putAll(plannerSettings.getAggregateHintOptions());
		}
		if (forceReplicated || plannerSettings.isGroupbyForceReplicated()) {
			options.put("result_table_force_replicated", "true");
		}
		// A primary key is requested unless every column in the grouping sets is nullable; with no
		// grouping columns allMatch is true, so none is requested.
		if (plannerSettings.isGroupbyBuildPK() || e.getHints().stream().anyMatch(x1->x1.hintName.equalsIgnoreCase("ki_hint_group_by_pk"))){
			Set<Integer> indices = new HashSet<>();
			for (ImmutableBitSet bitSet : e.getGroupSets()){
				indices.addAll(bitSet.asList());
			}
			boolean typeIsNullable = indices.stream().allMatch(indice -> e.getRowType().getFieldList().get(e.getGroupSet().indexOf(indice)).getType().isNullable());

			if (!typeIsNullable) {
				options.put("result_table_generate_pk", "true");
			}

		}
		else if (plannerSettings.isAggResultSoftPk() && !plannerSettings.isCMAS() && !plannerSettings.isCTAS()
				&& !e.equals(rootNode) && !(rootNode.equals(stack.peek().parent))) {
			options.put("result_table_generate_soft_pk" ,"true");
		}

		if (plannerSettings.useApproxCountDistinct()) {
			options.put("use_approx_count_distinct", "true");
		}

		if (filterStr.length() > 0) {
			options.put("expression", filterStr);
		}
		// The operator takes x, which is the folded input when a projection was folded. Both CMAS
		// checks above and this constructor cast e to TalrotixAggregate, so only that subclass is
		// accepted here.
		AggregateOp aggregateOp = new AggregateOp(getOperatorId(), x, inputTableName,
				getResultTableId(getAggregateResultTableName(e)), Projections ,aliasList, options, "binary", "0",
				"-9999",isParametrized, ((TalrotixAggregate)e).relDistCtxt,e);
		aggregateOp.setPartialDistinct(((TalrotixAggregate)e).isPartialDistinct());
		relList.add(aggregateOp);
		// Caching after the operator is appended lets a later visit of the same node take the
		// early return above.
		equivMap.put(e, aggregateOp);
		return aggregateOp;
	}
	/**
	 * Check if the input string contains " AS " ignoring case.
	 * If it does, extract the part before " AS ".
	 * @return The part of the string before " AS ", or the original string if " AS " is not found.
	 */
	private String getStringBeforeAs(String input) {
		String lowerCaseInput = input.toLowerCase();
		// The search runs on a lowercased copy but the substring comes from the original, so
		// "Sales AS s" yields "Sales" with its case kept.
		int asIndex = lowerCaseInput.indexOf(" as ");
		if (asIndex != -1) {
			return input.substring(0, asIndex).trim();
		} else {
			return input;
		}
	}

	/**
	 * Rewrites a Calc over an AggregateOp as column expressions on the aggregate's outputs, or
	 * returns null when that is impossible. Column counts must match, each leading group position
	 * must be an identity reference to the same group column, and each later column must be
	 * deterministic and refer only to aggregate call outputs. With one group key and columns [k,
	 * s], projects [$0, $1 * 2] give k followed by the converter's rendering of $1 * 2 over those
	 * names.
	 */
	private List<String> getDerivedAggregateProjectionColumns(Calc calc, AggregateOp aggregateOp, List<RexNode> calcProjects) {
		List<String> aggregateColumnNames = aggregateOp.getColumn_names();
		Aggregate aggregateRel = (Aggregate) aggregateOp.getRel();
		if (aggregateColumnNames == null || aggregateRel == null || calcProjects.size() != aggregateColumnNames.size()) {
			return null;
		}

		int groupCount = aggregateRel.getGroupCount();
		Map<Integer, String> aggregateFieldMap = getStringFieldMap(aggregateColumnNames, "", null);
		List<String> foldedColumnNames = new ArrayList<>(calcProjects.size());
		for (int index = 0; index < calcProjects.size(); index++) {
			// Program projects are local references, so each is expanded into a full expression
			// over the aggregate's row before it is checked.
			RexNode rexNode = calc.getProgram().expandLocalRef((RexLocalRef) calcProjects.get(index));
			if (index < groupCount) {
				if (!(rexNode instanceof RexInputRef) || ((RexInputRef) rexNode).getIndex() != index) {
					return null;
				}
				foldedColumnNames.add(aggregateColumnNames.get(index));
				continue;
			}

			if (!PlannerUtils.areDeterministicExprs(Collections.singletonList(rexNode))
					|| !referencesOnlyAggregateOutputs(rexNode, groupCount)) {
				return null;
			}
			foldedColumnNames.add(rexToStringConverter.convertExprToStr(calc.getProgram(), rexNode, aggregateFieldMap));
		}

		return foldedColumnNames;
	}

	/**
	 * Visits the whole expression tree and fails on any input reference below groupCount, meaning
	 * a group key column.
	 */
	private boolean referencesOnlyAggregateOutputs(RexNode rexNode, int groupCount) {
		final boolean[] valid = { true };
		rexNode.accept(new RexVisitorImpl<Void>(true) {
			@Override public Void visitInputRef(RexInputRef inputRef) {
				if (inputRef.getIndex() < groupCount) {
					valid[0] = false;
				}
				return null;
			}
		});
		return valid[0];
	}

	/**
	 * Rebuilds a materialized view's plan from its stored request type and JSON, returning null
	 * when the name is empty, the table cannot be found, or the type is empty. Each known type
	 * renames snake_case keys to camelCase before Jackson parses the request, then resolves source
	 * tables recursively, so child operators enter relList before their parent.
	 */
	private EndpointOperator getMaterializedViewPlan(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return null;
		}
		TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(tableName.split("\\.")), rootSchema);
		String requestAvroType = "";
		String requestAvroJson = "";

		if (table != null) {
			requestAvroType = table.getRequestAvroType();
			requestAvroJson = table.getRequestAvroJson();
		}

		if (requestAvroType.isEmpty()) {
			return null;
		}
		if (requestAvroType.isEmpty()) {
			return null;
		}
		List<EndpointOperator> inputList = new ArrayList<>();
		List<EndpointOperator> ssqInputs = new ArrayList<>();
		Map<String, String> operatorOptions = new HashMap<>();

		EndpointOperator operator = null;
		ObjectMapper mapper = new ObjectMapper();

		try {
			switch (requestAvroType) {
				case "is_group_by":
					// The replacements act on the whole JSON text, values included, not only on
					// keys.
					requestAvroJson = requestAvroJson.replace("table_name", "tableName")
							.replace("column_names", "columnNames");
					AggregateGroupByRequest aggregateGroupByRequest =
							mapper.readValue(requestAvroJson, AggregateGroupByRequest.class);
					EndpointOperator child = getMaterializedViewPlan(aggregateGroupByRequest.getTableName());
					String operatorName = "/aggregate/groupby";
					// A group-by is emitted only when its source resolves to a plan, whereas join,
					// union and projection operators are emitted even with no resolved children.
					if (child != null) {
						inputList.add(child);
						operator =
								new GenericEndpointOperator<>(getOperatorId(), aggregateGroupByRequest, operatorName,
										inputList, ssqInputs, operatorOptions, false);
						relList.add(operator);
					}
					break;
				case "is_join":
					requestAvroJson = requestAvroJson.replace("join_table_name", "joinTableName")
							.replace("table_names", "tableNames").replace("column_names", "columnNames");
					CreateJoinTableRequest joinTableRequest =
							mapper.readValue(requestAvroJson, CreateJoinTableRequest.class);
					List<String> tableNames = joinTableRequest.getTableNames();
					operatorName = "/create/jointable";
					for (String tableName1 : tableNames) {
						tableName1 = getStringBeforeAs(tableName1);
						child = getMaterializedViewPlan(tableName1);
						if (child != null) {
							inputList.add(child);
						}
					}
					operator =
							new GenericEndpointOperator<>(getOperatorId(), joinTableRequest, operatorName, inputList,
									ssqInputs, operatorOptions, false);
					relList.add(operator);
					break;
				case "is_union":
				case "union_all":
					requestAvroJson = requestAvroJson.replace("table_name", "tableName")
							.replace("table_names", "tableNames").replace("input_column_names", "inputColumnNames")
							.replace("output_column_names", "outputColumnNames");
					CreateUnionRequest unionRequest = mapper.readValue(requestAvroJson, CreateUnionRequest.class);
					tableNames = unionRequest.getTableNames();
					operatorName = "/create/union";
					for (String tableName1 : tableNames) {
						tableName1 = getStringBeforeAs(tableName1);
						child = getMaterializedViewPlan(tableName1);
						if (child != null) {
							inputList.add(child);
						}
					}
					operator = new GenericEndpointOperator<>(getOperatorId(), unionRequest, operatorName, inputList,
							ssqInputs, operatorOptions, false);
					relList.add(operator);
					break;
				case "is_projection":
					requestAvroJson = requestAvroJson.replace("table_name", "tableName")
							.replace("projection_name", "projectionName").replace("column_names", "columnNames");
					CreateProjectionRequest projectionRequest =
							mapper.readValue(requestAvroJson, CreateProjectionRequest.class);
					String tableName2 = projectionRequest.getTableName();
					child = getMaterializedViewPlan(tableName2);
					if (child != null) {
						inputList.add(child);
					}
					operatorName = "/create/projection";
					operator = new GenericEndpointOperator<>(getOperatorId(), projectionRequest, operatorName, inputList,
							ssqInputs, operatorOptions, false);
					relList.add(operator);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			throw new RuntimeException("Couldn't extract materialized view plan");
		}
		return operator;
	}
	public EndpointOperator visit(TableScan e) {

		// Either hint name, in any case, wraps the scan in a delta table operator.
		boolean createDeltaTable = e.getHints().stream().anyMatch(x -> x.hintName.equalsIgnoreCase("DELTA_TABLE") || x.hintName.equalsIgnoreCase("KI_HINT_DELTA_TABLE"));

		List<String> tableNames = e.getTable().getQualifiedName();
		TalrotixTable table =  EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
		String tableName = table.getQualifiedTableName();
		baseTableList.add(tableName);
		if (table.isPeriodicView()) {
			baseViewList.add(tableName);
		}
		// Materialized views are expanded only for recursive explain without analyze; a null plan
		// falls through to the checks below.
		if (table.isMaterializedView() && plannerSettings.isRecursiveExplain() && !plannerSettings.isExplainAnalyze()) {
			EndpointOperator operator = getMaterializedViewPlan(tableName);
			if (operator != null) {
				return operator;
			}
		}
		// Non-persisted metadata tables and logical external tables get dedicated operators built
		// with the parent taken from the top frame.
		if(table.isMetadataTable() && !table.isPersistMetadataTable()) {
			log.trace("visiting SCAN Operator:"+e);
			EndpointOperator scanOperator = getMDTableOperator(tableName, table, stack.peek().parent);
			return scanOperator;
		}
		if(table.isLogicalExternalTable()) {
			log.trace("visiting SCAN Operator:"+e);
			EndpointOperator scanOperator = getLogicalExternalTableOperators(tableName, table, stack.peek().parent);
			return scanOperator;
		}
		// The plain scan gets id -1 and is not added to relList; only the delta table wrapper,
		// when created, is added and returned.
		EndpointOperator scanOp = new ScanOp(-1, tableName, e.getRowType(), table.isMaterialized(), null);

		if (createDeltaTable) {
			EndpointOperator deltaTableOp = new CreateDeltaTableOp(getOperatorId(), scanOp, getResultTableId("DeltaTableOp_"), e.getRowType(), new HashMap<String, String>());
			relList.add(deltaTableOp);

			return deltaTableOp;
		}
		return scanOp;
	}


	/**
	 * Builds the operator that fills a metadata table, refusing in CMAS. When the parent is a Calc
	 * with a condition, ki_tiered_objects and ki_query_workers take the whole condition, while
	 * other tables take only the conjuncts that ConjPredicateExtractor keeps. The filter is
	 * rendered over the Calc input's column names, and an empty expression means no filter was
	 * found.
	 */
	private EndpointOperator getMDTableOperator(String tableName, TalrotixTable table, RelNode parentRel ) {
		String expression = "";
		List<EndpointOperator> ssqInputs = new ArrayList<>();
		if(getPlannerSettings().isCMAS()) {
			throw new RuntimeException("System catalog tables are not allowed in materialized views");
		}
		if (parentRel != null && parentRel instanceof Calc) {
			if  (!((Calc)parentRel).getProgram().getProjectList().isEmpty()) {
				RexProgram program = ((Calc) parentRel).getProgram();
				RexNode expr  = program.getCondition();
				if (program.getCondition() != null) {
					RexNode modifiedExpr = null;
					if (table.getTableName().equals("ki_tiered_objects")
							|| table.getTableName().equals("ki_query_workers")) {
						modifiedExpr = expr;
					}
					else {
						ConjPredicateExtractor extractor = new ConjPredicateExtractor(program);
						expr.accept(extractor);
						List<RexNode> exprTerms = extractor.getTerms();
						if (!exprTerms.isEmpty()) {
							modifiedExpr = RexUtil.composeConjunction(parentRel.getCluster().getRexBuilder(), exprTerms);
						}
					}
					if (modifiedExpr != null) {
						expression = rexToStringConverter.convertExprToStr(program, modifiedExpr,
								getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
					}
				}
			}
		}

		EndpointOperator inputOperator = null;
		Map<String, String> options = new HashMap<>();
		EndpointOperator mdRequestOp = new PopulateMDTablesOp(getOperatorId(), inputOperator, ssqInputs,
				tableName, getResultTableId("Metadata_"), expression, options);
		relList.add(mdRequestOp);
		return mdRequestOp;
	}


	/**
	 * Creates the target table and an operator that loads it from the given files or query; three
	 * external options are dropped, and both passed maps are changed in place. If createTable
	 * returns null, a generated LoadInto_ result name is used instead. The load operator is not
	 * added to relList here; visit(Aggregate) adds it.
	 */
	private EndpointOperator createLogicalExternalTable(String tableName, List<RelDataTypeField> fieldList,
			List<String> externalFilePaths, Map<String, String> createTableOptions,
			Map<String, String> externalTableOptions) {

		EndpointOperator inputOperator = createTable(fieldList, createTableOptions, null);
		externalTableOptions.remove("external_table_type");
		externalTableOptions.remove("type_id");
		externalTableOptions.remove("remote_query_filter_column");
		createTableOptions.put("is_result_table", "true");
		externalTableOptions.put("logical_external_table_name", tableName);

		EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), inputOperator,
				inputOperator != null ? inputOperator.getOutputTableName() : getResultTableId("LoadInto_"), externalFilePaths, createTableOptions, externalTableOptions,
				false, false);

		return insertRecordsFromFilesOp;

	}



}
