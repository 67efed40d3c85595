/*
 * Turns a Calcite relational tree into an ordered list of endpoint operators and wraps that list
 * in an ExecutionPlan. getExecutionPlan plans the root node and moves runtime-filter producer
 * steps to the front. It then repeatedly drops producer operators that nothing consumes and, if
 * enabled, merges common operators. Finally it numbers the operators and attaches explain and
 * clear-table requests. relList is shared across every planning call: the runtime-filter code
 * treats its head as the statement's own steps and its tail as steps added while planning
 * producers.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.RuntimeFilterInjector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.talrotix.planner.TalrotixTable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang3.StringUtils;
import java.util.Arrays;
import com.google.common.collect.ImmutableList;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import com.google.common.collect.Ordering;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexVisitorImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.protocol.AggregateGroupByRequest;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.CreateProjectionRequest;
import com.midadex.protocol.CreateUnionRequest;
import java.util.LinkedHashSet;
import org.apache.calcite.rex.RexToDatalakeFilter;
import org.apache.calcite.rex.RexToDeltaLakeFilter;
import org.apache.calcite.rex.RexToIcebergFilter;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.Pair;
import com.google.common.collect.ImmutableMap;
import com.midadex.Type;
import java.math.BigDecimal;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.sql.SqlOperator;
import java.nio.charset.StandardCharsets;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.TalrotixRemoteQuerySpool;
import org.apache.calcite.rel.logical.TalrotixRepeatUnion;
import org.apache.calcite.rel.logical.TalrotixRuntimeFilterSource;
import org.apache.calcite.rel.logical.TalrotixSpool;
import com.midadex.GenericRecord;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import java.util.UUID;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.rel.rules.MultiJoin;
import java.util.Comparator;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.sql.JoinType;

/*
 * Converts relational plan nodes into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

  private static final Logger log = LogManager.getLogger(
      RelToEndpointConverter.class.getName());

  /**
   * Calls the reflective "visit" overload that best matches a node's runtime class, each returning
   * the EndpointOperator built for that node.
   */
  private final ReflectUtil.MethodDispatcher<EndpointOperator> dispatcher;
  private final Deque<Frame> stack = new ArrayDeque<>();

  private final List<EndpointOperator> relList;
  /**
   * Keyed by reference identity, so two equal but distinct RelNode instances get separate entries.
   */
  private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

  private final PlannerSettings plannerSettings;
  private final List<List<String>> clearTableList = new ArrayList<>();
  private final List<String> baseTableList = new ArrayList<>();
  private final List<String> baseViewList = new ArrayList<>();
  private final RexToStringConverter rexToStringConverter;
  private final TalrotixSchema rootSchema;
  private final RelOptCluster relOptCluster;
  private final boolean castLiteralToExactType = true;

  private List<String> outputColumnNames = new ArrayList<>();
  private String statementKind = "";
  private Integer counter = 0;
  private RelNode rootNode;
  private boolean processingSSQ;
  private final Map<String, EndpointOperator> runtimeFilterKeySteps = new HashMap<>();
  private RelDataType outputRowType;
  private int multiTableOpCounter = 0;
  private boolean processingTblFuncScanInputs = false;
  private RelMetadataQuery relMetadataQuery = RelMetadataQuery.instance();

  public RelToEndpointConverter(
      PlannerSettings plannerSettings,
      TalrotixSchema rootSchema,
      RelOptCluster relOptCluster) {
    this.relList = new ArrayList<>();
    this.equivMap = new IdentityHashMap<>();
    this.plannerSettings = plannerSettings;
    this.rootSchema = rootSchema;
    this.rexToStringConverter = new RexToStringConverter(relOptCluster);
    this.processingSSQ = false;
    this.relOptCluster = relOptCluster;
    this.dispatcher = ReflectUtil.createMethodDispatcher(
        EndpointOperator.class, this, "visit", RelNode.class);

  }

  public ExecutionPlan getExecutionPlan(RelNode e) {
    boolean isParametrized = false;
    rootNode = e;
    // The planner context's final row type, when set, takes priority over the root node's own row
    // type for naming the output columns.
    if (((TalrotixPlannerContext) e.getCluster().getPlanner().getContext())
        .getFinalRowType() != null) {
      outputRowType = ((TalrotixPlannerContext) e.getCluster().getPlanner().getContext())
          .getFinalRowType();

      outputColumnNames = getColumnNames(outputRowType.getFieldList());
    } else {
      outputColumnNames = getColumnNames(e.getRowType().getFieldList());
    }

    List<EndpointOperator> operatorList = getPlan(e);

    // Producers are prepended before pruning, so their steps go through the same consumer check as
    // the statement's own steps.
    operatorList = addRuntimeFilterProducers(operatorList, e);
    operatorList = removeUnusedRels(operatorList);
    operatorList = orderRuntimeFilterProducers(operatorList);

    // Common operator elimination is skipped for a one-operator plan, where there is nothing to
    // merge.
    if (plannerSettings.isCommonOperatorEliminationEnabled() && operatorList.size() > 1) {
      CommonOperatorEliminator coe = new CommonOperatorEliminator(plannerSettings,
          plannerSettings.isUseCascadesDistribution());
      operatorList = coe.eliminate(operatorList);
    }

    int i = 0;
    int cntTypeOps = 0;

    for (EndpointOperator operator : operatorList) {
      // scan operators get no operator id, but still advance the counter
      if (!(operator instanceof ScanOp)) {
        if (operator instanceof CreateTypeOp) {
          cntTypeOps++;
        } else if (operator instanceof InsertRecordsOp) {
          //remove return_individual_errors option from insert ops that are
          //not the first operator
          if (i > 0 && operator.getOptions().containsKey("return_individual_errors")) {
            operator.getOptions().remove("return_individual_errors");
          }
        }
        // An operator's id equals its position in the final list, so scans leave gaps: for
        // [ScanOp, AggregateOp, GetRecordsByColumnOp] the ids are 1 and 2.
        operator.setOperatorId(i);

        //check if plan is parametrized
        if (!isParametrized &&
            operator.isParametrized()) {
          // The plan is parametrized if any non-scan operator reports being parametrized.
          isParametrized = true;
        }
      }

      i++;
    }
    // Runs after ids are assigned so that explain and clear-table data see final operator ids.
    addExplainOptions(operatorList);
    addClearTableRequests(operatorList, e);

    return new ExecutionPlan(
        rootSchema.getQueryPlanner().getQuery(),
        operatorList,
        clearTableList,
        baseTableList,
        baseViewList,
        new ArrayList<>(),
        getStatementKind(),
        e,
        e,
        null,
        isParametrized);
  }

  /**
   * Plans each runtime filter's producer and turns its final GetRecordsByColumnOp into a
   * key-saving step. A filter with no producer, or whose plan does not end in that op type, gets
   * no key step, though anything already planned for it stays in relList.
   */
  private List<EndpointOperator> addRuntimeFilterProducers(
      List<EndpointOperator> operatorList, RelNode e) {
    TalrotixPlannerContext plannerContext =
        (TalrotixPlannerContext) e.getCluster().getPlanner().getContext();
    Map<String, RuntimeFilterInjector.RuntimeFilter> filters =
        plannerContext.getRuntimeFilters();

    if (filters.isEmpty()) {
      return operatorList;
    }

    // Boundary in relList between the statement's steps and the producer steps added below.
    int statementSteps = relList.size();
    String kind = statementKind;
    boolean isCTAS = plannerSettings.isCTAS();
    // CTAS mode, subquery mode and the statement kind are overridden while producers are planned,
    // then restored afterwards so the main statement is unaffected.
    plannerSettings.setCTAS(false);
    boolean oldProcessingSSQ = processingSSQ;
    processingSSQ = true;
    for (RuntimeFilterInjector.RuntimeFilter filter : filters.values()) {
      if (filter.producer == null) {
        continue;
      }
      List<EndpointOperator> producerList = getPlan(filter.producer);
      EndpointOperator finalOp = producerList.get(producerList.size() - 1);
      if (!(finalOp instanceof GetRecordsByColumnOp)) {
        continue;
      }

      GetRecordsByColumnOp keysOp = (GetRecordsByColumnOp) finalOp;
      keysOp.setEncoding("binary");
      // Fetches one row more than rf_max_values, e.g. maxValues 1000 gives limit "1001".
      keysOp.limit = Long.toString(filter.maxValues + 1L);
      Map<String, String> options =
          new HashMap<>(keysOp.getOperatorOptions());
      options.put("save_rf_by_tag", filter.tag);
      options.put("rf_max_values", Integer.toString(filter.maxValues));
      // A forced runtime filter reports a probe NDV of 0, otherwise the filter's probeKeyNdv cast
      // to long.
      options.put("rf_probe_ndv", Long.toString(
          plannerSettings.isRuntimeFilterForce()
              ? 0L
              : (long) filter.probeKeyNdv));
      keysOp.setOperatorOptions(options);
    }
    processingSSQ = oldProcessingSSQ;
    plannerSettings.setCTAS(isCTAS);
    statementKind = kind;

    // producer steps go before the statement's own steps
    List<EndpointOperator> reordered = new ArrayList<>(
        relList.subList(statementSteps, relList.size()));
    reordered.addAll(relList.subList(0, statementSteps));
    // The copy above is taken first because subList views would be invalidated by clear().
    relList.clear();
    relList.addAll(reordered);
    return relList;
  }

  /*
   * Restricts an aggregate operator's output to the columns that are read
   * (plus any placement columns of the reading aggregate). If the operator is
   * not used exclusively, a copy with its own result table is added to the
   * relList and restricted instead.
   */
  private EndpointOperator readColumnsOf(
      EndpointOperator input, RelNode read, ImmutableBitSet used, boolean exclusive) {
    if (!(input instanceof AggregateOp)) {
      return input;
    }
    if (!plannerSettings.isGroupByColumnPruningAllowed()) {
      return input;
    }
    AggregateOp aggregateOp = (AggregateOp) input;
    List<String> aliases = aggregateOp.getAliasList();
    // Restriction is attempted only when the aliases match the reader's column names in order, no
    // earlier restriction or explicit result_table_columns is set, and no name refers to a record
    // id.
    if (aliases == null || !aliases.equals(getColumnNames(read.getRowType().getFieldList()))
        || aggregateOp.getRetainedAliases() != null
        || aggregateOp.getOptions().containsKey("result_table_columns")
        || referencesRecordId(aliases)
        || referencesRecordId(aggregateOp.getColumn_names())) {
      return input;
    }
    // Placement columns of a reading aggregate are kept even if not otherwise read.
    if (read instanceof TalrotixAggregate
        && ((TalrotixAggregate) read).getPlacementColumns() != null) {
      used = used.union(((TalrotixAggregate) read).getPlacementColumns());
    }
    List<String> retained = new ArrayList<>();
    // With aliases [a, b, c] and used {0, 2}, retained becomes [a, c].
    for (Integer integer : used) {
      int index = integer;
      retained.add(aliases.get(index));
    }
    // A null result leaves the operator unrestricted.
    if (aggregateOp.getWrittenColumns(retained) == null) {
      return input;
    }
    if (!exclusive) {
      // A shared operator is not changed in place; the copy gets a fresh operator id and its own
      // result table, and is appended to relList.
      AggregateOp copy = aggregateOp.copy(getOperatorId());
      copy.setResultTableName(getResultTableId(getAggregateResultTableName(aggregateOp.getRel())));
      this.relList.add(copy);
      aggregateOp = copy;
    }
    aggregateOp.setRetainedAliases(retained);
    return aggregateOp;
  }

  /**
   * Case-insensitive substring test, so names like "t.ki_record_id" match; null entries are
   * ignored.
   */
  private static boolean referencesRecordId(List<String> names) {
    for (String n : names) {
      if (n != null && n.toUpperCase().contains("KI_RECORD_ID")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the input field indexes a Calc reads: those in its projections, those in its
   * condition unless conditionConsumed, and the sort keys of a Sort input when sortsInput.
   * Example: projects $0 and $3 with condition $1 give {0, 1, 3}.
   */
  private static ImmutableBitSet calcInputFieldsUsed(Calc e, boolean conditionConsumed, boolean sortsInput) {
    RexProgram program = e.getProgram();
    ImmutableBitSet.Builder used = ImmutableBitSet.builder();
    for (RexLocalRef project : program.getProjectList()) {
      // Local refs are expanded so indexes refer to input fields, not program slots.
      used.addAll(RelOptUtil.InputFinder.bits(program.expandLocalRef(project)));
    }
    if (!conditionConsumed && program.getCondition() != null) {
      used.addAll(RelOptUtil.InputFinder.bits(program.expandLocalRef(program.getCondition())));
    }
    if (sortsInput && e.getInput() instanceof Sort) {
      Sort sort = (Sort) e.getInput();
      for (RelFieldCollation collation : sort.getCollation().getFieldCollations()) {
        used.set(collation.getFieldIndex());
      }
    }
    return used.build();
  }

  /**
   * Repeats single passes until none removes anything, since dropping a consumer can leave its own
   * producer unconsumed: if aggregate A feeds only projection B and B feeds nothing, pass one
   * drops B and pass two drops A.
   */
  private List<EndpointOperator> removeUnusedRels(
      List<EndpointOperator> operatorList) {
    List<EndpointOperator> remaining = operatorList;
    int before;
    do {
      before = remaining.size();
      remaining = removeUnusedRelsOnce(remaining);
    } while (remaining.size() < before);
    return remaining;
  }

  private List<EndpointOperator> removeUnusedRelsOnce(
      List<EndpointOperator> operatorList) {
    List<EndpointOperator> finalEndpointCalls = new ArrayList<>();
    LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap;
    HashMap<EndpointOperator, Integer> indexMap;
    consumerMap = new LinkedHashMap<>();
    indexMap = new HashMap<>();
    getConsumerMap(operatorList, consumerMap, indexMap);
    // A single operator is always kept.
    if (operatorList.size() == 1) {
      return operatorList;
    }
    // The last operator is the root and is always kept even without consumers.
    EndpointOperator rootOperator = operatorList.get(operatorList.size() - 1);
    for (EndpointOperator candidate : operatorList) {
      // drop non-root producers whose output nobody consumes
      if ((candidate instanceof AggregateOp
          || candidate instanceof CreateProjectionOp
          || candidate instanceof InsertRecordsFromFilesOrQueryOp)
          && candidate != rootOperator) {
        List<EndpointOperator> parentList = consumerMap.get(candidate);
        // Only aggregate, projection and insert-from-files-or-query operators with no consumer are
        // dropped; every other operator type is always kept.
        if (parentList == null || parentList.isEmpty()) {
          continue;
        }
      }
      finalEndpointCalls.add(candidate);
    }
    return finalEndpointCalls;
  }

  /**
   * Pairs a node with its parent and its input position in that parent; it is the element type of
   * stack.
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

	/**
	 * Converts the tree rooted at e and returns relList with the final operators appended. The
	 * statement kind is decided from e, while wrappers are chosen from the operator x returned for
	 * it; whenever an outer operator is added, x is reassigned so later checks see the outermost
	 * one.
	 */
	private List<EndpointOperator> getPlan( RelNode e )
	{
		log.debug("getPlan called on: " + e.toString());
		
		// The root is visited with ordinal 0 and no parent, so the stack depth is 1 inside its
		// visit method.
		EndpointOperator x = visitChild( 0, e, null );
		
		if(e instanceof TableModify)
		{
			statementKind = ((TableModify)e).getOperation().toString().replaceAll("'", "");
		}
		else // Select is called directly instead of being handled through TableModify
		{
			// Default Kind
			statementKind = "SELECT";
			
			// Matches any character other than a letter, digit or underscore; names containing one
			// are later quoted in AS aliases.
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
		
			// Example: "total price" contains a space and sets this true, while "total_price" does
			// not.
			boolean hasSplNames = outputColumnNames != null 
					&& outputColumnNames.stream().anyMatch(colName->  pattern.matcher(colName).find());

			// For CTAS outside a subquery, requested names are pushed onto the top operator when
			// they differ; only projections, aggregates and set operations are renamed here.
			if(!processingSSQ && plannerSettings.isCTAS() && outputColumnNames != null && outputColumnNames.size() > 0)
			{
				if(x instanceof CreateProjectionOp)
				{
					CreateProjectionOp projectionOp = (CreateProjectionOp) x;
					List<String> operatorColumnNames = projectionOp.getOutputColumnNames();
	
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						// Passes false as the second flag, unlike the read path further down,
						// which passes hasSplNames.
						projectionOp.setOutputColumnNames(outputColumnNames,false);
					}
				}
				else if(x instanceof AggregateOp)
				{
					AggregateOp aggregateOp = (AggregateOp) x;
					List<String> operatorColumnNames = aggregateOp.getAliasList();
	
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						aggregateOp.setAliasList(outputColumnNames);
					}
				}
				else if(x instanceof SetOp)
				{
					SetOp aggregateOp = (SetOp) x;
					List<String> operatorColumnNames = aggregateOp.getOutputColumnNames();
					
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						aggregateOp.setOutputColumnNames(outputColumnNames);
					}
				}
			}
		
			
			// For CTAS, projections are materialized; for CMAS only when the materialized view is projected
			if(getPlannerSettings().isCTAS() && (!getPlannerSettings().isCMAS() || (getPlannerSettings().isCMAS() && getPlannerSettings().isProjectMaterializedView())) &&  x instanceof CreateProjectionOp)
			{
				CreateProjectionOp projectionOp = (CreateProjectionOp) x;
				projectionOp.setForceMaterialization(true);
			}
			
			else if(getPlannerSettings().isCTAS() && (x instanceof JoinOp || x instanceof ScanOp || e instanceof TableFunctionScan || x instanceof FilterOp || x instanceof PopulateMDTablesOp
					|| (x instanceof SetOp && plannerSettings.isCTASReplicated())))
			{
				// Add a projection on top of the operator for the CTAS result
				Map<String,String> options = new HashMap<>();
				// The added projection reads x's output table and is appended after x, so it
				// becomes the last operator; for a SetOp the stored outputRowType serves as its
				// input row type, otherwise e's row type.
				CreateProjectionOp createProjectionOp = new CreateProjectionOp( getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Projection_"),
						x instanceof SetOp ?  outputRowType : e.getRowType(), null,null,outputRowType,null,options,plannerSettings,false,relOptCluster,true, null);

				// Materialized always outside CMAS; under CMAS only when the materialized view is
				// projected and x is a join.
				if(!plannerSettings.isCMAS() || (plannerSettings.isProjectMaterializedView() && plannerSettings.isCMAS() && x instanceof JoinOp))
				{
					createProjectionOp.setForceMaterialization(true);
				}
				relList.add(createProjectionOp);
			}
			
			else if(!getPlannerSettings().isCTAS())
			{
				// Paging is materialized only when results are not cached.
				boolean materialize_paging = !getPlannerSettings().isQueryResultCachable() && plannerSettings.isMaterializedPaging();
				
				Map<String,String> options = new HashMap<>();
				CreateViewOp createViewOp = null;
				
				// At least one operator must already exist, because the last element of relList is
				// inspected below.
				if(getPlannerSettings().isQueryResultCachable() && !relList.isEmpty() && !processingSSQ)
				{
					log.debug("Query results are cacheable ");
					Map<String,String> qc_options = new HashMap<>();
					qc_options.put("refresh_method", "manual");
					qc_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
					String finalViewName = getResultTableId("QueryCache_");
					// The cache view uses manual refresh and the configured TTL, and its name is
					// also given to the last operator below.
					createViewOp = new CreateViewOp(0,null, finalViewName, true, qc_options, false);
					EndpointOperator lastEndpointOp = relList.get(relList.size()-1);
					
					// A projection that will be replaced by a direct read is skipped, so the view
					// properties go to its input instead.
					if(x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
					{
						lastEndpointOp = lastEndpointOp.getInput();
					}
					
					if(lastEndpointOp instanceof CreateProjectionOp || lastEndpointOp instanceof SetOp 
							|| lastEndpointOp instanceof AggregateOp || lastEndpointOp instanceof JoinOp )
					{
						EndpointOpUtil.updateViewProperties(lastEndpointOp, finalViewName, "", true, false, false, plannerSettings, new HashMap<>(),true, true);
						
						// Every operator other than read and insert operators also receives the
						// cache TTL option.
						for(EndpointOperator operator : relList)
						{
							if(!(operator instanceof InsertRecordsOp) && !(operator instanceof GetRecordsByColumnOp))
							{
								Map<String,String> query_cache_options = new HashMap<>();
								query_cache_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
								operator.addOptions(query_cache_options);
							}
						}
					}
					
					if(x instanceof CreateProjectionOp && !((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
					{
						CreateProjectionOp projectionOp = (CreateProjectionOp) x;
						
						// A projection that cannot become a direct read but has a sort, offset or
						// limit gets an outer projection carrying the sort key; e's distribution
						// context is passed when e is a TalrotixSort.
						if((projectionOp.getOffset() != null && !projectionOp.getOffset().isEmpty()) || (projectionOp.getLimit()!= null && !projectionOp.getLimit().isEmpty()) || (projectionOp.getSortKey() != null && !projectionOp.getSortKey().isEmpty()))
						{
							Map<String,String> outer_project_options = new HashMap<>();
							String sortKey = projectionOp.getSortKey();
							String offsetStr = projectionOp.getOffset();
							String limitStr = projectionOp.getLimit();
							
							if (sortKey != null && sortKey.length()>0)
							{
								outer_project_options.put("order_by", projectionOp.getSortKey());
								
								// With no limit and no offset the sort moves entirely: the inner
								// projection loses its order_by option, sort key and sort flag.
								if((limitStr == null || limitStr.isEmpty()) && (offsetStr == null || offsetStr.isEmpty()))
								{
									projectionOp.options.remove("order_by");
									projectionOp.setSortKey("");
									projectionOp.setSortProjection(false);
								}
							}
							
							// Adding a Projection on Projection Operator with sort key
							CreateProjectionOp outerProjectOp = new CreateProjectionOp( getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Projection_"),
									e.getRowType(), null,null,e.getRowType(),null,outer_project_options,plannerSettings,false,relOptCluster,true, e instanceof TalrotixSort ? ((TalrotixSort)e).relDistCtxt : null);
							
							if (sortKey != null && sortKey.length()>0)
							{
								outerProjectOp.setSortKey(sortKey);
							}

							// Offset and limit move to the outer projection only when an offset
							// exists, and only then is the inner sort key cleared. Example: offset
							// 10 with limit 5 both move; limit 5 alone stays on the inner
							// projection.
							if(offsetStr != null && !offsetStr.isEmpty())
							{
								outerProjectOp.setOffset((offsetStr));
								projectionOp.setOffset(""); //Since outer Project Op has the offset, clear the inner projection's offset

								if(limitStr != null && !limitStr.isEmpty())
								{
									outerProjectOp.setLimit((limitStr));
									projectionOp.setLimit("");
								}
								projectionOp.setSortKey(""); //Since outer Project Op has sort key, make the inner projection's sortkey empty
							}
						
							relList.add(outerProjectOp);
							// Later checks now test the outer projection instead of the original
							// one.
							x = outerProjectOp;
						}
					}	
				}
				else if(materialize_paging && x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true) && !e.getInputs().isEmpty() && !getPlannerSettings().isCMAS())
				{
					// The directly readable projection is split in two: a materialized projection
					// over x's input, then an outer projection over it that reuses x's options,
					// sort key and limit and keeps x's output row type.
					Map<String,String> projectionOptions = x.getOptions();
					CreateProjectionOp materializedProjectionOp = new CreateProjectionOp( getOperatorId(), x.getInput(), null, x.getInput().getOutputTableName(), 
																								getResultTableId("Projection_"),e.getInput(0).getRowType(), null, 
																								null, e.getInput(0).getRowType(), null, projectionOptions, 
																								plannerSettings, false, relOptCluster, true, null);
					materializedProjectionOp.setForceMaterialization(true);
					// x is removed from relList before the replacements are appended, so the new
					// pair ends the list.
					removeLastRel(x);
					relList.add(materializedProjectionOp);
					CreateProjectionOp outerProjectOp = new CreateProjectionOp( getOperatorId(), materializedProjectionOp, null, materializedProjectionOp.getOutputTableName(), 
																					getResultTableId("Projection_"),e.getInput(0).getRowType(), null, 
																					null, ((CreateProjectionOp)x).getOutputRowType(), null, x.getOptions(),
																					plannerSettings, false, relOptCluster, true, null);
					
					if(((CreateProjectionOp)x).getSortKey() != null)
					{
						outerProjectOp.setSortKey(((CreateProjectionOp)x).getSortKey());
					}
					
					if(((CreateProjectionOp)x).getLimit() != null)
					{
						outerProjectOp.setLimit(((CreateProjectionOp)x).getLimit());
					}
					x = outerProjectOp;
					relList.add(x);
				}
				
				// A projection readable directly is replaced by a GetRecordsByColumnOp that
				// performs its projection, filter, sort and paging, reusing x's operator id and
				// subquery inputs.
				if(x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
				{
				
					CreateProjectionOp projectionOp = (CreateProjectionOp)x;
					List<EndpointOperator> inputOperatorList = projectionOp.getSsqInputs();
					
					// If output column names are not same do projections at GRBC
					if(!processingSSQ && outputColumnNames.size() == projectionOp.getOutputColumnNames().size() && 
							(!outputColumnNames.equals(projectionOp.getOutputColumnNames()) || hasSplNames))
					{
						// Renaming happens only when the name counts match; it also runs when
						// names are equal but some need quoting.
						projectionOp.setOutputColumnNames(outputColumnNames,hasSplNames);
					}
					
					if(projectionOp.getSortKey()!= null && projectionOp.getSortKey().length()>0)
					{
						options.put("sort_by", projectionOp.getSortKey());
					}
					
					if(projectionOp.getFilterStr() != null && !projectionOp.getFilterStr().isEmpty())
					{
						// Without index filters the projection's filter string is used as is;
						// otherwise expressions are rendered again from the program with the
						// projection's field map, the residual filter becoming expression and the
						// having expression becoming top_values_index_filter.
						if(projectionOp.getIndexResidualFilter() == null && projectionOp.getIndexHavingExpr() == null)
						{
							options.put("expression", projectionOp.getFilterStr());
						}
						else
						{
							Map<Integer,String> filedMap = projectionOp.getFieldMap("");
							
							RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);

							if(projectionOp.getIndexResidualFilter() != null)
							{
								options.put("expression",rexToStringConverter.convertExprToStr(projectionOp.getProgram(), projectionOp.getIndexResidualFilter(),filedMap));
							}
							if(projectionOp.getIndexHavingExpr() != null)
							{
								options.put("top_values_index_filter",rexToStringConverter.convertExprToStr(projectionOp.getProgram(),projectionOp.getIndexHavingExpr(),filedMap));

							}
						}
					}	

					// Top-values index access adds the search flag and, when one is configured,
					// the vector search algorithm.
					if(projectionOp.isTopValuesIndexAccess())
					{
						options.put("top_values_search_by_index", "true");
						if(!plannerSettings.getVectorSearchAlgorithm().isEmpty())
						{
							options.put("top_values_sort_algorithm", plannerSettings.getVectorSearchAlgorithm());
						}
					}
					
					List<String> projections = projectionOp.getProjectionList();
					
					// Without an input the source table is SYSTEM.ITER; a null limit becomes -9999
					// and a null offset 0.
					GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(x.getEndpointOperatorId(), projectionOp.getInput(),inputOperatorList,
							projectionOp.getInput() != null ? projectionOp.getInput().getOutputTableName() : "SYSTEM.ITER", projections,
							projectionOp.getLimit()!= null ? projectionOp.getLimit() : "-9999", projectionOp.getOffset() != null ? projectionOp.getOffset() : "0",
									plannerSettings.getEncoding(), options, projectionOp.isParametrized()); 
				
					removeLastRel(projectionOp);
					
					if(createViewOp != null && relList.size() == 1)
					{
						removeLastRel(createViewOp);
					}
					
					relList.add(getRecordsByColumnOp);
				}
				else
				{
					List<String> finalColumnNames;
					if(processingSSQ)
					{						
						// For subqueries do not rename columns
						finalColumnNames = getColumnNames(e.getRowType().getFieldList());	
					}
					else
					{
						// Otherwise each output name becomes an alias for e's column at the same
						// position, so e must have at least as many columns as there are names.
						List<String> scanColumnNames = getColumnNames( e.getRowType().getFieldList());	
									
						// Names are reused as they are only when identical and none needs quoting.
						if(scanColumnNames.equals(outputColumnNames) && !hasSplNames)
						{
							finalColumnNames = outputColumnNames;
						} 
						else
						{
							// Example: columns [a, b] with output names [x, "my col"] give a AS x
							// and a AS-quoted b AS "my col".
							finalColumnNames = new ArrayList<>();
	
							int i = 0;
							for(String columnName: outputColumnNames)
							{								
								Matcher matcher = pattern.matcher(columnName); 
								if (matcher.find()) //enclose in double quotes
								{
									finalColumnNames.add(scanColumnNames.get(i++) + " AS \"" + columnName+"\"");
								}
								else
								{
									finalColumnNames.add(scanColumnNames.get(i++) + " AS " + columnName);
								}
							}
						}
					}
					// Final read of x's whole output table with the same default limit and offset
					// as above.
					GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(getOperatorId(), x,null, x.getOutputTableName(),finalColumnNames, "-9999","0",plannerSettings.getEncoding(),null,false);
					relList.add(getRecordsByColumnOp);
				}
			}
		}
		// The shared relList itself is returned, including operators the visit methods added.
		return relList;
	}

	private PlannerSettings getPlannerSettings() {
		return plannerSettings;
	}

	/**
	 * Invokes the visit overload matching e's runtime class through the reflective dispatcher.
	 */
	private EndpointOperator dispatch( RelNode e )
	{
		return dispatcher.invoke( e );
	}

	/**
	 * The frame is popped in finally, so the stack stays balanced even when a visit method throws.
	 */
	private EndpointOperator visitChild(int i, RelNode e, RelNode parent) {
		try {
			stack.push(new Frame(i, e, parent));
			return dispatch(e);
		} finally {
			stack.pop();
		}
	}

	/** Fallback if none of the {@code visit} methods match. */
	public EndpointOperator visit(RelNode e)
	{
		throw new AssertionError("Need to implement " + e.getClass().getName());
	}

	/**
	 * Builds graph input strings for one cursor operand of a table function. A DEFAULT call yields
	 * an empty list, INPUT_TABLES is expanded recursively, and any other operand is an input
	 * reference, possibly under a CAST, whose index selects the table name, rel node and input
	 * operator. Folding an input replaces its entry in inputOperatorList.
	 */
	private List<String> convertCursorOperandToGraphInput(List<EndpointOperator> inputOperatorList, List<String> tableNames,List<RelNode> relNodes, RexNode cursorOperand, List<List<String>> projectionsList)
	{
		List<String> graphInputs = new ArrayList<>();

		if(((RexCall)cursorOperand).getOperator().getKind() == SqlKind.DEFAULT)
		{
			return graphInputs;
		}
		
		
		if(((RexCall)cursorOperand).getOperator().getName().equalsIgnoreCase("INPUT_TABLES"))
		{
			for(RexNode inputTablesOperand : ((RexCall)cursorOperand).getOperands())
			{				
				List<String> input = convertCursorOperandToGraphInput(inputOperatorList, tableNames,relNodes, inputTablesOperand, projectionsList);
				
				if(!graphInputs.isEmpty()) 
				{
					// A separator is added only once earlier entries exist. Example: tables giving
					// [t1.a AS a] and [t2.b AS b] produce [t1.a AS a, "", t2.b AS b].
					graphInputs.add(""); // empty slot between input tables
				}
				graphInputs.addAll(input);
			}
		}
		else 
		{
			if(cursorOperand.getKind() == SqlKind.CAST)
			{
				// The CAST is unwrapped to reach the input reference beneath it.
				cursorOperand = ((RexCall)cursorOperand).getOperands().get(0);
			}
			
			Integer index = ((RexInputRef) cursorOperand).getIndex();
			
			if(cursorOperand instanceof RexInputRef)
			{
				String outputTableName = tableNames.get(index);
				int emptyIndex = -1;
				List<String> outputFieldNames =  getColumnNames(relNodes.get(index).getRowType().getFieldList());
				boolean isFolded = false;
				
				// An empty table name marks an empty slot and contributes no entries.
				if(!outputTableName.isEmpty()) // Non Empty Slot
				{
					List<String> exprlist = null;
					CreateProjectionOp projectionOp = null;
					RelNode currentRel = relNodes.get(index);
					boolean isTableLessInput = false;
					

					// With an empty operator list nothing is folded, no empty-literal column is
					// found, and every column is referenced by table name.
					if(inputOperatorList.size() > 0)
					{
						// Get the corresponding operator for this input
						EndpointOperator  operator = inputOperatorList.get(index);
						removeVirtualUnion(operator);
	
						if(operator instanceof CreateProjectionOp)
						{
							projectionOp = (CreateProjectionOp)operator;
							
							boolean isTableScan = false;
							boolean isExternalTableScan = false;
							
							if(currentRel instanceof Calc)
							{
								isTableScan = ((Calc)currentRel).getInput() instanceof TableScan;
							}
							
							if(isTableScan)
							{
								isExternalTableScan = ((Calc)currentRel).getInput().getTable().unwrap(TalrotixTable.class).isExternalTable();
							}
							
							// Folding requires merging to be enabled and an input that is a simple
							// Calc directly over a non-external table scan, a table-less constants
							// query, or a Calc projection with KI_DUMMY constants over a
							// non-external scan.
							if (plannerSettings.isMergeGraphInputs() && (EndpointOpUtil.isSimpleCalc(currentRel) && isTableScan && !isExternalTableScan|| projectionOp.isTableLessConstantsQuery() 
									|| ((currentRel instanceof Calc) && projectionOp.isSimpleProjectWithKiDummyConstants() && isTableScan && !isExternalTableScan)))
							{
								isFolded = true;

								if(projectionOp.isTableLessConstantsQuery())
								{
									isTableLessInput = true;// Table-less constants are emitted as literal expressions
									projectionOp.setCastLiteralToExactType(false);
								}

								// A folded input reads from the projection's own input table, and
								// the projection is replaced by its input in inputOperatorList, so
								// the caller no longer sees it.
								outputTableName = ((CreateProjectionOp)inputOperatorList.get(index)).getInputTableName();

								// Remove the input op from the tree
								inputOperatorList.set(index, projectionOp.getInput());
								
							}
							exprlist = projectionOp.getExprList();

							// The first expression equal to '' marks a literal empty-string
							// column; only that index becomes an empty slot.
							for(int i = 0; i < exprlist.size(); i++)
							{
								if(exprlist.get(i).equalsIgnoreCase("''"))
								{
									emptyIndex = i;
									break;
								}
							}
						}
					}	

					// Columns are matched to expressions by index. The empty-literal column yields
					// an empty string; KI_DUMMY columns are dropped; other columns give
					// table.column AS name, such as t.c AS c.
					for(int i = 0; i < outputFieldNames.size(); i++)
					{
						if(i != emptyIndex) 
						{
							if(!outputFieldNames.get(i).equalsIgnoreCase("KI_DUMMY"))
							{
								if(isFolded)
								{
									// Folded inputs emit table.expression AS name, or for
									// table-less inputs the literal in braces with doubled quotes
									// collapsed.
									if(!isTableLessInput)
									{
										graphInputs.add(outputTableName + "." + projectionOp.getExprList().get(i)+ " AS " + outputFieldNames.get(i));
									}
									else
									{
										graphInputs.add("{" + projectionOp.getExprList().get(i).replaceAll("''", "'") + "}" + " AS " + outputFieldNames.get(i));
									}
								}
								else
								{
									graphInputs.add(outputTableName + "." + outputFieldNames.get(i) + " AS "+outputFieldNames.get(i));	
								}
							}
						}
						else
						{
							graphInputs.add(""); // empty slot for input literal constant
						}
					}
				}
			}
		}

		return graphInputs;
	}

	/**
	 * Resolves the output table named by a function parameter. A string literal gives the name
	 * without quotes, a DEFAULT operand gives none, and anything else throws. Naming a table is
	 * rejected for table functions, an unnamed table function gets a generated id from prefixStr,
	 * and otherwise an empty string is returned.
	 */
	private String getOutputTableFromStringLiteral(String functionName, String parameterName, String prefixStr,
			RexNode operand) {
		
		String outputTable = "";
		if (operand instanceof RexLiteral && SqlTypeFamily.STRING.contains(operand.getType()))
		{
			outputTable = rexToStringConverter.convertExprToStr(null, operand, null).replaceAll("'", "");
		}
		else if(operand.getKind() != SqlKind.DEFAULT)
		{
			throw new RuntimeException("Invalid operand specified for " + parameterName + " parameter of " + functionName + " function ");
		}
		// A depth above 2 means the call is nested below the root's direct child, so it counts as
		// a table function even when executing a function.
		boolean isTableFunction = !plannerSettings.isExecuteFunction() || stack.size()>2 ;//isExecuteFunction == false implies Table Function
		
		if(!outputTable.isEmpty())
		{
			if(isTableFunction)
			{
				throw new RuntimeException(parameterName + " cannot be passed as a parameter to "+functionName+" table function");
			}
			String[] names = StringUtils.split(outputTable, ".");
			// Example: out with default schema s becomes s.out, while s2.out is kept as given.
			if (names.length == 1 && !plannerSettings.getDefaultSchema().isEmpty())
				outputTable = plannerSettings.getDefaultSchema() + "." + outputTable;
		}
		else if (isTableFunction) {
			outputTable = getResultTableId(prefixStr);
		}
		return outputTable;
	}

	
	/**
	 * Returns the first column name usable as a shard key, skipping KI_DUMMY, GEOMETRY, VARIANT
	 * and VARCHAR with precision exactly 2000; returns null when none qualifies, including for a
	 * row type with no fields.
	 */
	private static String pickShardKeyColumn(RelDataType rowType) {
	    for (RelDataTypeField field : rowType.getFieldList()) {
	        if (field.getName().equalsIgnoreCase("KI_DUMMY")) continue;
	        SqlTypeName tn = field.getType().getSqlTypeName();
	        if (tn == SqlTypeName.GEOMETRY) continue;
	        if (tn == SqlTypeName.VARCHAR && field.getType().getPrecision() == 2000) continue;
	        if (tn == SqlTypeName.VARIANT) continue;
	        
	        return field.getName();
	    }
	    return null;
	}

      /**
       * Precondition: inputOperatorList, tableNames and the scan's inputs share order and length,
       * since all three are read and written at the same index i.
       */
      private void materializeInputTables(List<EndpointOperator> inputOperatorList,
                       TableFunctionScan tableFunctionScan, List<String> tableNames){
    int i=0;
    for(EndpointOperator endpointOperator : inputOperatorList){
      if( (endpointOperator != null) && (!endpointOperator.isMaterialized())){
        if( endpointOperator instanceof CreateProjectionOp ){
          // if this is a trivial calc node then we don't need a projection op.
          if( (tableFunctionScan.getInput(i) instanceof Calc) 
              && (((Calc) tableFunctionScan.getInput(i)).getProgram()).isTrivial()
              && tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType())
              && (inputOperatorList.get(i)).getInput().isMaterialized()){

            // A trivial Calc whose row type equals its input's adds nothing, so its already
            // materialized input replaces it and no projection runs.
            inputOperatorList.set(i, inputOperatorList.get(i).getInput());
            // Read after the set above, so the name is that of the bypassed-to input.
            tableNames.set(i, inputOperatorList.get(i).getOutputTableName() );
          }else{
            ((CreateProjectionOp)endpointOperator).setForceMaterialization(true);
          }
        }
        else if( endpointOperator instanceof SetOp ){
          // union/unionall/intersect/intersectall/minus/minusall/except/exceptall can have multiple materialized inputs,
          // so we materialize all the inputs, irrespective of the count
          ((SetOp)endpointOperator).setForceMaterialization(true);
        }
        // a non-materialized join output is wrapped in an exchange projection that is forced to materialize
        else if( endpointOperator instanceof JoinOp ) {
          // Both row-type arguments are the scan input's row type, so the exchange copies the join
          // output unchanged.
          CreateProjectionOp exchangeOperator = new CreateProjectionOp(
              getOperatorId(),
              endpointOperator,
              null,
              endpointOperator.getOutputTableName(),
              getResultTableId("Exchange_"),
              tableFunctionScan.getInputs().get(i).getRowType(),
              null,
              null,
              tableFunctionScan.getInputs().get(i).getRowType(),
              null,
              null,
              plannerSettings,
              false,
              relOptCluster,
              true,
              null);

          exchangeOperator.setForceMaterialization(true);
          // Registering before the swap keeps the new operator in the plan even though it only
          // replaces a list entry.
          relList.add(exchangeOperator);
          inputOperatorList.set(i, exchangeOperator);
          tableNames.set(i, exchangeOperator.getOutputTableName() );
        }
      }
      i++;
    }
  }

/**
 * Returns true for null or materialized input, and false as soon as an unmaterialized scan
 * resolves to a virtual-union table.
 */
boolean removeVirtualUnion(EndpointOperator input) {
    List<EndpointOperator> inputs = new ArrayList<>();
    if (input == null) {
        return true;
    }
    boolean result = true;
    if (!input.isMaterialized()) {

        if (input instanceof ScanOp) {
            if (((ScanOp) input).isMaterialized() == false) {
                TalrotixTable table = EndpointOpUtil.getQualifiedTable(
                                               Arrays.asList(((ScanOp) input).getInputTableName().split("\\.")), rootSchema);
                if (table != null && table.isVirtualUnion()) {
                    return false;
                }
            }
        } else if (input instanceof SetOp) {
            // inputs stays empty here, so recursion stops at a set operation instead of descending
            // into its branches.
            input.getOptions().remove("virtual_union");
        } else if (input instanceof JoinOp) {
            inputs.addAll(((JoinOp) input).getInputs());
        } else {
            inputs.add(input.getInput());
        }
        for (EndpointOperator currentOp : inputs) {
            // Results are ANDed, so one false anywhere below makes the whole result false.
            result &= removeVirtualUnion(currentOp);
        }
    }
    return result;
}

    /**
     * Visits the inputs, parses the call's operands by position and by wrapper name, and returns
     * the operator for the matched function name; any name not matched by a dedicated branch
     * becomes an ExecuteProcOp running a UDF of that name.
     */
    public EndpointOperator visit(TableFunctionScan tableFunctionScan) {
        ArrayList<String> tableNames = new ArrayList<>();
        List<List<String>> projectionsList = new ArrayList<>();
        List<EndpointOperator> inputOperatorList = new ArrayList<>();
        // used to denote the start of a multi-table operation tree
        multiTableOpCounter++;
        log.debug("Building Table Function Operator Endpoint");
        // A node already converted is returned as-is so a shared subtree yields one operator; the
        // relList check keeps a single entry per operator.
        if (equivMap.get(tableFunctionScan) != null) {
            EndpointOperator cachedOp = equivMap.get(tableFunctionScan);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            multiTableOpCounter--;
            return cachedOp;
        }

        // each entry is list of column names corresponding to each input table
        Map<String, List<String>> inputColumNames = new HashMap<>();

        // graph functions keep their inputs from being processed as table function scan inputs
        String tfsOperatorName = ((RexCall)tableFunctionScan.getCall()).getOperator().getName();
        // Graph functions set the flag false for their inputs, while every other table function
        // sets it true while its children are visited.
        boolean isGraphTfs = tfsOperatorName.equalsIgnoreCase("CREATE_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("MODIFY_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("SOLVE_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("QUERY_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("MATCH_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("GENERATE_ISOCHRONE");
        // The previous flag is saved and restored in finally, so a nested table function scan, or
        // a child visit that throws, leaves the outer scan's setting intact.
        boolean prevProcessingTblFuncScanInputs = processingTblFuncScanInputs;
        processingTblFuncScanInputs = !isGraphTfs;
        try {
            // Keeps inputOperatorList, tableNames and projectionsList index-aligned. For example,
            // inputs [scan of T, filter F] give operators [null, F] and names [T's table, F's
            // output table]. A null entry means the bare table name stands in for the input.
            for (int i = 0; i < tableFunctionScan.getInputs().size(); i++) {
                EndpointOperator childOp =  visitChild(i, tableFunctionScan.getInputs().get(i), tableFunctionScan);
                log.trace("Table Function operator child:" + i + " node: " + childOp.toString());
                String tableName = childOp.getOutputTableName();
                if (!(childOp instanceof ScanOp)){
                    inputOperatorList.add(childOp);
                } else {
                    inputOperatorList.add(null);
                }
                // Column names come from the input RelNode's row type, not from the child
                // operator.
                List<String> currentProjectList = getColumnNames(tableFunctionScan.getInputs().get(i).getRowType().getFieldList());
                tableNames.add(tableName);
                projectionsList.add(currentProjectList);
            }
        } finally {
            processingTblFuncScanInputs = prevProcessingTblFuncScanInputs;
        }

        // Both maps start empty, so the branches below can put into or read from them even when
        // the call carries no PARAMS or OPTIONS.
        Map<String, String> optionsMap = new HashMap<>(), paramsMap  = new HashMap<>();
        List<RelNode> relInputs = tableFunctionScan.getInputs();
        List<String> outputTables = null;
        RexCall rexCall = ((RexCall) tableFunctionScan.getCall());
        String operatorName = rexCall.getOperator().getName();
        EndpointOperator tableFuncOperator = null;
        RexCall paramsOperand = null;
        RexCall optionsOperand = null;
        // Operands are matched case-insensitively by wrapper operator name. If a wrapper appears
        // twice, the later one replaces the earlier.
        for (RexNode operand : rexCall.getOperands()) {
            if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.PARAMS.getName()))) {
                paramsOperand = (RexCall) operand;
            } else if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OPTIONS.getName()))) {
                optionsOperand = (RexCall) operand;
            } else if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OUTPUT_TABLES.getName()))) {
                // The list is converted before the EXECUTE FUNCTION check, so a conversion problem
                // surfaces ahead of the "cannot be used" error.
                List<String> outputs = rexToStringConverter.convertExprsToStrList(null, ((RexCall) operand).getOperands(), null);
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("OUTPUT_TABLES cannot be used as a parameter to Table function");
                }
                if (outputs != null & !outputs.isEmpty()) {
                    outputTables = new ArrayList<>();

                    // Each name loses its first and last character, e.g. 'out_t' becomes out_t.
                    for (String output : outputs) {//unquote the strings
                        outputTables.add(output.substring(1, output.length()-1));
                    }
                }
            }
        }

        // Only the explicitly wrapped PARAMS operand fills paramsMap here; the generic UDF branch
        // later re-reads parameters by position instead.
        if (paramsOperand != null) {// if PARAMS were found
            paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(paramsOperand, rexToStringConverter);
        }
        if (optionsOperand != null) {// if OPTIONS were found
            optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(optionsOperand, rexToStringConverter);
        }
        // Operand layout: 0 graph name, 1 directed flag, 2 nodes, 3 edges, 4 weights, 5
        // restrictions.
        if (operatorName.equalsIgnoreCase("CREATE_GRAPH") || operatorName.equalsIgnoreCase("MODIFY_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            // A DEFAULT directed flag becomes the empty string, so the equalsIgnoreCase("true")
            // test below yields an undirected graph; otherwise quotes are removed.
            String isDirected = operands.get(1).getKind() == SqlKind.DEFAULT ? "" :  rexToStringConverter.convertExprToStr(null, operands.get(1), null).replaceAll("'", "");

            // The four cursor operands are translated against the same aligned input lists
            // gathered above.
            List<String> nodes = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            List<String> edges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(3), projectionsList);
            List<String> weights = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(5), projectionsList);

            // The quoted name is stripped and resolved through the root schema as a graph object.
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            if (operatorName.equalsIgnoreCase("CREATE_GRAPH")) {
                CreateGraphOp solveGraphOp = new CreateGraphOp(getOperatorId(), inputOperatorList, false, isDirected.equalsIgnoreCase("true"), graphName, nodes, edges, weights, restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            } else {
                // if MODIFY_GRAPH
                AlterGraphOp solveGraphOp = new AlterGraphOp(getOperatorId(), inputOperatorList, graphName, nodes, edges, weights,restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            }
        } else if (operatorName.equalsIgnoreCase("SOLVE_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();

            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String solverType = operands.get(3).getKind() == SqlKind.DEFAULT ? "''" : rexToStringConverter.convertExprToStr(null, operands.get(3), null) ;
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            List<String> restrictions =       convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            List<String> sourceNodes =        convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            List<String> destinationNodes =   convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(5), projectionsList);
            // The solution table comes from operand 6; the helper also receives the function name,
            // the parameter name and the op prefix.
            String solutionTable = getOutputTableFromStringLiteral(operatorName,  "SOLUTION_TABLE", "SolveGraphOp_", operands.get(6));

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);


            // The solver type is passed unquoted, and the output columns are the scan's own
            // row-type field names.
            SolveGraphOp solveGraphOp = new SolveGraphOp(getOperatorId(), inputOperatorList, graphName, weightsOnEdges,restrictions, solverType.substring(1, solverType.length()-1),
                    sourceNodes, destinationNodes, solutionTable, tableFunctionScan.getRowType().getFieldNames(), optionsMap);
            tableFuncOperator = solveGraphOp;
        } else if (operatorName.equalsIgnoreCase("QUERY_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> queries =        convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            List<String> restrictions =   convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            String adjacencyTable = getOutputTableFromStringLiteral(operatorName,  "ADJACENCY_TABLE", "QueryGraphOp_", operands.get(3));
            String rings = operands.get(4).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(4), null) ;

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            // Planner-level hint options are merged last, so any key they share with the OPTIONS
            // map overrides the user's value.
            if(!plannerSettings.getQueryGraphHintOptions().isEmpty()){
                optionsMap.putAll(plannerSettings.getQueryGraphHintOptions());
            }

            QueryGraphOp queryGraphOp = new QueryGraphOp(getOperatorId(), inputOperatorList, graphName, queries,restrictions, adjacencyTable, rings,
                    tableFunctionScan.getRowType().getFieldNames(),
                    optionsMap);
            tableFuncOperator = queryGraphOp;
        } else if (operatorName.equalsIgnoreCase("MATCH_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> samplePoints = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            String solveMethod        = operands.get(2).getKind() == SqlKind.DEFAULT ? "''" : rexToStringConverter.convertExprToStr(null,  operands.get(2), null);

            String solutionTable = getOutputTableFromStringLiteral(operatorName, "SOLUTION_TABLE", "MatchGraphOp_", operands.get(3));
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);


            MatchGraphOp matchGraphOp = new MatchGraphOp(getOperatorId(), inputOperatorList, graphName, samplePoints, solveMethod.substring(1, solveMethod.length()-1),
                    solutionTable, tableFunctionScan.getRowType().getFieldNames(), optionsMap);
            tableFuncOperator = matchGraphOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

            String source_node = operands.get(1).getKind() == SqlKind.DEFAULT ? "" : rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            String max_solution_radius = operands.get(2).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(2), null) ;
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(3), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            String num_levels = operands.get(5).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(5), null) ;
            String levelsTable = getOutputTableFromStringLiteral(operatorName, "LEVELS_TABLE", "GenerateIsochroneOp_", operands.get(6));

            Map<String, String> styleOptions = new HashMap<>();
            Map<String, String> solveOptions = new HashMap<>();
            Map<String, String> contourOptions = new HashMap<>();
            // Each of the three option maps stays empty when its operand is DEFAULT.
            if (operands.get(7).getKind() != SqlKind.DEFAULT) {
                styleOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(7), rexToStringConverter);
            }

            if (operands.get(8).getKind() != SqlKind.DEFAULT) {
                solveOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(8), rexToStringConverter);
            }

            if (operands.get(9).getKind() != SqlKind.DEFAULT) {
                contourOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(9), rexToStringConverter);
            }

            String generateImage = operands.get(11).getKind() == SqlKind.DEFAULT ? "false" : rexToStringConverter.convertExprToStr(null, operands.get(11), null) ;

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            // A quoted source such as 'POINT(1 2)' is passed as POINT(1 2) AS NODE_WKTPOINT.
            VisualizeIsochroneOp visualizeIsochroneOp = new VisualizeIsochroneOp(getOperatorId(), inputOperatorList,
                    graphName,
                    !source_node.isEmpty() ? source_node.substring(1, source_node.length()-1) + " AS NODE_WKTPOINT" : source_node,
                    max_solution_radius,
                    weightsOnEdges,
                    restrictions,
                    num_levels,
                    generateImage,
                    levelsTable,
                    styleOptions,
                    solveOptions,
                    contourOptions,
                    optionsMap);
            tableFuncOperator = visualizeIsochroneOp;
        } else if (operatorName.equalsIgnoreCase("FILTER_BY_STRING")) {
            List<RexNode> operands = rexCall.getOperands();
            String outputTable = getOutputTableFromStringLiteral(operatorName, "VIEW_NAME", "FilterByStringOp_", operands.get(1));
            String expression = "";
            String mode = "";

            // unquote the strings
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                expression = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                expression = expression.substring(1, expression.length()-1);
            }

            if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                mode = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
                mode = mode.substring(1, mode.length()-1);
            }

            String column_names = operands.get(4).getKind() == SqlKind.DEFAULT ? "" : rexToStringConverter.convertExprToStr(null, operands.get(4), null) ;
            // split(",", -1) keeps empty trailing entries and no trimming is done, so 'a, b' gives
            // [a, " b"]; compare KMEANS, which trims.
            List<String> columnNames = column_names.isEmpty() ? ImmutableList.of() : Stream.of(column_names.substring(1, column_names.length() -1).split(",", -1))
                    .collect(Collectors.toList());
            // Runs on the input list and the names before either is read for the operator below.
            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);
            // The source table is the first input operator's output table, or the bare table name
            // when that input was a scan and its slot holds null.
            FilterByStringOp filterByStringOp = new FilterByStringOp(getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    outputTable,
                    expression,
                    mode,
                    columnNames,
                    optionsMap);
            tableFuncOperator = filterByStringOp;
        } else if (operatorName.equalsIgnoreCase("EVALUATE_MODEL")) {
            List<RexNode> operands = rexCall.getOperands();
            String modelName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String replicas = operands.get(1).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            String deployment_mode = "BATCH";
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                deployment_mode = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                // unquote the deployment mode string
                deployment_mode = deployment_mode.substring(1, deployment_mode.length()-1).toUpperCase();
            }

            String outputTable = getOutputTableFromStringLiteral(operatorName, "DEST_TABLE", "EvaluateModelOp_", operands.get(4));

            // CONTINUOUS mode is rejected outside EXECUTE FUNCTION. The source table is appended
            // to tableNames, so it is read below only when no input came before it and it lands at
            // index 0.
            if (deployment_mode.equals("CONTINUOUS")) {
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("CONTINUOUS models are allowed only in EXECUTE FUNCTION statements");
                }
                String srcTable = getOutputTableFromStringLiteral(operatorName,  "SOURCE_TABLE", "EvaluateModelOp_", operands.get(3));
                tableNames.add(srcTable);
            }

            // The replica text is parsed with Integer.parseInt, so a non-integer value fails with
            // NumberFormatException here.
            EvaluateModelOp evaluateModelOp = new EvaluateModelOp(getOperatorId(),
                    inputOperatorList.isEmpty() ? null : inputOperatorList.get(0),
                    modelName.substring(1, modelName.length() - 1),
                    Integer.parseInt(replicas),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    outputTable,
                    deployment_mode,
                    optionsMap);
            tableFuncOperator = evaluateModelOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_SERIES")) {
            // generate_series becomes an InsertRecordsRandomOp with the interval option
            List<RexNode> operands = rexCall.getOperands();

            // A null from the constant reader marks a non-constant bound, and it is rejected
            // together with a zero step, which would divide by zero below.
            Integer startVal = constantIntOperand(operands.get(0));
            Integer stopVal = constantIntOperand(operands.get(1));
            Integer stepVal = operands.get(2).getKind() == SqlKind.DEFAULT ? 1 : constantIntOperand(operands.get(2));
            if (startVal == null || stopVal == null || stepVal == null || stepVal == 0) {
                throw new RuntimeException("GENERATE_SERIES requires constant integer bounds, got: " + rexCall);
            }
            String start = String.valueOf(startVal);
            String step = String.valueOf(stepVal);
            // Integer division truncates. For example, start 1, stop 10, step 3 gives (10-1)/3+1 =
            // 4 rows (1, 4, 7, 10), and stop 11 gives 4 as well. Start 10, stop 1, step -3 gives
            // (1-10)/-3+1 = 4.
            long count = Math.max(0L, ((long) stopVal - startVal) / stepVal + 1);
            Map<String, Map<String, Double>> dataOptions = new HashMap<>();
            Map<String, Double> columnOptions = new HashMap<>();
            columnOptions.put("min", Double.parseDouble(start));
            columnOptions.put("interval", Double.parseDouble(step));
            dataOptions.put("generate_series", columnOptions);

            // An empty table shaped like the scan's row type is the target, filled with count
            // random-insert records whose generate_series option carries min = start and interval
            // = step.
            EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
            InsertRecordsRandomOp insertRecordsRandomOp = new InsertRecordsRandomOp(getOperatorId(), input, count, dataOptions, false);
            tableFuncOperator = insertRecordsRandomOp;
        } else if (operatorName.equalsIgnoreCase("KMEANS")) {
            List<RexNode> operands = rexCall.getOperands();
            String column_names = rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            List<String> columnNames = column_names.isEmpty() ? ImmutableList.of() : Stream.of(column_names.substring(1, column_names.length() -1).split(",", -1))
                    .map(String::trim)
                    .collect(Collectors.toList());
            String k_string = rexToStringConverter.convertExprToStr(null, operands.get(2), null) ;
            Integer k_value;
            try {
                k_value = Integer.parseInt(k_string.substring(1, k_string.length() -1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting K_VALUE parameter " + k_string + " to integer");
            }
            String tolerance_string = rexToStringConverter.convertExprToStr(null, operands.get(3), null) ;
            Double tolerance_value;
            try {
                tolerance_value = Double.parseDouble(tolerance_string.substring(1, tolerance_string.length() -1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting TOLERANCE parameter " + tolerance_string + " to double");
            }
            String resultTable;
            // A caller-supplied result_table is accepted only under EXECUTE FUNCTION. Otherwise a
            // generated id with the KMeans_ prefix is written back into the options, so the
            // operator always receives one.
            if (optionsMap.containsKey("result_table")) {
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("result_table cannot be passed as an option to KMeans when part of a table function");
                }
                resultTable = optionsMap.get("result_table");
            } else {
                resultTable = getResultTableId("KMeans_");
                optionsMap.put("result_table", resultTable);
            }

            // A CreateProjectionOp input is replaced by its own input when the Calc is trivial,
            // leaves the row type unchanged and that input is materialized. K-means then reads the
            // existing table directly, and the matching table name is updated to keep the lists
            // aligned.
            int i = 0;
            for (EndpointOperator endpointOperator : inputOperatorList) {
                if (endpointOperator instanceof CreateProjectionOp && tableFunctionScan.getInput(i) instanceof Calc
                        && ((Calc) tableFunctionScan.getInput(i)).getProgram().isTrivial()
                        && tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType())
                        && inputOperatorList.get(i).getInput().isMaterialized()) {
                    inputOperatorList.set(i, inputOperatorList.get(i).getInput());
                    tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
                }
                i++;
            }

            KMeansOp kMeansOp = new KMeansOp(getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    columnNames,
                    k_value,
                    tolerance_value,
                    optionsMap);
            tableFuncOperator = kMeansOp;
        } else {
            List<RexNode> operands = rexCall.getOperands();
            // Maps found through the PARAMS/OPTIONS wrappers are discarded; this branch reads
            // parameters and options by operand position, so they remain null when those operands
            // are DEFAULT.
            paramsMap = null;
            optionsMap = null;
            String udfName = rexCall.getOperator().getName();
            // Operand layout: 1 text column, 2 vector column, 3 model name, 4 dimensions, 5
            // parameter map. The named operands are copied into the map only when they are
            // literals, overwriting same-named map keys.
            if (operatorName.equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
                if (operands.get(5).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(5), rexToStringConverter);
                } else {
                    paramsMap = new HashMap<>();
                }
                // Pick up the first-class args
                if (operands.get(3).getKind() != SqlKind.DEFAULT && operands.get(3) instanceof RexLiteral) {
                    paramsMap.put("model_name", ((RexLiteral) operands.get(3)).getValueAs(String.class));
                }
                if (operands.get(1).getKind() != SqlKind.DEFAULT && operands.get(1) instanceof RexLiteral) {
                    paramsMap.put("text_col", ((RexLiteral) operands.get(1)).getValueAs(String.class));
                }
                if (operands.get(2).getKind() != SqlKind.DEFAULT && operands.get(2) instanceof RexLiteral) {
                    paramsMap.put("vec_col", ((RexLiteral) operands.get(2)).getValueAs(String.class));
                } else {    // need to determine the default vector output column name
                    // Without an explicit vector column, each text column gains an _embedding
                    // suffix, e.g. "title, body" gives "title_embedding,body_embedding"; without
                    // text_col no default is set.
                    String inputColNames = paramsMap.get("text_col");
                    if (inputColNames != null) {
                        List<String> outColNames = Arrays.asList(inputColNames.trim().split("\\s*,\\s*"));
                        paramsMap.put("vec_col", String.join(",", outColNames.stream().map(x -> x + "_embedding").collect(Collectors.toList())));
                    }
                }
                if (operands.get(4).getKind() != SqlKind.DEFAULT && operands.get(4) instanceof RexLiteral) {
                    // Dimensions uses the literal's toString, unlike the other keys, which take
                    // the literal's string value.
                    paramsMap.put("dimensions", operands.get(4).toString());
                }
                udfName = "rag_udf_embed";

                // We have to create an output table to determine the names of output columns, and add them to the output_tables parameter
                EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
                inputOperatorList.add(input);
                outputTables = new ArrayList<>();
                outputTables.add(input.getOutputTableName());
            } else {
                // Generic UDF layout: operand 0 is the parameter map and operand 3 the options
                // map.
                if (operands.get(0).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(0), rexToStringConverter);
                }
                if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                    optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(3), rexToStringConverter);
                }
            }

            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);

            // The UDF is registered as a query object with PROC_EXECUTE so the planner knows the
            // statement runs this procedure.
            EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), udfName,
                    new base_table_info(object_info_kind.user_defined_function,
                            udfName,
                            ImmutableList.of(PlannerUtils.PROC_EXECUTE)));

            ExecuteProcOp executeProcOp = new ExecuteProcOp(getOperatorId(),
                    udfName,
                    plannerSettings.isSaveUDFStats(),
                    inputOperatorList,
                    outputTables == null ? ImmutableList.of(getResultTableId("ExecuteProcOp_")) : outputTables,
                    tableNames,
                    inputColumNames,
                    paramsMap,
                    optionsMap);
            tableFuncOperator = executeProcOp;
        }

        // Recording the operator in both structures lets a later visit of this same node take the
        // cached path; the counter decrement closes the section opened on entry.
        relList.add(tableFuncOperator);
        equivMap.put(tableFunctionScan, tableFuncOperator);
        multiTableOpCounter--;
        return tableFuncOperator;
    }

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
							equivMap.put(e, operator);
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

			// This aggregation name acts only as a marker: it adds no projection and no alias, and
			// instead forces a replicated result.
			if (aggCall.getAggregation() != null && aggCall.getAggregation().getName() != null
					&& aggCall.getAggregation().getName().equals("KI_REPLICATE_GROUP_BY")) {
				forceReplicated = true;
				aliasList.remove(i);
				continue;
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
					.allMatch(indice -> e.getRowType().getFieldList().get(e.getGroupSet().indexOf(indice)).getType().isNullable());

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

  /**
   * Rebuilds a materialized view's plan from its stored request JSON, recursing into its input
   * tables. It returns null for a null or empty name, an unresolved table, a table with no stored
   * request type, or an unrecognised type, so callers fall back to a normal scan.
   */
  private EndpointOperator getMaterializedViewPlan(String tableName) {
    if (tableName == null || tableName.isEmpty()) {
      return null;
    }

    // The dotted name becomes a schema path, e.g. "s.v" resolves as ["s", "v"].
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
          // Snake-case keys are renamed to the bean property names the request class binds to with
          // Jackson.
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("column_names", "columnNames");
          AggregateGroupByRequest aggregateGroupByRequest = mapper.readValue(requestAvroJson, AggregateGroupByRequest.class);
          // A group-by is emitted only when its source is itself a rebuildable view; over an
          // ordinary table, operator stays null and null is returned.
          EndpointOperator child = getMaterializedViewPlan(aggregateGroupByRequest.getTableName());
          if (child != null) {
            inputList.add(child);
            String operatorName = "/aggregate/groupby";
            operator = new GenericEndpointOperator<>(getOperatorId(), aggregateGroupByRequest, operatorName, inputList, ssqInputs, operatorOptions, false);
            relList.add(operator);
          }
          break;
        case "is_join":
          requestAvroJson = requestAvroJson.replace("join_table_name", "joinTableName").replace("table_names", "tableNames").replace("column_names", "columnNames");
          CreateJoinTableRequest joinTableRequest = mapper.readValue(requestAvroJson, CreateJoinTableRequest.class);
          List<String> tableNames = joinTableRequest.getTableNames();
          String operatorName = "/create/jointable";
          // Aliases are stripped from each input name before recursing; inputs that do not resolve
          // are skipped, yet the join operator is still built, possibly with no inputs.
          for (String tableName2 : tableNames) {
            tableName2 = getStringBeforeAs(tableName2);
            EndpointOperator child1 = getMaterializedViewPlan(tableName2);
            if (child1 != null) {
              inputList.add(child1);
            }
          }
          operator = new GenericEndpointOperator<>(getOperatorId(), joinTableRequest, operatorName, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        case "is_union":
        case "union_all":
          // Order matters: "table_name" is replaced first, so "table_names" already reads
          // "tableNames" (tableName + s) before the second replace, which then finds nothing.
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("table_names", "tableNames").replace("input_column_names", "inputColumnNames").replace("output_column_names", "outputColumnNames");
          CreateUnionRequest unionRequest = mapper.readValue(requestAvroJson, CreateUnionRequest.class);
          List<String> tableNames1 = unionRequest.getTableNames();
          String operatorName1 = "/create/union";
          for (String tableName2 : tableNames1) {
            tableName2 = getStringBeforeAs(tableName2);
            EndpointOperator child2 = getMaterializedViewPlan(tableName2);
            if (child2 != null) {
              inputList.add(child2);
            }
          }
          operator = new GenericEndpointOperator<>(getOperatorId(), unionRequest, operatorName1, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        // Unlike group-by, a projection is emitted even when its source table does not expand into
        // a plan.
        case "is_projection":
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("projection_name", "projectionName").replace("column_names", "columnNames");
          CreateProjectionRequest projectionRequest = mapper.readValue(requestAvroJson, CreateProjectionRequest.class);
          String tableName2 = projectionRequest.getTableName();
          EndpointOperator child3 = getMaterializedViewPlan(tableName2);
          if (child3 != null) {
            inputList.add(child3);
          }
          String operatorName2 = "/create/projection";
          operator = new GenericEndpointOperator<>(getOperatorId(), projectionRequest, operatorName2, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        default:
          break;
      }
      return operator;
    } catch (Exception e) {
      // Any parse failure, including one from a nested recursive call, surfaces as this single
      // RuntimeException.
      throw new RuntimeException("Couldn't extract materialized view plan");
    }
  }


  /**
   * Chooses the scan's operator from the table's kind and the planner settings, checking in this
   * order: inlined view, metadata table, logical external table, then plain or delta scan.
   */
  public EndpointOperator visit(TableScan e) {
    // Matches either hint name, ignoring case.
    boolean createDeltaTable = e.getHints().stream().anyMatch(x -> x.hintName.equalsIgnoreCase("DELTA_TABLE") || x.hintName.equalsIgnoreCase("KI_HINT_DELTA_TABLE"));
    List<String> tableNames = e.getTable().getQualifiedName();

    TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
    String tableName = table.getQualifiedTableName();
    baseTableList.add(tableName);
    if (table.isPeriodicView()) {
      baseViewList.add(tableName);
    }

    // a directive for MVWs to inline the MVW definition in the query plan
    if (table.isMaterializedView() && plannerSettings.isRecursiveExplain() && !plannerSettings.isExplainAnalyze()) {
      // If the view has no rebuildable plan, control falls through to the ordinary scan handling
      // below.
      EndpointOperator operator = getMaterializedViewPlan(tableName);
      if (operator != null) {
        return operator;
      }
    }

    // Metadata tables that are not persisted are filled per query, with filters taken from the
    // parent relation.
    if (table.isMetadataTable() && !table.isPersistMetadataTable()) {
      log.trace("visiting SCAN Operator:" + e);
      EndpointOperator scanOperator = getMDTableOperator(tableName, table, stack.peek().parent);
      return scanOperator;
    } else if (table.isLogicalExternalTable()) {
      log.trace("visiting SCAN Operator:" + e);
      EndpointOperator scanOperator = getLogicalExternalTableOperators(tableName, table, stack.peek().parent);
      return scanOperator;
    } else {
      // The plain scan gets id -1 and is not appended to relList; only wrapping operators take ids
      // from getOperatorId.
      EndpointOperator scanOp = new ScanOp(-1, tableName, e.getRowType(), table.isMaterialized(), null);
      if (createDeltaTable) {
        // The delta wrapper consumes the scan and writes to a result table whose id is prefixed
        // "DeltaTableOp_".
        EndpointOperator deltaTableOp = new CreateDeltaTableOp(getOperatorId(), scanOp, getResultTableId("DeltaTableOp_"), e.getRowType(), new HashMap<>());
        relList.add(deltaTableOp);
        return deltaTableOp;
      }
      return scanOp;
    }
  }

  /**
   * Builds the operator that populates a system catalog table, passing a filter string when the
   * parent is a Calc with a non-empty projection and a condition. Use inside materialized-view
   * creation (CMAS) is rejected outright.
   */
  private EndpointOperator getMDTableOperator(String tableName, TalrotixTable table, RelNode parentRel) {
    String expression = "";
    List<EndpointOperator> ssqInputs = new ArrayList<>();

    if (getPlannerSettings().isCMAS()) {
      throw new RuntimeException("System catalog tables are not allowed in materialized views");
    }

    if (parentRel != null && parentRel instanceof Calc && !((Calc) parentRel).getProgram().getProjectList().isEmpty()) {
      RexProgram program = ((Calc) parentRel).getProgram();
      RexNode expr = program.getCondition();
      if (program.getCondition() != null) {
        RexNode modifiedExpr = null;
        // Tiered objects and query workers take the whole condition; other tables only the extracted conjuncts
        if (!table.getTableName().equals("ki_tiered_objects") && !table.getTableName().equals("ki_query_workers")) {
          // For other tables only the conjuncts the extractor accepts are kept and ANDed back
          // together; if it accepts none, modifiedExpr stays null and expression stays empty,
          // meaning no filter.
          ConjPredicateExtractor extractor = new ConjPredicateExtractor(program);
          expr.accept(extractor);
          List<RexNode> exprTerms = extractor.getTerms();
          if (!exprTerms.isEmpty()) {
            modifiedExpr = RexUtil.composeConjunction(parentRel.getCluster().getRexBuilder(), program.expandList(exprTerms));
          }
        } else {
          modifiedExpr = expr;
        }

        if (modifiedExpr != null) {
          // Input references are named from the Calc's input row type, which is this table's row
          // type.
          expression = rexToStringConverter.convertExprToStr(program, modifiedExpr, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
        }
      }
    }
    EndpointOperator inputOperator = null;
    Map<String, String> options = new HashMap<>();
    // No input operator is supplied; the result table id is prefixed "Metadata_".
    EndpointOperator mdRequestOp = new PopulateMDTablesOp(getOperatorId(), inputOperator, ssqInputs, tableName, getResultTableId("Metadata_"), expression, options);
    relList.add(mdRequestOp);

    return mdRequestOp;
  }

  /**
   * Builds a create-table operator for the chosen columns and an insert-from-files-or-query
   * operator that loads into its output table. It mutates the caller's option maps in place.
   */
  private EndpointOperator createLogicalExternalTable(String tableName,
                                                      List<RelDataTypeField> fieldList,
                                                      List<String> externalFilePaths,
                                                      Map<String, String> createTableOptions,
                                                      Map<String, String> externalTableOptions) {
    EndpointOperator inputOperator = createTable(fieldList, createTableOptions, null);
    externalTableOptions.remove("external_table_type");
    externalTableOptions.remove("type_id");
    externalTableOptions.remove("remote_query_filter_column");
    // Added after createTable has already been called with this map.
    createTableOptions.put("is_result_table", "true");
    externalTableOptions.put("logical_external_table_name", tableName);
    // If createTable yields null, the insert targets a fresh id prefixed "LoadInto_".
    EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
        inputOperator,
        inputOperator != null ? inputOperator.getOutputTableName() : getResultTableId("LoadInto_"),
        externalFilePaths,
        createTableOptions,
        externalTableOptions,
        false,
        false);
    return insertRecordsFromFilesOp;
  }

  /**
   * Picks the filter serialiser from the table format: "delta" in any case gives the delta filter,
   * and anything else, including an empty format, gives RexToIcebergFilter.
   */
  private RexToDatalakeFilter createDatalakeFilter(TalrotixTable table,
                                                   RelOptCluster cluster,
                                                   RexProgram program,
                                                   Map<Integer, String> fieldMap) throws Exception {
    String format = getDatalakeTableFormat(table);
    if ("delta".equalsIgnoreCase(format)) {
      return new RexToDeltaLakeFilter(cluster, program, fieldMap);
    }
    return new RexToIcebergFilter(cluster, program, fieldMap);
  }

  /**
   * Reads "table_format" from the table's additional info. If that is empty, it asks for the
   * external parameters into scratch collections and uses "table_format", then "file_format", then
   * "".
   */
  private String getDatalakeTableFormat(TalrotixTable table) throws Exception {
    String format = table.getAdditionalInfo().getOrDefault("table_format", "");
    if (format.isEmpty()) {
      Map<String, String> opts = new HashMap<>();
      table.getExternalTableParameters(new ArrayList<>(), new HashMap<>(), opts);
      format = opts.getOrDefault("table_format", opts.getOrDefault("file_format", ""));
    }
    return format;
  }

  /**
   * Builds the load operator for an external table, narrowing the columns and rows to what the
   * parent relation needs. On any failure it throws, and in that case nothing is appended by
   * this method.
   */
  private EndpointOperator getLogicalExternalTableOperators(String tableName, TalrotixTable table, RelNode parentRel) {
    List<String> externalFilePaths = new ArrayList<>();
    Map<String, String> createTableOptions = new HashMap<>();
    Map<String, String> externalTableOptions = new HashMap<>();
    boolean columnsPruned = false;
    List<String> columnsLoadList = new ArrayList<>();
    String expression = "";
    String datalake_expression = "";

    // A Calc with a non-empty projection enables column pruning and filter pushdown.
    if (parentRel != null && parentRel instanceof Calc) {
      if (!((Calc) parentRel).getProgram().getProjectList().isEmpty()) {
        columnsPruned = true;
        RexProgram program = ((Calc) parentRel).getProgram();
        List<String> fieldNames = parentRel.getInput(0).getRowType().getFieldNames();
        int[] referenceCounts = program.getReferenceCounts();
        List<RexNode> exprList = program.getExprList();
        // Collect all referenced column indices
        Set<Integer> indices = new LinkedHashSet<>();
        for (RexLocalRef projectRef : program.getProjectList()) {
          RexNode expr = exprList.get(projectRef.getIndex());
          if (expr instanceof RexInputRef) {
            indices.add(((RexInputRef) expr).getIndex());
          }
        }
        int i = 0;
        // This picks up columns used anywhere in the program, such as in the condition or in
        // computed projections, counting only expressions with a non-zero reference count.
        for (RexNode expr : exprList) {
          if (expr instanceof RexInputRef && referenceCounts[i] > 0) {
            indices.add(((RexInputRef) expr).getIndex());
          }
          i++;
        }

        for (Integer index : indices) {
          columnsLoadList.add(fieldNames.get(index));
        }

        // The condition is rendered both as a filter string and as datalake JSON; if building the
        // JSON throws, datalake_expression stays empty.
        if (program.getCondition() != null) {
          expression = rexToStringConverter.convertExprToStr(program, program.getCondition(), getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
          RexNode expr = program.getCondition();
          datalake_expression = "";
          try {
            datalake_expression = createDatalakeFilter(table, parentRel.getCluster(), program, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null)).toJson(expr);
          } catch (Exception e) {
          }
        }
      }
      // check if count star
    } else if (parentRel != null && parentRel instanceof TalrotixAggregate) {
      TalrotixAggregate aggregate = (TalrotixAggregate) parentRel;
      // A single ungrouped COUNT with no arguments needs no column values, so pruning is enabled
      // with an empty load list.
      if (aggregate.getGroupSets().size() == 1 && aggregate.getGroupSet().isEmpty() && aggregate.getAggCallList().size() == 1 && aggregate.getAggCallList().get(0).getAggregation().kind == SqlKind.COUNT && aggregate.getAggCallList().get(0).getArgList().size() == 0) {
        columnsPruned = true;
      }
    }

    try {
      List<RelDataTypeField> fieldTypes = table.getRowType(relOptCluster.getTypeFactory()).getFieldList();
      List<String> fieldNames = table.getRowType(relOptCluster.getTypeFactory()).getFieldNames();
      List<RelDataTypeField> fieldList = new ArrayList<>();
      // Fills the file paths and both option maps from the table definition.
      table.getExternalTableParameters(externalFilePaths, createTableOptions, externalTableOptions);

      if ("delta".equalsIgnoreCase(getDatalakeTableFormat(table))) {
        externalTableOptions.put("datalake_table_format", "delta");
      }

      // With no file paths the source is a remote query, and the expression becomes the tail of
      // the generated SQL from its first "WHERE". For example, "SELECT a FROM t WHERE a > 1" gives
      // "WHERE a > 1", and SQL without "WHERE" gives "". This replaces any Calc-derived
      // expression.
      if (externalFilePaths == null || externalFilePaths.isEmpty()) {
        String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, parentRel, rootSchema, false);
        expression = !sqlStr.isEmpty() && sqlStr.indexOf("WHERE") >= 0 ? sqlStr.substring(sqlStr.indexOf("WHERE")) : "";
      }

      // When this option is present, columns are neither pruned nor wrapped, so every declared
      // column is loaded.
      boolean remoteQueryNoSplit = externalTableOptions.containsKey("remote_query_no_split");
      if (columnsPruned && !remoteQueryNoSplit) {
        if (columnsLoadList.isEmpty()) {
          // The COUNT case still loads one column: the first field of the parent's input.
          fieldList.add(parentRel.getInput(0).getRowType().getFieldList().get(0));
        } else {
          for (String name : columnsLoadList) {
            fieldList.add(fieldTypes.get(fieldNames.indexOf(name)));
          }
        }
      }
      // Without pruning, all declared columns are loaded.
      if (fieldList.isEmpty()) {
        fieldList = fieldTypes;
      }

      if (!expression.isEmpty()) {
        externalTableOptions.put("expression", expression);
      }

      if (!datalake_expression.isEmpty()) {
        externalTableOptions.put("datalake_expression", datalake_expression);
      }

      if (!remoteQueryNoSplit
          && externalTableOptions.get("remote_query") != null
          && (columnsPruned || !expression.isEmpty())) {
        // Wrap the remote query only when it is actually narrowed, either by
        // a filter expression or by selecting fewer columns than declared.
        List<String> declaredColumnNames = fieldTypes.stream().map(x -> x.getName()).collect(Collectors.toList());
        List<String> selectedColumnNames = columnsPruned
            ? fieldList.stream().map(x -> x.getName()).collect(Collectors.toList())
            : declaredColumnNames;
        // Nothing is rewritten when the selected columns equal the declared ones in the same order
        // and there is no expression.
        boolean narrows = !expression.isEmpty() || !selectedColumnNames.equals(declaredColumnNames);
        if (narrows) {
          // Example: declared a,b,c, selected a,c, remote query Q and expression "WHERE a > 1"
          // give "SELECT a,c FROM (Q ) AS dt1(a,b,c) WHERE a > 1".
          String rewritten = "SELECT " + String.join(",", selectedColumnNames)
            + " FROM (" + externalTableOptions.get("remote_query") + " ) AS dt1("
            + String.join(",", declaredColumnNames) + ")";
          if (!expression.isEmpty()) {
            rewritten = rewritten + " " + expression;
          }
          externalTableOptions.put("remote_query", rewritten);
        }
      }

      EndpointOperator insertRecordsFromFilesOp = createLogicalExternalTable(tableName,
          fieldList,
          externalFilePaths,
          createTableOptions,
          externalTableOptions);

      // Appended only after every step above succeeds.
      relList.add(insertRecordsFromFilesOp);
      return insertRecordsFromFilesOp;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

    /**
     * Returns the operator for a Calc node, or a cached one; every path that builds a new operator
     * records it in both relList and equivMap before returning.
     */
    public EndpointOperator visit(Calc e)
    {
        // Cache hit: the operator is re-added to relList if it is missing, so a shared node still
        // appears in the output sequence when it is reached through a second parent.
        if (equivMap.get(e) != null) {
            EndpointOperator cachedOp = equivMap.get(e);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        Map<String, String> options = new HashMap<>();
        List<RexNode> convertedList =  e.getProgram().getProjectList().stream().map(x -> (RexNode) x).collect(Collectors.toList());
        // split() separates the program into projected expressions and filter conditions; both
        // lists together give the field map used to find subquery inputs.
        Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> projectsFilterList = e.getProgram().split();
        List<RexNode> combinedList = new ArrayList<>();
        combinedList.addAll(projectsFilterList.getKey());
        combinedList.addAll(projectsFilterList.getValue());
        boolean handleParentSort = false;
        boolean filterConsumed = false;

        if (!plannerSettings.getProjectionHintOptions().isEmpty())
        {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }
        if (e.getInput() instanceof Sort && e.equals(rootNode))
        {
            handleParentSort = true;
        }

        // Subquery input operators found in the expressions; a non-empty list turns off the
        // qualify push-down, the scan shortcut and aggregate folding, because those paths would
        // drop the inputs.
        List<EndpointOperator> ssqInputs = getInputsList(e.getProgram().getExprList(), e.getProgram(),
                EndpointOpUtil.getFieldMap(combinedList, e.getInput().getRowType(), plannerSettings), e.getCluster().getPlanner());

        // Case when the input is Values
        if (e.getInput() instanceof Values) {
            TalrotixValues input_ = (TalrotixValues) e.getInput();
            // A one-row, one-field input whose field is named ZERO is handled as a scan of
            // SYSTEM.ITER with a projection over it, instead of a conversion of the Values child.
            if (input_.getTuples().size() == 1 && input_.getRowType().getFieldNames().size() == 1
                    && input_.getRowType().getFieldNames().get(0).equals("ZERO"))
            {
                    // TODO change this to IteratorOp
                EndpointOperator scanOp = new ScanOp(getOperatorId(), "SYSTEM.ITER", e.getInput().getRowType(), true, new HashMap<>());
                CreateProjectionOp projectOperator = new CreateProjectionOp(getOperatorId(), scanOp, ssqInputs, scanOp.getOutputTableName(),
                        getResultTableId("Project_"), e.getInput().getRowType(), convertedList, e.getProgram().getCondition(),
                        e.getRowType(), e.getProgram(), options, plannerSettings, EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList()) ||
                        EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()), relOptCluster, true, input_.relDistCtxt);
                // While processing tblfunc scan inputs, give the projection a concrete shard-key
                // column picked from its row type.
                if (processingTblFuncScanInputs)
                {
                    // pickShardKeyColumn may return null, in which case the projection keeps no
                    // explicit shard key.
                    String shardCol = pickShardKeyColumn(e.getRowType());
                    if (shardCol != null)
                        projectOperator.setShardKey(shardCol);
                }
                relList.add(projectOperator);
                equivMap.put(e, projectOperator);
                return projectOperator;
            }
        }

        // Build Project over Scan/Join
        EndpointOperator childOp = visitChild(0, e.getInput(), e);

        AggregateOp havingAggregateOp = null;

        log.trace("Project node's child: " + childOp.toString());

        // Qualify push-down applies only when this Calc filters the output of an inner Calc whose
        // projection computes window functions, and when no sort, subquery input or window in this
        // Calc would be lost by the move.
        if (plannerSettings.isQualifyFilterPushDown()
                && !filterConsumed
                && !handleParentSort
                && ssqInputs.isEmpty()
                && e.getProgram().getCondition() != null
                && !RexOver.containsOver(e.getProgram())
                && e.getInput() instanceof Calc
                && childOp instanceof CreateProjectionOp
                && ((CreateProjectionOp) childOp).hasWindowExpressions())
        {
            // Find the inner projections that are window functions and the fields the outer filter references

            RexProgram innerProg = ((Calc) e.getInput()).getProgram();
            List<RexLocalRef> innerProjects = innerProg.getProjectList();
            Set<Integer> windowOutputs = new HashSet<>();
            // Records the inner output positions that expand to a window call; for inner projects
            // [a, ROW_NUMBER() OVER (...), b] this yields {1}.
            for (int i = 0; i < innerProjects.size(); i++) {
                if (innerProg.expandLocalRef(innerProjects.get(i)) instanceof RexOver) {
                    windowOutputs.add(i);
                }
            }

            RexProgram outerProg = e.getProgram();
            RexNode expandedCond = outerProg.expandLocalRef(outerProg.getCondition());

            // Collects every input index the expanded outer condition reads, so a filter such as
            // $1 <= 3 gives {1}.
            Set<Integer> filterRefs = new HashSet<>();
            expandedCond.accept(
                    new RexVisitorImpl<Void>(true) {
                        @Override
                        public Void visitInputRef(RexInputRef inputRef) {
                            filterRefs.add(inputRef.getIndex());
                            return null;
                        }
                    }
            );

            // The filter is pushed only when all the columns it reads are window outputs: {1}
            // within {1} passes, while a condition that also reads $0 stays in this Calc.
            if (!windowOutputs.isEmpty() && !filterRefs.isEmpty() && windowOutputs.containsAll(filterRefs))
            {
                // The filter references inner projections that are all window functions, so we can push the qualify filter
                // (with its field indexes converted to column names) to the inner projection operator.

                List<String> innerFieldNames = getColumnNames(e.getInput().getRowType().getFieldList());
                Map<Integer, String> innerFieldMap = getStringFieldMap(innerFieldNames, "", null);
                RexToStringConverter qualifyConv = new RexToStringConverter(relOptCluster);

                // The condition is rendered as text against the inner column names, since the
                // option is stored as a string on the inner projection.
                String qualifyFilterStr = qualifyConv.convertExprToStr(outerProg, outerProg.getCondition(), innerFieldMap);

                if (qualifyFilterStr != null && !qualifyFilterStr.isEmpty())
                {
                    String pushedQualifyFilter = childOp.getOptions().get("qualify_filter");

                    // A different filter already attached by another parent would otherwise be
                    // overwritten and change that parent's result, so a copy with its own output
                    // table takes this filter.
                    if(pushedQualifyFilter != null && !pushedQualifyFilter.equals(qualifyFilterStr)) {
                        // The shared inner projection already carries a different qualify_filter:
                        // push this filter onto a private copy instead. Identical filters still
                        // share the same inner projection.
                        CreateProjectionOp qualifyCpy = ((CreateProjectionOp) childOp).copy(getOperatorId());
                        qualifyCpy.setOutputTableName(getResultTableId("Project_"));
                        qualifyCpy.getOptions().put("qualify_filter", qualifyFilterStr);
                        relList.add(qualifyCpy);
                        childOp = qualifyCpy;
                        log.trace("qualify_filter " + qualifyFilterStr + " conflicts with " + pushedQualifyFilter
                                + " already on the shared inner projection; pushed onto a private copy instead");
                    }
                    else {
                        childOp.getOptions().put("qualify_filter", qualifyFilterStr);
                        log.trace("Pushed qualify_filter into inner projection: " + qualifyFilterStr);
                    }

                    // Stops the general projection built later from applying the same condition a
                    // second time.
                    filterConsumed = true; // mark as consumed so that we do not use it later in the general case...

                    // If the outer projection is an identity projection and its row type matches the input,
                    // the inner projection alone is the endpoint operator for this node
                    boolean outerProjectionIsIdentity = innerProjects.size() == outerProg.getInputRowType().getFieldCount();
                    if (outerProjectionIsIdentity)
                    {
                        List<RexLocalRef> outerProjects = outerProg.getProjectList();
                        if (outerProjects.size() == outerProg.getInputRowType().getFieldCount())
                        {
                            for (int i = 0; i < outerProjects.size(); i++)
                            {
                                RexNode expanded = outerProg.expandLocalRef(outerProjects.get(i));
                                if (!(expanded instanceof RexInputRef) || ((RexInputRef) expanded).getIndex() != i) {
                                    outerProjectionIsIdentity = false;
                                    break;
                                }
                            }
                        }
                        else
                            outerProjectionIsIdentity = false;
                    }

                    // Both identity and an equal row type are required before the inner projection
                    // stands in for this node, so no extra projection is built and equivMap points
                    // this Calc at it.
                    if (outerProjectionIsIdentity && e.getRowType().equals(e.getInput().getRowType()))
                    {
                        equivMap.put(e, childOp);
                        if (!relList.contains(childOp))
                        {
                            relList.add(childOp);
                        }
                        return childOp; // Return the previous projection as the result
                    }

                }
            }
        }

        // If child is DDL, pass-thru
        if ((childOp instanceof CreateGraphOp) || (childOp instanceof AlterGraphOp)
                || (childOp.getOutputTableName() == null) || childOp.getOutputTableName().isEmpty())
        {
            return childOp;
        }
        else
        {
            // If child is Scan operator, no need for another projection operator
            if ((e.getInput() instanceof TalrotixTableScan) && (childOp instanceof InsertRecordsFromFilesOrQueryOp)
                    && EndpointOpUtil.isSimpleCalc(e) && e.getInput().getRowType().getFieldNames().containsAll(e.getRowType().getFieldNames()) &&
                    !handleParentSort && ssqInputs.isEmpty())
            {
                return childOp;
            }
            // If input is constant, ignore the child and return the same
            if ((e.getInput() instanceof TalrotixValues) && EndpointOpUtil.isSimpleCalc(e) && e.getRowType().equals(e.getInput().getRowType()))
            {
                return childOp;
            }
            // For a filtered scan of a non-persisted metadata table with subqueries, the subquery
            // inputs are pushed down to the PopulateMDTables operator.
            if ((e.getInput() instanceof TalrotixTableScan) && (childOp instanceof PopulateMDTablesOp))
            {
                List<String> tableNames = e.getInput().getTable().getQualifiedName();
                TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
                if (table.isMetadataTable() && !table.isPersistMetadataTable() && e.getProgram().getCondition() != null && !ssqInputs.isEmpty())
                {
                    ((PopulateMDTablesOp) childOp).setSsqInputs(ssqInputs);
                    // do not add the input ops, as they are pushed into the populateTables command
                    ssqInputs.clear();
                }
            }

            List<String> columnNames = null;
            List<String> finalColumnNames = null;
            boolean projectHasExprs = false;

            boolean dervivedAggregates = false;

            // Maps each projected input reference onto the child aggregate's column names; the
            // loop stops at the first expression, which marks the projection as needing its own
            // work.
            if (childOp instanceof AggregateOp)
            {
                columnNames = ((AggregateOp) childOp).getColumn_names();
                finalColumnNames = new ArrayList<String>();

                for (RexNode currentExpr : convertedList)
                {
                    RexNode rexNode = e.getProgram().expandLocalRef((RexLocalRef) currentExpr);
                    if (!(rexNode instanceof RexInputRef))
                    {
                        projectHasExprs = true;
                        break;
                    }
                    finalColumnNames.add(columnNames.get(((RexInputRef) rexNode).getIndex()));
                }

                // A projection that keeps only some aggregate columns counts as having
                // expressions: projecting $0 from [dept, cnt] gives one name against two, so the
                // plain rename path is not used.
                if (!projectHasExprs && columnNames.size() != finalColumnNames.size())
                {
                    projectHasExprs = true;
                }

                // If we have expressions in the projection, look if we can build derived aggregation on top of
                // the child aggregate
                if (projectHasExprs)
                {
                    // Derived aggregation is tried only when the child has no ordering, since a
                    // rewritten aggregate would not carry that order.
                    if (!childOp.getOptions().containsKey("order_by"))
                    {
                        finalColumnNames = getDerivedAggregateProjectionColumns(e, (AggregateOp) childOp, convertedList);
                        // A non-null list means the expressions were rewritten as further
                        // aggregate columns, so the child aggregate can absorb the projection.
                        if (finalColumnNames != null)
                        {
                            projectHasExprs = false; // No need to create another op; child sub-aggregation op will do
                            dervivedAggregates = true;
                        }
                    }
                }
            }

            // With distributed operations on and a nonzero counter, folding is allowed only for
            // derived aggregates; otherwise the projection is treated as having expressions.
            boolean enableAggregateCombine = dervivedAggregates || (multiTableOpCounter == 0) || (!plannerSettings.isDistributedOpsEnabled());

            if (enableAggregateCombine == false)
            {
                projectHasExprs = true;
            }

            // if child is Aggregate and the projection can be folded into it,
            // create a combined aggregate op
            if (childOp instanceof AggregateOp
                    && (e.getInput() == null || !(e.getInput() instanceof TalrotixTableSpool))
                    && !handleParentSort
                    && (!projectHasExprs || e.getProgram().getCondition() != null) && ssqInputs.isEmpty()
                    && !childOp.getOptions().containsKey("having")
                    && !childOp.getOptions().containsKey("grouping_sets"))
            {
                String filterStr = "";

                // Look if we can also get the having filter
                boolean projectHasOrderedKeys = true;

                // A having filter is produced only for a non-constant, deterministic condition
                // with having push-down enabled; otherwise filterStr stays empty.
                if (e.getProgram().getCondition() != null
                        && !e.getProgram().isConstant(e.getProgram().getCondition())
                        && PlannerUtils.areDeterministicExprs(projectsFilterList.getValue())
                        && plannerSettings.isHavingPushDown())
                {
                    // The first attr_cnt positions are the group keys, named by the aggregate's
                    // aliases; later positions use the aggregate column names, with the first map
                    // passed into the second call.
                    int attr_cnt = ((TalrotixAggregate) ((AggregateOp) childOp).getRel()).getGroupCount();
                    HashMap<Integer, String> aggregateFieldMap = getStringFieldMap(((AggregateOp) childOp)
                            .getAliasList().subList(0, attr_cnt), "", null);
                    aggregateFieldMap = getStringFieldMap(columnNames.subList(attr_cnt, columnNames.size()), "",
                            aggregateFieldMap);

                    RexToStringConverter rexToStringConverter2 = new RexToStringConverter(relOptCluster);
                    filterStr = rexToStringConverter2.convertExprToStr(e.getProgram(),
                            e.getProgram().getCondition(), aggregateFieldMap);
                }

                // need compatible sharding traits between aggregate and projection
                if (plannerSettings.isUseCascadesDistribution())
                {
                    ShardingTrait inputTrait = PhysicalPlacement.resolve(((AggregateOp) childOp).getRel());
                    ShardingTrait outputTrait = PhysicalPlacement.resolve(e);
                    // Folding needs matching placement: both broadcast, or both hash-sharded on
                    // equal keys; a null trait on either side counts as incompatible.
                    boolean shardingCompatible = inputTrait != null
                            && outputTrait != null
                            && (inputTrait.getType() == ShardingTrait.Type.BROADCAST
                            && outputTrait.getType() == ShardingTrait.Type.BROADCAST
                            || inputTrait.getType() == ShardingTrait.Type.HASH
                            && outputTrait.getType() == ShardingTrait.Type.HASH
                            && inputTrait.getKeys().equals(outputTrait.getKeys()));

                    if (plannerSettings.isDistributedOpsEnabled() && !shardingCompatible)
                    {
                        projectHasOrderedKeys = false;
                    }
                }
                else
                {
                    TalrotixRelDistributionContext inputCtxt = ((AggregateOp) childOp).getRelDistributionContext();
                    TalrotixRelDistributionContext projCtxt = ((TalrotixCalc) e).relDistCtxt;
                    List<RelDistribution> inputKeyList = inputCtxt.getCandidateShardKeyList();
                    List<RelDistribution> projKeyList = projCtxt.getCandidateShardKeyList();

                    // unless both are replicated, both need the same hash shard keys
                    if (plannerSettings.isDistributedOpsEnabled()
                            && (!inputCtxt.isReplicated() || !projCtxt.isReplicated())
                            && (inputKeyList.isEmpty()
                            || projKeyList.isEmpty()
                            || inputKeyList.get(0).getType() != RelDistribution.Type.HASH_DISTRIBUTED
                            || inputKeyList.get(0).getType() != projKeyList.get(0).getType()
                            || !inputKeyList.get(0).getKeys().equals(projKeyList.get(0).getKeys())))
                    {
                        projectHasOrderedKeys = false;
                    }
                }

                List<String> projectAliasList = getColumnNames(e.getRowType().getFieldList());
                // A condition that could not be rendered as a having filter must stay in a
                // projection, which rules out folding.
                boolean conditionSurvives = e.getProgram().getCondition() != null && filterStr.isEmpty();

                // Example: no expressions, no condition and compatible keys lead to a folded
                // aggregate returned directly; with expressions, folding happens only when a
                // having filter was produced, and a projection is still built above it.
                if ((projectHasOrderedKeys || projectHasExprs) && !conditionSurvives
                        && (!projectHasExprs || !filterStr.isEmpty() && filterStr.length() > 0))
                {
                    Integer aggOpId = getOperatorId();
                    String aggTableName = getResultTableId(getAggregateResultTableName(e.getInput()));

                    // Copying leaves the child operator, which equivMap may give to other parents,
                    // unchanged.
                    AggregateOp aggregateOp = ((AggregateOp) childOp).copy(aggOpId);
                    aggregateOp.setResultTableName(aggTableName);
                    aggregateOp.setHavingFilter(filterStr);

                    // update the column names when there is no expression in projection
                    if (!projectHasExprs)
                    {
                        aggregateOp.setColumnNames(finalColumnNames);
                        aggregateOp.setAliasList(projectAliasList);
                        if(!plannerSettings.isUseCascadesDistribution())
                            aggregateOp.setRelDistributionContext(((TalrotixCalc)e).relDistCtxt);
                    }

                    relList.add(aggregateOp);
                    equivMap.put(e, aggregateOp);
                    childOp = aggregateOp;
                    havingAggregateOp = aggregateOp;

                    if (!filterStr.isEmpty() && filterStr.length() > 0)
                    {
                        filterConsumed = true;
                    }

                    // Returns early only when nothing is left to project or filter; otherwise the
                    // general projection below is built on top of the folded aggregate.
                    if (!projectHasExprs && (filterConsumed || e.getProgram().getCondition() == null))
                    {
                        return aggregateOp;
                    }
                }
            }
            
            if(!plannerSettings.isDistributedOpsEnabled()) {
                RelNode input = e.getInput();
                if(input != null) {
                    TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
                }
            }
            boolean isSimpleProjectExchange = false;
            EndpointOperator projectExchange = null;


            // A child projection that only redistributes data is bypassed: the new projection
            // reads from that child's input and takes over its shard key or replication.
            if (childOp instanceof CreateProjectionOp
                    && ((CreateProjectionOp) childOp).isSimpleProjectExchange()
                    && !e.getRowType().getFieldNames().contains("__KI_FUNC")
                    )
            {
                isSimpleProjectExchange = true;
                String shardKeyStr  = ((CreateProjectionOp) childOp).getShardKeyStr();
                // Check that every shard key column is present and referenced
                if(shardKeyStr != null && !shardKeyStr.isEmpty())
                {
                    // Each shard-key column must be present in this Calc's output row type and,
                    // when its position is within the reference-count array, referenced at least
                    // once; one failure keeps the child projection in place.
                    String[] shardKeysList = shardKeyStr.split(",");
                    int[] referenceIndexCount = e.getProgram().getReferenceCounts();
                    List<String> inputFieldNames = e.getRowType().getFieldNames();
                    for(String shardKeyCol: shardKeysList)
                    {
                        int index = inputFieldNames.indexOf(shardKeyCol);
                        if(index < 0 || referenceIndexCount.length > index && referenceIndexCount[index] <= 0)
                        {
                            isSimpleProjectExchange = false;
                            break;
                        }
                    }
                }
                if(isSimpleProjectExchange)
                {
                    projectExchange = childOp;
                    childOp = projectExchange.getInput();
                }
            }
            // The child is replaced by readColumnsOf, given the input fields this Calc uses and
            // whether the child is the folded having aggregate.
            childOp = readColumnsOf(childOp, e.getInput(), calcInputFieldsUsed(e, filterConsumed, handleParentSort), childOp == havingAggregateOp);

            // The condition is left off when the qualify push-down or the having filter already
            // applied it.
            CreateProjectionOp projectOperator = new CreateProjectionOp(getOperatorId(), childOp, ssqInputs, childOp.getOutputTableName(),
                    getResultTableId("Project_"), e.getInput().getRowType(), convertedList, !filterConsumed ? e.getProgram().getCondition() : null,
                    e.getRowType(), e.getProgram(), options, plannerSettings, EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList()) ||
                    EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()), relOptCluster, true, ((TalrotixCalc)e).relDistCtxt);

            // If child is sort, pass its collation info to the projection
            if (handleParentSort)
            {
                projectOperator.setSortInfo(((Sort) e.getInput()).getCollation().getFieldCollations(),
                        ((Sort) e.getInput()).offset,
                        ((Sort) e.getInput()).fetch,
                        true);
                    projectOperator.setTopValuesIndexAccess((Sort) e.getInput(), rootSchema, true);
            }

            // Restores the distribution of the bypassed exchange: its shard key when one is set,
            // otherwise replication when it was replicated.
            if(isSimpleProjectExchange)
            {
                String shardKeyStr  = ((CreateProjectionOp) projectExchange).getShardKeyStr();
                if(shardKeyStr != null && !shardKeyStr.isEmpty())
                {
                    projectOperator.setShardKey(shardKeyStr);
                }
                else if(((CreateProjectionOp) projectExchange).isReplicatedProjection())
                {
                        projectOperator.setReplicated();
                }
            }

            // An all-constant projection over tblfunc scan inputs gets a shard-key column from its row type
            if (processingTblFuncScanInputs)
            {
                RexProgram prog = e.getProgram();
                // Starts false for an empty project list, so a projection with no columns never
                // gets a shard key here.
                boolean allProjectsConstant = !prog.getProjectList().isEmpty();
                for (RexLocalRef ref : prog.getProjectList())
                {
                    if (!RexUtil.isConstant(prog.expandLocalRef(ref)))
                    {
                        allProjectsConstant = false;
                        break;
                    }
                }
                if (allProjectsConstant)
                {
                    String shardCol = pickShardKeyColumn(e.getRowType());
                    if (shardCol != null)
                        projectOperator.setShardKey(shardCol);
                }
            }

            relList.add(projectOperator);
            equivMap.put(e, projectOperator);

            return projectOperator;
        }
    }



    /**
     * Set operations differ only in the operator kind; the all flag picks the multiset variant,
     * e.g. UNION ALL rather than UNION.
     */
    public EndpointOperator visit(Union e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Union:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.UNION_ALL.kind : SqlStdOperatorTable.UNION.kind);
    }

    /**
     * Maps the all flag to INTERSECT_ALL or INTERSECT and builds the operators through the same
     * shared set-operator path.
     */
    public EndpointOperator visit(Intersect e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Intersect:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.INTERSECT_ALL.kind : SqlStdOperatorTable.INTERSECT.kind);
    }

    /**
     * Minus is passed on as EXCEPT_ALL or EXCEPT, the SQL kind that the shared set-operator path
     * expects.
     */
    public EndpointOperator visit(Minus e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Minus:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.EXCEPT_ALL.kind : SqlStdOperatorTable.EXCEPT.kind);
    }

    /**
     * Visits a Values; <br>
     * Creates these possible outputs 1) For empty values, Projection which filters
     * all 2) For a single values tuple, Projection 3) For two or more values
     * tuples, either a result table with the inserted records (CTAS) or a
     * SetOp (UNION_ALL)
     *
     * @param e Values
     * @return the operator producing the values
     */

    public EndpointOperator visit(Values e) {
        log.trace("visiting VALUES clause:" + e.toString());

        // Only the path for two or more tuples reads this flag; for example, 150 literal rows give
        // true even when neither the track type nor the CTAS setting applies.
        boolean useCTAS = EndpointOpUtil.isTrackType(e.getRowType()) ||
                plannerSettings.isCTAS() ||
                (e.getTuples().size() > 100);

        // Create an empty projection with placeholder literals
        if (e.getTuples().size() == 0) {
            final RexBuilder rexBuilder = e.getCluster().getRexBuilder();

            final List<RexNode> literals = new ArrayList<>();
            // Builds one typed expression per output column, so the empty projection keeps the
            // exact row type even though it returns no rows.
            for (final RelDataTypeField fieldType : e.getRowType().getFieldList()) {
                // Nullable columns keep a null literal, and the switch below only supplies a
                // per-type placeholder when this is still null.
                RexNode rexNode = null;
                // For each of the nullable field, use null literals
                if (fieldType.getType().isNullable()) {
                    rexNode = rexBuilder.makeNullLiteral(fieldType.getType());
                }

                SqlOperator opKind = null;
                switch (fieldType.getType().getSqlTypeName()) {
                    // Non-nullable timestamp values use 0 as placeholder
                    case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                        opKind = TalrotixSqlOperatorTable.TIMESTAMP;
                        // Don't need to set value if it is a nullable field
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case TIMESTAMP:
                        opKind = TalrotixSqlOperatorTable.DATETIME;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("1970-01-01 00:00:00");
                        }
                        break;
                    case UBIGINT:
                        opKind = TalrotixSqlOperatorTable.ULONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case DECIMAL:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("decimal");
                        // The placeholder value doesn't really matter for
                        // decimal
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case DOUBLE:
                        opKind = TalrotixSqlOperatorTable.DOUBLE;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case FLOAT:
                    case REAL:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("float");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case BIGINT:
                        opKind = TalrotixSqlOperatorTable.LONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case INTEGER:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case SMALLINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int16");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case TINYINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int8");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case BINARY:
                    case VARBINARY:
                        opKind = TalrotixSqlOperatorTable.BYTES;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    // Dummy WKT point for non-nullable geometry values
                    case GEOMETRY:
                        opKind = TalrotixSqlOperatorTable.GEOMETRY;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("POINT(0 0)");
                        }
                        break;
                    case BOOLEAN:
                        opKind = TalrotixSqlOperatorTable.BOOL;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral(false);
                        }
                        break;
                    case DATE:
                        opKind = TalrotixSqlOperatorTable.DATE;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("1970-01-01");
                        }
                        break;
                    case TIME:
                        opKind = TalrotixSqlOperatorTable.TIME;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("00:00:00");
                        }
                        break;
                    default:
                        // Worked example: precision 10 fails "< 9" and passes "< 17", so the
                        // column uses CHAR16; precision 1 uses CHAR1, and precision 300 falls
                        // through to the registered "ustring" operator.
                        final int precision = fieldType.getType().getPrecision();
                        // Pick the smallest charN type that fits the precision
                        if (precision < 2) {
                            opKind = TalrotixSqlOperatorTable.CHAR1;
                        } else if (precision < 3) {
                            opKind = TalrotixSqlOperatorTable.CHAR2;
                        } else if (precision < 5) {
                            opKind = TalrotixSqlOperatorTable.CHAR4;
                        } else if (precision < 9) {
                            opKind = TalrotixSqlOperatorTable.CHAR8;
                        } else if (precision < 17) {
                            opKind = TalrotixSqlOperatorTable.CHAR16;
                        } else if (precision < 33) {
                            opKind = TalrotixSqlOperatorTable.CHAR32;
                        } else if (precision < 65) {
                            opKind = TalrotixSqlOperatorTable.CHAR64;
                        } else if (precision < 129) {
                            opKind = TalrotixSqlOperatorTable.CHAR128;
                        } else if (precision < 257) {
                            opKind = TalrotixSqlOperatorTable.CHAR256;
                        } else {
                            opKind = TalrotixSqlOperatorTable.getRegisteredOperator("ustring");
                        }
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("");
                        }
                        break;
                }

                // Every placeholder is wrapped in its type's operator call so that the projected
                // column gets that type; decimal is the one operator that also takes precision and
                // scale arguments.
                if (opKind != TalrotixSqlOperatorTable.getRegisteredOperator("decimal")) {
                    rexNode = rexBuilder.makeCall(opKind, rexNode);
                } else {
                    int precision = fieldType.getType().getPrecision();
                    int scale = fieldType.getType().getScale();
                    // A non-positive precision is replaced by 28 with scale 0, so DECIMAL(10,2)
                    // becomes a decimal call with arguments 10 and 2, while a decimal with no
                    // usable precision becomes one with 28 and 0.
                    if (precision <= 0) {
                        precision = 28;
                        scale = 0;
                    }
                    // Precision and scale are needed when creating decimal type
                    rexNode = rexBuilder.makeCall(opKind, rexNode, rexBuilder.makeBigintLiteral(BigDecimal.valueOf(precision)),
                            rexBuilder.makeBigintLiteral(BigDecimal.valueOf(scale)));
                }

                // Add the node to the list
                if (rexNode != null) {
                    literals.add(rexNode);
                }
            }

            // The projection has no input operator and reads from SYSTEM.ITER, with the
            // placeholder expressions as its columns and the Values row type as its output type.
            final CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(), null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"), e.getRowType(), literals, null,
                    e.getRowType(), null, null,
                    plannerSettings, false, relOptCluster, false, null);
            // Filter out every row
            projectionOp.setFilterStr("i < 0 ");
            // Inputs of a table function get a shard key
            if (processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if (shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }
            relList.add(projectionOp);
            return projectionOp;
        } else if (e.getTuples().size() == 1) {
            // A single tuple needs no union: its literals become the projection's column
            // expressions directly, with the same SYSTEM.ITER source and the same shard-key
            // handling as the empty case.
            final List<RexNode> literals = e.getTuples().get(0).stream().map(x -> (RexNode) x).collect(Collectors.toList());
            final CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(), null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"), e.getRowType(), literals, null, e.getRowType(), null, null,
                    plannerSettings, false, relOptCluster, false, null);

            // Inputs of a table function get a shard key
            if (processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if (shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }

            relList.add(projectionOp);
            return projectionOp;
        } else {

            final Map<String, String> optionsMap = new HashMap<>();

            // The CMAS setting overrides useCTAS, so with CMAS on, even a large literal set goes
            // through the union_all path below.
            if (useCTAS && !plannerSettings.isCMAS()) {
                optionsMap.put("is_result_table", "true");
                // See if we can treat it as a replicated set
                if (!EndpointOpUtil.isTrackType(e.getRowType()) && !processingTblFuncScanInputs) {
                    optionsMap.put("is_replicated", "true");
                }

                optionsMap.put("ttl", "-1");

                // The options set above go to the new table: result table, ttl -1, and replication
                // unless the row type is a track type or the rows feed a table function.
                final CreateTableOp tableOp = createTable(e.getRowType().getFieldList(), optionsMap, null);

                // Needed for CTAS
                final Type myType = EndpointOpUtil.getType(plannerSettings, e, e.getRowType().getFieldList(), false, null,
                        null);
                RelDataType tgtRowType = e.getRowType();

                if (e.getTuples().size() > 0) {
                    final Map<String, String> insertOptions = new HashMap<>();
                    // getInsertData may put entries into insertOptions; an empty map is passed on
                    // as null to the insert operator.
                    ArrayList<Object> data = getInsertData(e, myType, tgtRowType, insertOptions, Collections.emptySet());

                    final InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), tableOp,
                            tableOp.getOutputTableName(), data, insertOptions.isEmpty() ? null : insertOptions, null, false);
                    relList.add(insertRecordsOp);
                    return insertRecordsOp;
                } else {
                    return tableOp;
                }

            } else {

                // Union path: each tuple becomes one input of the set operation, as a list of
                // expression strings over SYSTEM.ITER, so VALUES (1,'a'),(2,'b') gives two inputs
                // with two expressions each.
                final List<List<String>> inputColumnNames = new ArrayList<>();
                final List<String> tableNames = new ArrayList<>();

                // Each tuple becomes one input of a union_all over SYSTEM.ITER
                for (int i = 0; i < e.getTuples().size(); i++) {
                    final List<RexNode> literals = e.getTuples().get(i).stream().map(x -> (RexNode) x).collect(Collectors.toList());
                    final List<String> columnNames = rexToStringConverter.convertExprsToStrList(null,
                            literals, ImmutableMap.of());
                    inputColumnNames.add(new ArrayList<>(columnNames));
                    tableNames.add("SYSTEM.ITER");
                }

                // union_all is the mode for the set operation
                optionsMap.put("mode", "union_all");

                // The output column names come from the Values row type, and the same result-table
                // prefix is used as for the single-row projection.
                final EndpointOperator setOp = new SetOp(getOperatorId(), null, getResultTableId("Project_"), tableNames,
                        inputColumnNames, getColumnNames(e.getRowType().getFieldList()), optionsMap, false,
                        null,
                        null
                );

                relList.add(setOp);
                return setOp;
            }
        }
    }

    /**
     * Returns "Aggregate_" with an optional prefix, for example "ShardedAggregate_" when
     * distributed ops are on, explain output is not in comparable mode, and the derived
     * distribution has candidate shard keys; any other derived state gives "Replicated".
     */
    private String getAggregateResultTableName(RelNode node) {
        String prefix = "";
        if (plannerSettings.isDistributedOpsEnabled()) {
            TalrotixRelDistributionContext relDistCtxt = TalrotixJoinUtils.getDerivedDistributionContextType(node, true);
            if (!plannerSettings.isComparableExplain()) {
                if (relDistCtxt.isDerived() && !relDistCtxt.getCandidateShardKeyList().isEmpty()) {
                    // sharded
                    prefix = "Sharded";
                } else {
                    // replicated
                    prefix = "Replicated";
                }
            }
        }
        return prefix + "Aggregate_";
    }

    /**
     * True if any of the columns traced from the proposed shard key through
     * Project and Calc inputs come from an OVER() expression.
     */
    private static boolean shardKeyDependsOnWindow(RelNode rel, List<Integer> keys) {
        // Traces each key position down through a chain of Project and Calc inputs: with keys [1]
        // and projections [$0, $2], position 1 maps to input column 2 on the next level, and a
        // ROW_NUMBER() OVER at that position returns true.
        List<Integer> cur = keys;
        RelNode src = rel;
        while (true) {
            final List<RexNode> exprs;
            if (src instanceof Project) {
                exprs = ((Project) src).getProjects();
            } else if (src instanceof Calc) {
                // A Calc's project list holds local references, so each one is expanded into a
                // full expression before it is checked for OVER or an input reference.
                final RexProgram prog = ((Calc) src).getProgram();
                exprs = new ArrayList<>();
                for (RexLocalRef ref : prog.getProjectList()) {
                    exprs.add(prog.expandLocalRef(ref));
                }
            } else {
                return false; // keys now reference the original source columns
            }
            final List<Integer> next = new ArrayList<>();
            for (int k : cur) {
                // A key outside the projection list cannot be traced further, so the method stops
                // and reports no window dependency.
                if (k >= exprs.size()) {
                    return false;
                }
                final RexNode ex = exprs.get(k);
                if (RexOver.containsOver(ex)) {
                    return true;
                }
                // A computed expression without OVER is not traced further, because its source
                // column can no longer be identified by index; the remaining keys are still checked.
                if (!(ex instanceof RexInputRef)) {
                    continue;
                }
                next.add(((RexInputRef) ex).getIndex());
            }
            cur = next;
            // Project and Calc are SingleRel subclasses, so the cast holds and the loop continues
            // on the single input with the remapped key positions.
            src = ((SingleRel) src).getInput();
        }
    }

    /**
     * Visits an Exchange; <br>
     * Creates the operator that redistributes the input
     *
     * @param e TalrotixExchange
     * @return the exchange operator
     */
    public EndpointOperator visit(TalrotixExchange e) {
        log.trace("visiting EXCHANGE clause:" + e.toString());
        // The cache is checked before the input is visited, so a shared exchange subtree is
        // converted only once and the same operator is returned to every consumer.
        if (equivMap.get(e) != null) {
            EndpointOperator cachedOp = equivMap.get(e);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        // The input is converted first, which puts its operators into relList ahead of the
        // exchange.
        EndpointOperator x = visitChild(0, e.getInput(), e);

        final StringBuilder shardKeys = new StringBuilder();
        boolean setReplicated = false;
        // Set when the shard key is derived from a window expression, so the
        // exchange must not be fused into the input projection
        boolean unsafeShardKeyFuse = false;

        final Map<String, String> options = new HashMap<>();
        // Projection hint options are copied here, but only the final branch, which wraps x in a
        // new redistribution projection, passes them on.
        if (plannerSettings.getProjectionHintOptions().isEmpty() == false) {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }

        // Special case to reuse projection for HASH redist
        TalrotixRelDistributionContext inputRelDistributionContext = null;
        // The legacy distribution check needs the derived context of the input; it is skipped for
        // SetOp inputs and when distributed ops are disabled, which leaves the context null.
        if (plannerSettings.isDistributedOpsEnabled() && !(x instanceof SetOp)) {
            RelNode input = e.getInput();
            if (input != null) {
                inputRelDistributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
            }
        }

        if (e.distribution.getType().equals(RelDistribution.Type.HASH_DISTRIBUTED)) {
            final List<Integer> distrKeys = e.getDistribution().getKeys();
            // With cascades distribution on, any resolved candidate placement that is a HASH on
            // exactly these key positions, in the same order, lets the input be returned
            // unchanged.
            if (plannerSettings.isUseCascadesDistribution()) {
                // CBO path: reuse the input when one of its resolved
                // placements is already a HASH on these keys
                for (ShardingTrait truth : PhysicalPlacement.resolveCandidates(e.getInput())) {
                    if (truth.getType() == ShardingTrait.Type.HASH
                            && truth.getKeys().equals(distrKeys)) {
                        // The feeding operation is already partitioned on this
                        // key - no extra exchange projection needed.
                        return x;
                    }
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived()
                    && !inputRelDistributionContext.isReplicated()) {
                // The legacy path only reuses the input when its flattened distribution is a
                // single HASH on identical keys; several distributions or a different key order
                // still add an exchange.
                final List<RelDistribution> inputDistributions = TalrotixJoinUtils
                        .flattenRelDistributionCtxDists2(inputRelDistributionContext, false);
                if (inputDistributions.size() == 1
                        && inputDistributions.get(0).getType() == RelDistribution.Type.HASH_DISTRIBUTED
                        && inputDistributions.get(0).getKeys().equals(distrKeys)) {
                    // The input is already partitioned by the right key
                    return x;
                }
            }
            // Key positions are turned into a comma-separated name list: with input fields [a, b,
            // c] and keys [2, 0], shardKeys becomes "c,a".
            final List<String> fieldList = getColumnNames(e.getInput().getRowType().getFieldList());

            for (int i = 0; i < distrKeys.size(); i++) {
                shardKeys.append(fieldList.get(distrKeys.get(i)));
                if (i + 1 < distrKeys.size()) {
                    shardKeys.append(",");
                }
            }

            // This check runs only on the cascades path; on the legacy path, unsafeShardKeyFuse
            // stays false, so the projection may be copied in place.
            if (plannerSettings.isUseCascadesDistribution()) {
                // A shard key derived from a window expression must not be
                // fused into the input projection
                unsafeShardKeyFuse = shardKeyDependsOnWindow(e.getInput(), distrKeys);
            }
        } else if (e.distribution.getType().equals(RelDistribution.Type.BROADCAST_DISTRIBUTED)) {
            // Broadcast is skipped when the input already resolves to BROADCAST on the cascades
            // path, or is derived as replicated on the legacy path.
            if (plannerSettings.isUseCascadesDistribution()) {
                // Input is already broadcast, nothing to do
                ShardingTrait truth = PhysicalPlacement.resolve(e.getInput());
                if (truth != null && truth.getType() == ShardingTrait.Type.BROADCAST) {
                    return x;
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived() && inputRelDistributionContext.isReplicated()) {
                // Input is already replicated, no need to do it again
                return x;
            }

            // For distribution types other than HASH and BROADCAST, this flag stays false and
            // shardKeys stays empty, so the projection branches below set an empty shard key.
            setReplicated = true;
        }

        // if we are broadcasting, and the current operator is a projection
        if ( setReplicated && (x instanceof CreateProjectionOp) && (x.getInput() instanceof AggregateOp)
                && ((CreateProjectionOp) x).isPlainColumnSelection()) {
            // we can skip the projection and pass the aggregate to the exchange op.
            x = x.getInput();
        }


        // Picks how the exchange is built: copy an existing projection, copy a replicated
        // aggregate, change the table created for a file or query insert, or wrap x in a new
        // redistribution projection.
        final EndpointOperator exchangeOperator;
        if (x instanceof CreateProjectionOp
                && ! ((CreateProjectionOp) x).isRedistributedProjection()
                && ! unsafeShardKeyFuse) {
            // Convert projection to exchange projection, switching inputs and outputs
            final Integer exchangeOpId =  getOperatorId();
            final String exchangeTableName = getResultTableId("Exchange_");
            // The copy gets a new operator id and a new Exchange_ output table, so the original
            // projection stays unchanged in relList and the copy writes the redistributed rows.
            exchangeOperator = ((CreateProjectionOp) x).copy(exchangeOpId);
            ((CreateProjectionOp)exchangeOperator).setOutputTableName(exchangeTableName);
            ((CreateProjectionOp)exchangeOperator).setOutputRelDistributionContext(e.relDistCtxt);
            if (setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }
        } else if (x instanceof AggregateOp && setReplicated) {
            // This branch is reached when a plain column-selection projection over an aggregate
            // was dropped above, or when x was an aggregate to begin with; the aggregate is copied
            // with a fresh id and a table name that carries the distribution prefix.
            final Integer aggOpId =  getOperatorId();
            final String aggTableName = getResultTableId(getAggregateResultTableName(e));
            AggregateOp replicatedAgg = ((AggregateOp) x).copy(aggOpId);
            replicatedAgg.setResultTableName(aggTableName);
            replicatedAgg.setRelDistributionContext(e.relDistCtxt);
            replicatedAgg.setReplicated();
            exchangeOperator = replicatedAgg;
        } else if (x instanceof InsertRecordsFromFilesOrQueryOp && x.getInput() != null
                && x.getInput() instanceof CreateTableOp) {
            // Modify the directly associated CreateTableOp
            if (setReplicated) {
                // The CreateTableOp already created for the insert is changed in place, so the
                // table is created replicated rather than being copied again after the load.
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                createTableOp.getOptions().put("is_replicated", "true");
            } else if (shardKeys != null && shardKeys.length() > 0) {
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                if (createTableOp.getInput() instanceof CreateTypeOp) {
                    CreateTypeOp createTypeOp = (CreateTypeOp)createTableOp.getInput();
                    // Each shard column that has an entry in the type's properties gets
                    // "shard_key" added to a copied list, which is then stored back; columns with
                    // no entry are skipped, and a property already present is not added twice.
                    for (String colName : shardKeys.toString().split(",")) {
                    	colName = colName.trim();
                        List<String> props = createTypeOp.properties.get(colName);
                        if (props == null) {
                            continue;
                        }
                        props = new ArrayList<>(props);
                        if (!props.contains("shard_key")) {
                            props.add("shard_key");
                        }
                        createTypeOp.properties.put(colName, props);
                    }
                }
            }
            // The insert is rebuilt with a new operator id but the same input, target table, file
            // paths and options, so it now loads into the table changed above.
            exchangeOperator = new InsertRecordsFromFilesOrQueryOp(
                    getOperatorId(), x.getInput(), x.getOutputTableName(),
                    ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths,
                    ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions,
                    ((InsertRecordsFromFilesOrQueryOp) x).options,
                    ((InsertRecordsFromFilesOrQueryOp) x).isParametrized,
                    ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists);
        } else {
            /*
             * Wrap x in the redist projection that hashes
             */
            exchangeOperator = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Exchange_"),
                    e.getRowType(), null,
                    null,
                    e.getRowType(), null,
                    options, plannerSettings, false,
                    relOptCluster, true, e.relDistCtxt);
            // The new projection reads x's output table through x as its input and writes an
            // Exchange_ table, either replicated or sharded on the key list built above.
            if (setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }
        }

        // The operator is recorded in both relList and equivMap, so later visits of this same
        // exchange node return it from the cache check at the top.
        relList.add(exchangeOperator);
        equivMap.put(e, exchangeOperator);
        return exchangeOperator;
    }

        /**
         * Handles ORDER BY, LIMIT and OFFSET. It tries, in order, to fold a pure limit into an
         * external load, record sort info on a metadata step, drop an unneeded pure sort, fold
         * into the root projection, and push into an aggregate. Whatever remains is set on a
         * copied or newly created projection.
         */
        @SuppressWarnings("Duplicates")
	public EndpointOperator visit(Sort e) {
            log.trace("Visting TalrotixSort node:" + e.toString());

            // A node reached a second time gets back the same step, re-added to the list if it is
            // no longer there.
            if (equivMap.get(e) != null) {
                EndpointOperator cachedOp = equivMap.get(e);
                // re-add the cached operator if it is not in the list yet
                if (!relList.contains(cachedOp)) {
                    relList.add(cachedOp);
                }
                return cachedOp;
            }
            EndpointOperator x = visitChild(0, e.getInput(), e);
            log.trace("TalrotixSort input node:" + x.toString());
            // A limit with no offset can cap an external load directly: LIMIT 10 sets both
            // max_records_to_load and batch_size to "10".
            if (RelOptUtil.isPureLimit(e) && !RelOptUtil.isOffset(e)) {
                 // Taken when the input is a load that has file paths or carries a
                 // datalake_catalog option.
                 if (x instanceof InsertRecordsFromFilesOrQueryOp && (((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths != null && ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths.size() > 0 || x.getOptions().containsKey("datalake_catalog"))) {
                    Map<String, String> externalOptions = new HashMap<>();
                    externalOptions.putAll(x.getOptions());
                    externalOptions.put("max_records_to_load", e.fetch.toString());
		    externalOptions.put("batch_size", e.fetch.toString());
                    // The load is rebuilt with copied options plus the cap; the old step is taken
                    // off the list and replaced, so the limit applies while loading.
                    EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),((InsertRecordsFromFilesOrQueryOp) x).getInput(), x.getOutputTableName(), ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths, ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions, externalOptions, false, ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists);
                    removeLastRel(x);
                    relList.add(loadOperator);
                    x = loadOperator;
                 } else if (x instanceof CreateProjectionOp && ((CreateProjectionOp) x).canBeFolded(false) && !((CreateProjectionOp) x).hasFilter() && x.getInput() != null && x.getInput() instanceof InsertRecordsFromFilesOrQueryOp && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths != null && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths.size() > 0) {
                    CreateProjectionOp projectionOp = (CreateProjectionOp) x;
                    InsertRecordsFromFilesOrQueryOp insertRecordsFromFilesOrQueryOp = (InsertRecordsFromFilesOrQueryOp) x.getInput();
                    Map<String, String> externalOptions = new HashMap<>();
                    externalOptions.putAll(insertRecordsFromFilesOrQueryOp.getOptions());
                    externalOptions.put("max_records_to_load", e.fetch.toString());
 		    externalOptions.put("batch_size", e.fetch.toString());
                    EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), insertRecordsFromFilesOrQueryOp.getInput(), insertRecordsFromFilesOrQueryOp.getOutputTableName(), insertRecordsFromFilesOrQueryOp.externalFilePaths, insertRecordsFromFilesOrQueryOp.createTableOptions, externalOptions, false, insertRecordsFromFilesOrQueryOp.errorIfExists);
                    EndpointOperator projectOperator = new CreateProjectionOp(getOperatorId(), loadOperator, projectionOp.getSsqInputs(),projectionOp.getInputTableName(),projectionOp.getOutputTableName(), projectionOp.getInputRowType(), projectionOp.getProjections(), projectionOp.getFilter(), projectionOp.getOutputRowType(), projectionOp.getProgram(),projectionOp.getOptions(), plannerSettings, projectionOp.isParametrized, relOptCluster, true, projectionOp.getOutputRelDistributionContext());
                    // Appending the load before the projection keeps the producer ahead of its
                    // consumer in the list.
                    removeLastRel(x);
                    relList.add(loadOperator);
                    relList.add(projectOperator);
                    x = projectOperator;
                }
            }
            Map<String, String> options = new HashMap<>();
            // True for ORDER BY alone; such a sort only matters where row order reaches the
            // result.
            boolean sortOnly = e.offset == null && e.fetch == null;
            boolean consumedInAggregate = false;
            boolean limitOnly = RelOptUtil.isPureLimit(e);
            // With a limit or offset over a metadata step (bare or under a projection), the sort
            // is recorded on that step, and the step still flows on to the checks below.
            if (!sortOnly && (x instanceof PopulateMDTablesOp || (x instanceof CreateProjectionOp && x.getInput() instanceof PopulateMDTablesOp))) {
                PopulateMDTablesOp metadataOp = null;
                List<RelFieldCollation> relFieldCollations = null;
                List<String> expressions = null;
                String offset = "";
                String limit = "";
                if (x instanceof CreateProjectionOp) {
                    CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
                    if (createProjectionOp.getInput() instanceof PopulateMDTablesOp) {
                        metadataOp = (PopulateMDTablesOp) createProjectionOp.getInput();
                        relFieldCollations = e.getCollation().getFieldCollations();
                        expressions = createProjectionOp.getExprList();
                    }
                } else if (e.getInput() instanceof TableScan) {
                    metadataOp = (PopulateMDTablesOp) x;
                    relFieldCollations = e.getCollation().getFieldCollations();
                    expressions = e.getInput().getRowType().getFieldNames();
                }
                if (e.fetch != null) {
                    if (e.offset != null) {
                        // The limit sent covers every row through the end of the page: OFFSET 5
                        // FETCH 10 gives limit "15".
                        limit = String.valueOf(Long.parseLong(e.offset.toString()) + Long.parseLong(e.fetch.toString()));
                    } else {
                        limit = e.fetch.toString();
                    }
                }
                if (metadataOp != null) {
                    metadataOp.setSortInfo(relFieldCollations, expressions, offset, limit);
                }
            }
            // A pure sort below the top of the stack adds no step unless a paging table is needed
            if (sortOnly && !stack.getLast().r.equals(e) && (!plannerSettings.isPagingTableNeeded() || plannerSettings.isCTAS())) {
                return x;
            }
            // A sort directly under the root Calc is folded into the input projection
            if (stack.peek() != null && stack.peek().parent instanceof Calc && stack.peek().parent.equals(rootNode)) {
                if (x instanceof CreateProjectionOp) {
                    CreateProjectionOp createProjectionOp = (CreateProjectionOp)x;
                    // Folds only when the projection has no sort key, limit or offset yet and the
                    // sort has no offset. Working on a copy leaves the original step unchanged for
                    // other users.
                    if (e.offset==null&& createProjectionOp.getSortKey().isEmpty() && createProjectionOp.getLimit() == null && createProjectionOp.getOffset() == null) {
                        createProjectionOp = copyForSortFold(createProjectionOp);
                        x = createProjectionOp;
                        createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), e.offset, e.fetch, false);
                    }
                }
                // An aggregate input goes on to the aggregate push-down below; any other step is
                // returned as it is.
                if (!(x instanceof AggregateOp)) {
                    return x;
                }
            }
            CreateProjectionOp createProjectionOp = null;
            if (x instanceof CreateProjectionOp) {
                createProjectionOp = (CreateProjectionOp) x;
            } else if (x instanceof AggregateOp && (e.getInput() instanceof Aggregate || equivMap.get(e.getInput()) instanceof AggregateOp)) {
                RelNode inputNode = e.getInput();
                if (!(e.getInput() instanceof Aggregate)) {
                    inputNode = inputNode.getInput(0);
                }
                String limit = "-9999";
                String offset = "0";
                if (e.fetch != null) {
                    limit = rexToStringConverter.convertExprToStr(null, e.fetch, new HashMap<>());
                }
                if (e.offset != null) {
                    offset = rexToStringConverter.convertExprToStr(null, e.offset, new HashMap<>());
                }
                // Sort keys index the aggregate's aliases, which a KI_REPLICATE_GROUP_BY call
                // leaves one short; such a sort stays a step of its own.
                boolean canPushDownLimit = ((AggregateOp) x).getAliasList().size() == inputNode.getRowType().getFieldCount();
                // The aggregate node's distribution context says whether the aggregate is
                // replicated, which setSortInfo takes into account.
                boolean is_replicated_aggr = ((TalrotixAggregate) inputNode).relDistCtxt.isReplicated();
                AggregateOp aggregateCpy = ((AggregateOp) x).copy(getOperatorId());
                // setSortInfo is tried on a copy and reports whether the aggregate can absorb the
                // sort; if it cannot, the original step is untouched.
                consumedInAggregate = canPushDownLimit && aggregateCpy.setSortInfo(e.getCollation().getFieldCollations(),is_replicated_aggr, offset, limit);
                if (consumedInAggregate) {
                        // For a limit, or a sort that is not the root, the copy becomes its own
                        // step with a fresh id and result table, is cached for this sort and is
                        // returned.
                        if (limitOnly || !e.equals(rootNode)) {
                                Integer keptId = getOperatorId();
                                String keptTableName = getResultTableId(getAggregateResultTableName(e));
                                aggregateCpy.setOperatorId(keptId);
                                aggregateCpy.setResultTableName(keptTableName);
                                relList.add(aggregateCpy);
                                equivMap.put(e, aggregateCpy);
                                return aggregateCpy;
                        }
                        // A root sort with ordering moves the copy's options, offset, limit and
                        // replication flag onto the original aggregate, and the projection below
                        // still applies the final order.
                        AggregateOp origAggr = (AggregateOp)x;
                        origAggr.options = aggregateCpy.options;
                        origAggr.setOffset(aggregateCpy.getOffset());
                        origAggr.setLimit(aggregateCpy.getLimit());
                        origAggr.getRelDistributionContext().setReplicated(aggregateCpy.getRelDistributionContext().isReplicated());
                }
            }
                // A sort keyed on the global BM25 score forces the projection to be materialized.
                boolean bm25GlobalSortKey = x instanceof CreateProjectionOp
                                && ((CreateProjectionOp) x).sortKeyReferencesBM25Global(e.getCollation().getFieldCollations());
                if (bm25GlobalSortKey) {
                        ((CreateProjectionOp) x).setForceMaterialization(true);
                }
            // A new projection is needed when the input is not a projection, or when it cannot be
            // folded and either this is not CTAS or the sort key is the global BM25 score. The new
            // projection reads the input's output table with the sort's row type as both input and
            // output.
            if (!(x instanceof CreateProjectionOp) || ((x instanceof CreateProjectionOp && !((CreateProjectionOp) x).canBeFolded(true)) && (!plannerSettings.isCTAS() || bm25GlobalSortKey))) {
                createProjectionOp = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Projection_"), e.getRowType(), null, null, e.getRowType(), null, options, plannerSettings, false, relOptCluster, true, ((TalrotixSort) e).relDistCtxt);
                relList.add(createProjectionOp);
                equivMap.put(e, createProjectionOp);
            }else{
                // A foldable input projection is copied so that the sort is never written onto the
                // input step itself.
                if(createProjectionOp == x)
                    createProjectionOp = copyForSortFold(createProjectionOp);
            }

            // The aggregate already applied the offset and limit, so only the ordering is set
            // here; passing the offset again would skip rows twice.
            if (consumedInAggregate && e.equals(rootNode)) {
                createProjectionOp.setOutputColumnNames(outputColumnNames, false);
                createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), null, null, false);
            } else {
                if (e.equals(rootNode)) {
                    createProjectionOp.setOutputColumnNames(outputColumnNames, false);
                }
                createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), e.offset, e.fetch, false);
                // Lets the projection consider top-values index access for this sort.
                createProjectionOp.setTopValuesIndexAccess(e, rootSchema, false);
                equivMap.put(e, createProjectionOp);
            }
            // The same projection is returned and cached, so a later visit of this sort reuses it.
            return createProjectionOp;
        }

        /**
         * Copies the projection with a fresh operator id and a new Project_ result table, appends
         * the copy to relList and returns it.
         */
        private CreateProjectionOp copyForSortFold(CreateProjectionOp x) {
            CreateProjectionOp cpy = x.copy(getOperatorId());
            cpy.setOutputTableName(getResultTableId("Project_"));
            relList.add(cpy);
            return cpy;
        }

	/**
	 * Recursive union: the seed input is converted, a transient result table is created, and the
	 * recursive view's query text is looked up by the transient table's qualified name and row
	 * type. A missing or empty query throws.
	 */
	public EndpointOperator visit(TalrotixRepeatUnion e) 
        {
            log.trace("visiting Union:" + e.toString());
            EndpointOperator x = visitChild(0, e.getInput(0), e);
            Map<String,String>ct_options = new HashMap<String,String>();
            ct_options.put("is_result_table", "true");
            EndpointOperator resultTableOp = createTable(e.getRowType().getFieldList(), ct_options, null); //create transient result table

            TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) e.getCluster().getPlanner().getContext();
            // The lookup key pairs the string form of the qualified name list with the row type,
            // so both must match the registered view.
            String qualifiedQuery = plannerContext.getRecursiveViews().get(new Pair<>( e.getTransientTable().getQualifiedName().toString(),e.getTransientTable().getRowType()));
            if (qualifiedQuery != null && !qualifiedQuery.isEmpty())
            {
               List<EndpointOperator> inputs = new ArrayList<EndpointOperator>();

               // Order matters: the seed step comes first, then the table that grows with each
               // iteration.
               inputs.add(x); //seeds 
               inputs.add(resultTableOp); //expanding table

               Map <String, String>options = new HashMap<String,String>();
               if(!e.all)
                  options.put("mode", "union");
               // Strips the brackets from the list's string form: the name list [s, t] is passed
               // as "s, t".
               options.put ("with_result_table_name", e.getTransientTable().getQualifiedName().toString().replaceAll("\\[","").replaceAll("\\]",""));
               final List<String> objectNames  = new ArrayList<>();

               // Walks the recursive term (the first input of input 1) and collects the names of
               // metadata tables it scans; scans of other kinds use the default traversal.
               RelShuttle visitor = new RelShuttleImpl() {
                   @Override
                   public RelNode visit(TableScan relNode) { 
                       if(relNode instanceof TalrotixTableScan){
                           List<String> tableNames = relNode.getTable().getQualifiedName();
                           TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
                           if(table!=null && table.isMetadataTable()){
                               objectNames.add(table.getQualifiedTableName());
                           }
                           return relNode;
                       }else {
                           return super.visit(relNode);
                       }
                   }
               };
               visitor.visit(e.getInput(1).getInput(0));
               // use_mv is "false" when the recursive term reads any metadata table, and "true"
               // otherwise.
               if(!objectNames.isEmpty()){
                   options.put("use_mv","false");
               }else{
                   options.put("use_mv","true");
               }
               options.put("current_schema",plannerSettings.getDefaultSchema());
               // The step reads the seed and result-table steps and writes into the result table's
               // output table.
               RepeatUnionOp repeatUnionOp = new RepeatUnionOp(getOperatorId(), inputs, qualifiedQuery, resultTableOp.getOutputTableName(), options, false);
               
               relList.add(repeatUnionOp);
               return repeatUnionOp;

            }
            else
               throw new RuntimeException("Internal error while processing recursive view: "+ e.getTransientTable().getQualifiedName());

            
        }

        /**
         * Remote query spool: its input is never visited. A transient table is created and filled
         * by a load whose options carry the remote query and the data source name.
         */
        public EndpointOperator visit(TalrotixRemoteQuerySpool e) {
            Map<String, String> externalTableOptions = new HashMap<>();
            externalTableOptions.put("remote_query", e.remoteQuery);
            externalTableOptions.put("datasource_name", e.dataSourceName);

            EndpointOperator createTable = createTable(e.getRowType().getFieldList(), new HashMap<>(), null); //create transient result table
            // The load has no file paths and no create-table options, and takes the new table as
            // both its input and its target.
            EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), createTable, createTable.getOutputTableName(), new ArrayList<>(), new HashMap<>(), externalTableOptions, false, false);

            relList.add(insertRecordsFromFilesOp);
            return  insertRecordsFromFilesOp;
        }

	/**
	 * Spool: the input is converted, then copied through an identity projection that references
	 * every field by position and is forced to materialize into its own Project_ table.
	 */
	public EndpointOperator visit(TalrotixSpool e) {
		log.trace("visiting Spool:" + e.toString());
		EndpointOperator x = visitChild(0, e.getInput(0), e);
		List<RexNode> inputFields = new ArrayList<>();
                RexBuilder rexBuilder = relOptCluster.getRexBuilder();
		// One input reference per output field, so a three-field row gives $0, $1, $2.
		for(int i=0; i<e.getRowType().getFieldCount();i++){
			RexInputRef inputRef = rexBuilder.makeInputRef(e.getInput(), i);
			inputFields.add(inputRef);
		}

		CreateProjectionOp projectOp = new CreateProjectionOp(getOperatorId(), x, new ArrayList<>(), x.getOutputTableName(), getResultTableId("Project_"), e.getRowType(), inputFields, null, e.getRowType(), null, new HashMap<>(), plannerSettings, false, relOptCluster, true, e.relDistCtxt);
                projectOp.setForceMaterialization(true);
		relList.add(projectOp);
		return projectOp;
	}

	// Runtime filter source: adds a GetRecordsByColumnOp on the key column that saves the
	// key values in 'binary' form under the filter tag. The input step is passed through.
	public EndpointOperator visit(TalrotixRuntimeFilterSource e) {
		log.trace("Visiting RuntimeFilterSource:" + e.toString());
		EndpointOperator x = visitChild(0, e.getInput(0), e);

		TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) e.getCluster().getPlanner().getContext();
		// The planner context holds the runtime filters keyed by tag; a source with no registered
		// filter adds nothing.
		RuntimeFilterInjector.RuntimeFilter filter = plannerContext.getRuntimeFilters().get(e.tag);
		// no filter for this tag, or its key step is already registered
		if (filter == null || runtimeFilterKeySteps.containsKey(e.tag)) {
			return x;
		}

		// Resolves the key field index to the column name the input step actually outputs.
		String column = outputColumnName(x, e.getInput(0), e.key);
		// Reads the key column in binary form with at most maxValues + 1 records from offset "0";
		// for maxValues 1000 the limit is "1001".
		GetRecordsByColumnOp keysOp = new GetRecordsByColumnOp(getOperatorId(), x, null, x.getOutputTableName(),
				ImmutableList.of(column), Long.toString(filter.maxValues + 1L), "0", "binary", new HashMap<>(), false);
		Map<String, String> operatorOptions = new HashMap<>();
		operatorOptions.put("save_rf_by_tag", e.tag);
		operatorOptions.put("rf_max_values", Integer.toString(filter.maxValues));
		// the probe-side NDV is sent as 0 when the runtime filter is forced
		operatorOptions.put("rf_probe_ndv",
				Long.toString(plannerSettings.isRuntimeFilterForce() ? 0L : (long) filter.probeKeyNdv));
		keysOp.setOperatorOptions(operatorOptions);

		relList.add(keysOp);
		// Registering the tag makes any later source with the same tag return early, so each tag
		// gets one key step.
		runtimeFilterKeySteps.put(e.tag, keysOp);
		// The input step, not the key step, is returned, so consumers above read the same data as
		// before.
		return x;
	}

	// The output column name a producer step registered for input field 'index' of 'rel'.
	private static String outputColumnName(EndpointOperator op, RelNode rel, int index) {
		List<String> names = null;
		if (op instanceof CreateProjectionOp) {
			names = ((CreateProjectionOp) op).getOutputColumnNames();
		} else if (op instanceof AggregateOp) {
			names = ((AggregateOp) op).getAliasList();
		} else if (op instanceof SetOp) {
			names = ((SetOp) op).getOutputColumnNames();
		} else if (op instanceof JoinOp){
			names = ((JoinOp) op).columnNames;
		}
		String name = (names != null && index < names.size()) ? names.get(index)
				: rel.getRowType().getFieldNames().get(index);
		// strip an "expr AS alias" form down to the alias
		int as = name.toUpperCase().lastIndexOf(" AS ");
		return (as >= 0 ? name.substring(as + 4) : name).trim();
	}

	// Reorders the steps so that each runtime filter producer (a step with a
	// 'save_rf_by_tag' option) comes before the steps whose encoded request references
	// its tag, and every step after its inputs; the original order is kept otherwise.
	// Returns the list unchanged when there are no producers or the dependencies form a cycle.
	private List<EndpointOperator> orderRuntimeFilterProducers(List<EndpointOperator> operatorList) {
		// If two steps save the same tag, the later one in the list is the producer kept for it.
		Map<String, EndpointOperator> producers = new HashMap<>();
		for (EndpointOperator op : operatorList) {
			Map<String, String> options = op.getOperatorOptions();
			String tag = (options == null) ? null : options.get("save_rf_by_tag");
			if (tag != null) {
				producers.put(tag, op);
			}
		}
		if (producers.isEmpty()) {
			return operatorList;
		}
		// Only tags of the form $RF_ followed by digits are recognised in encoded requests.
		Pattern tagPattern = Pattern.compile("\\$RF_\\d+");
		Map<EndpointOperator, List<EndpointOperator>> before = new IdentityHashMap<>();
		// A step's dependencies are its inputs, its subquery inputs and the producers of every tag
		// found in its encoded request; a producer is never its own dependency.
		for (EndpointOperator op : operatorList) {
			List<EndpointOperator> deps = new ArrayList<>();
			if (op.getInputs() != null) {
				deps.addAll(op.getInputs());
			}
			if (op.getSsqInputs() != null) {
				deps.addAll(op.getSsqInputs());
			}
			try {
				// ISO-8859-1 maps each byte to one character, so any byte sequence decodes and
				// ASCII tags keep their text.
				Matcher tags = tagPattern.matcher(new String(op.getAvroEncodedRequest(), StandardCharsets.ISO_8859_1));
				while (tags.find()) {
					EndpointOperator producer = producers.get(tags.group());
					if (producer != null && producer != op) {
						deps.add(producer);
					}
				}
			} catch (Exception ex) {
				// a step whose encoded form cannot be read contributes no tag deps
			}
			before.put(op, deps);
		}
		Set<EndpointOperator> inList = Collections.newSetFromMap(new IdentityHashMap<>());
		inList.addAll(operatorList);
		List<EndpointOperator> ordered = new ArrayList<>(operatorList.size());
		Set<EndpointOperator> placed = Collections.newSetFromMap(new IdentityHashMap<>());
		// Each pass places the first ready step in original order, then restarts the scan;
		// dependencies that are not in the list are ignored. For example, [A references $RF_1, P
		// saves $RF_1] becomes [P, A].
		while (ordered.size() < operatorList.size()) {
			boolean progress = false;
			for (EndpointOperator op : operatorList) {
				if (placed.contains(op)) {
					continue;
				}
				boolean ready = true;
				for (EndpointOperator dep : before.get(op)) {
					if (inList.contains(dep) && !placed.contains(dep)) {
						ready = false;
						break;
					}
				}
				if (ready) {
					ordered.add(op);
					placed.add(op);
					progress = true;
					break;
				}
			}
			// A full pass with nothing ready means no remaining step can ever become ready.
			if (!progress) {
				// cyclic dependency: keep the original order
				return operatorList;
			}
		}
		return ordered;
	}

        /**
         * Table spool: converts the input and returns its step unchanged.
         */
        public EndpointOperator visit(TalrotixTableSpool e){
            log.trace("Visiting TableSpool:" + e.toString());
            EndpointOperator x = visitChild(0, e.getInput(0), e);
            // the table spool adds no step of its own
            return x;
        }


    /**
     * Visits every input of the set node in order, records one source table name and one
     * projection list per input, picks the mode and options from kind and the node's flags, then
     * builds, registers and caches one SetOp.
     */
    private EndpointOperator buildSetOperatorEndpoints(RelNode setNode, SqlKind kind)
    {
      ArrayList<String> tableNames = new ArrayList<String>();
      List<List<String>> projectionsList = new ArrayList<List<String>>();
      List<EndpointOperator> inputOperatorList = new ArrayList<EndpointOperator>();
      multiTableOpCounter++;
      boolean isParameterized = false;

      log.debug("Building set operator endpoint");

      // A node converted earlier returns its cached operator and is re-added to relList only if it
      // is not already there, so the list never holds it twice.
      if( equivMap.get(setNode) != null ) {
        EndpointOperator eop = equivMap.get(setNode);
        if( !relList.contains(eop) )
        {
          relList.add(eop);
        }
        multiTableOpCounter--;
        return eop;
      }

      // Children are converted before the SetOp exists, so their operators reach relList first and
      // the SetOp always follows its inputs.
      for (int i=0;i<setNode.getInputs().size();++i)
      {
        EndpointOperator childOp = visitChild(i, setNode.getInputs().get(i), setNode);
        log.trace("set operator child:" + i + " node: " + childOp.toString());

        // This flag is set before the folding test below, so it still applies when the projection
        // is not folded.
        if (childOp instanceof CreateProjectionOp && ((CreateProjectionOp)childOp).projectionReferencesBM25Global()) {
            // A projection referencing a bm25 global table is flagged for explicit materialization
            ((CreateProjectionOp)childOp).setForceMaterialization(true);
        }

      	String tableName;
      	List<String> currentProjectList;
      	/*
      	 * Check whether the input is a foldable, unfiltered CreateProjectionOp with an
      	 * input of its own, so that its projection can be merged into the set operator
      	 */

        if (childOp instanceof CreateProjectionOp &&
                ((CreateProjectionOp)childOp).canBeFolded(false) &&
                childOp.getInput() != null &&
                !((CreateProjectionOp)childOp).hasFilter())
        {
          //Input side merge of two projections. We need to use the input table name
          //and expression list from the child node, and use the child's input as the operator input
          CreateProjectionOp createProjChild = (CreateProjectionOp)childOp;
          // Folding skips the child projection: for child P over input T, the set operation reads
          // T's output table using P's expression list and depends on T instead of P.
          tableName = createProjChild.getInput().getOutputTableName();
          currentProjectList = createProjChild.getExprList();
          // The grandchild, not the child projection, becomes the dependency in the folded case.
          inputOperatorList.add(childOp.getInput());
          // Only a folded child sets this; once one folded child is parametrized the set
          // operation stays so, and non-folded children leave it as it was.
          isParameterized = isParameterized || createProjChild.isParametrized();
        }
        else //Regular case: InputSide projection is not possible between the parent set operator and the child
        {
          //Input side projection is not possible. Keep the current child's output table name and expression list
          tableName = childOp.getOutputTableName();
          // A ScanOp is not listed as an input operator, yet its output table name is still
          // recorded below.
          if (!(childOp instanceof ScanOp))
            inputOperatorList.add(childOp);
          // Use the child's own column names
          currentProjectList = getColumnNames(setNode.getInputs().get(i).getRowType().getFieldList());
        }

        // tableNames and projectionsList grow together, so index k of each always describes input
        // k.
        tableNames.add(tableName);
        projectionsList.add(currentProjectList);
      }

      // We ask the SetOp for the field list and turn it into a vector of
      // strings, containing the column names.
      List<String> finalProjectionList = getColumnNames(setNode.getRowType().getFieldList());

      // Options are filled per kind; a kind other than UNION, INTERSECT or EXCEPT leaves the map
      // without a mode.
      Map<String, String> optionsMap = new HashMap<String, String>();

      // Union sets mode to union_all or union; intersect and except likewise append _all when the
      // node's all flag is set.
      if (kind.equals(SqlKind.UNION)) {
        if( ((Union)setNode).all ) {
          optionsMap.put("mode", "union_all");
          // Virtual union is requested only when enabled in the planner settings, the node lacks
          // the ki_hint_no_virtual_union hint (case-insensitive) and at least one input table is
          // not SYSTEM.ITER; two SYSTEM.ITER inputs therefore get no virtual_union.
          if( plannerSettings.isVirtualUnionEnabled()
            && !((Union) setNode).getHints().stream().anyMatch(h -> h.hintName.equalsIgnoreCase("ki_hint_no_virtual_union"))
            && !tableNames.stream().allMatch(name -> name.equals("SYSTEM.ITER")) )
          {
            optionsMap.put("virtual_union", "true");
          }
        } else {
          optionsMap.put("mode", "union");
        }

        // partial_distinct depends only on the physical union's flag, so it can accompany either
        // union or union_all.
        if ((setNode instanceof TalrotixPUnion) && ((TalrotixPUnion)setNode).partialDistinct)
          optionsMap.put("partial_distinct", "true");

      } else if (kind.equals(SqlKind.INTERSECT)) {
        // The casts are sound because kind INTERSECT or EXCEPT is expected to come with an
        // Intersect or Minus node.
        if( ((Intersect)setNode).all )
          optionsMap.put("mode", "intersect_all");
        else
          optionsMap.put("mode", "intersect");
      } else if (kind.equals(SqlKind.EXCEPT)) {
        if( ((Minus)setNode).all )
          optionsMap.put("mode", "except_all");
        else
          optionsMap.put("mode", "except");
      }

      // Stays null for any set node that is not one of the three physical set-operator classes.
      TalrotixRelDistributionContext distContext = null;

      if( setNode instanceof TalrotixPUnion )
        distContext = ((TalrotixPUnion)setNode).relDistCtxt;
      else if( setNode instanceof TalrotixPIntersect )
        distContext = ((TalrotixPIntersect)setNode).relDistCtxt;
      else if( setNode instanceof TalrotixPMinus )
        distContext = ((TalrotixPMinus)setNode).relDistCtxt;

      // The result table id is generated with the SetOp_ prefix; the original set node is passed
      // along with the collected lists.
      SetOp setOp = new SetOp( getOperatorId(),
                               inputOperatorList,
                               getResultTableId("SetOp_"),
                               tableNames,
                               projectionsList,
                               finalProjectionList,
                               optionsMap,
                               isParameterized,
                               distContext,
                               setNode ) ;

      // Registering in both structures makes a later visit of the same node take the cache branch
      // at the top.
      relList.add(setOp);
      equivMap.put(setNode, setOp);
      // Lowered here and on the cache-hit return above, closing the section opened on entry.
      multiTableOpCounter--;

      return setOp;
    }

    /**
     * Attempts to parse a string value into an epoch time in milliseconds.
     * Supports parsing as:
     * - Timestamp literal, otherwise
     * - Date literal, otherwise
     * - Time literal
     *
     * @return The epoch time in milliseconds, or null if the string could not be parsed
     */
    private Long stringToEpochMillis(RexBuilder rexBuilder, String str) {

        // Formats are tried in a fixed order, timestamp then date then time, and the first one
        // that parses wins.
        RelDataTypeFactory tf = rexBuilder.getTypeFactory();

        // Attempt to parse a timestamp
        try {
            // Any exception or assertion error from parsing counts as failure and moves on to the
            // next format.
            RelDataType type = tf.createSqlType(SqlTypeName.TIMESTAMP);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.TIMESTAMP, str);
            return lit.getValueAs(Long.class);
        } catch (Exception | AssertionError ex) {
        }

        // Attempt to parse a date
        try {
            // Converts days since epoch to millis
            RelDataType type = tf.createSqlType(SqlTypeName.DATE);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.DATE, str);
            int daysSinceEpoch = lit.getValueAs(Integer.class);
            // The long constant makes the product long: 20000 days gives 1,728,000,000,000 ms,
            // which would overflow an int.
            return daysSinceEpoch * 86400000L;
        } catch (Exception | AssertionError ex) {
        }

        // Attempt to parse a time
        try {
            // Value is milliseconds of the day
            RelDataType type = tf.createSqlType(SqlTypeName.TIME);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.TIME, str);
            int millisOfDay = lit.getValueAs(Integer.class);
            // A time gives milliseconds since midnight, with no date part, so 01:00:00 gives
            // 3600000.
            return (long)millisOfDay;
        } catch (Exception | AssertionError ex) {
        }

        // Reached only when all three parses failed.
        return null;
    }

    /**
     * Result of detecting and stripping the KI_DEFAULT marker from an INSERT input.
     * values is the original Values or a synthetic Values built from a Project or
     * Calc over a Values, whose DEFAULT markers have been replaced with typed NULL
     * literals. defaultMarkerCols is the set of column positions (0-based) that were
     * marked DEFAULT.
     */
    private static final class UnwrappedInsert {
      /**
       * Either the caller's own Values or the synthetic one built with NULLs at the default
       * positions.
       */
      final Values values;
      /**
       * Empty for a plain VALUES input; otherwise holds every projection position that was a
       * default marker.
       */
      final Set<Integer> defaultMarkerCols;
      UnwrappedInsert(Values values, Set<Integer> defaultMarkerCols) {
        this.values = values;
        this.defaultMarkerCols = defaultMarkerCols;
      }
    }

    /** Strips wrapping CASTs so a CAST(DEFAULT AS T) marker is detected too. */
    private static RexNode stripCasts(RexNode n) {
      // Loops so nested casts are removed too, e.g. CAST(CAST(x AS A) AS B) gives x.
      while (n instanceof RexCall && n.isA(SqlKind.CAST)) {
        n = ((RexCall)n).getOperands().get(0);
      }
      return n;
    }

    /** True if the (possibly cast-wrapped) expression is the KI_DEFAULT marker. */
    private static boolean isDefaultMarker(RexNode n) {
      n = stripCasts(n);
      // The operator is compared by reference against the single KI_DEFAULT instance.
      return n instanceof RexCall
          && ((RexCall)n).getOperator() == TalrotixSqlOperatorTable.KI_DEFAULT;
    }

    /**
     * A non-empty Values input is returned as is, with no DEFAULT columns.
     * If the input is a Project (or unfiltered Calc) over a non-empty Values and
     * carries one or more KI_DEFAULT markers, returns an equivalent Values with each
     * marker replaced by a typed NULL literal (so the generic conversion path can
     * process it), along with the set of column positions that were DEFAULT.
     * Returns null otherwise.
     */
    private UnwrappedInsert tryUnwrapInsertInput(RelNode input) {
      // Case 1: the input is a Values directly (VALUES (...)).
      if (input instanceof Values) {
        // An empty VALUES list gives null, the same as an unsupported input.
        Values values = (Values) input;
        if (values.getTuples().size() > 0) {
          return new UnwrappedInsert(values, Collections.emptySet());
        }
        return null;
      }
      // Case 2: a Project (or Calc) over a Values (SELECT ... FROM VALUES).
      List<RexNode> projItems;
      RelNode below;
      RelDataType projRowType;
      // Both branches set the same three variables: the projection items, the node below and the
      // output row type.
      if (input instanceof Project) {
        Project proj = (Project) input;
        projItems = new ArrayList<>(proj.getProjects());
        below = proj.getInput();
        projRowType = proj.getRowType();
      } else if (input instanceof Calc) {
        // Inline the Calc's projections, expanding its local references.
        Calc calc = (Calc) input;
        RexProgram prog = calc.getProgram();
        // A Calc with a condition could drop rows, so rewriting it as plain VALUES would change
        // the result.
        if (prog.getCondition() != null) {
          return null; // don't fold a filtered Calc
        }
        projItems = new ArrayList<>();
        for (RexLocalRef ref : prog.getProjectList()) {
          // Expanding local refs turns each output into a full expression over the Calc's input,
          // comparable to a Project item.
          projItems.add(prog.expandLocalRef(ref));
        }
        below = calc.getInput();
        projRowType = calc.getRowType();
      } else {
        return null;
      }
      // Only one level of Project or Calc directly above a non-empty Values is handled.
      if (!(below instanceof Values)) {
        return null;
      }
      Values valuesIn = (Values) below;
      if (valuesIn.getTuples().isEmpty()) {
        return null;
      }
      // colCount is the projection's width, which can differ from the width of the Values rows.
      int colCount = projItems.size();
      // Identify the DEFAULT columns and check that every (non-default) item in the
      // projection is a simple input/field reference or literal the generic Values path
      // can already handle. If anything else is present, leave the node untouched.
      boolean[] isDefault = new boolean[colCount];
      boolean anyDefault = false;
      for (int c = 0; c < colCount; c++) {
        if (isDefaultMarker(projItems.get(c))) {
          isDefault[c] = true;
          anyDefault = true;
          continue;
        }
        RexNode e = stripCasts(projItems.get(c));
        // Any computed expression, such as a function call, aborts the rewrite, because it would
        // have to be evaluated to become a literal.
        if (!(e instanceof RexLiteral) && !(e instanceof RexInputRef)
            && !(e instanceof RexFieldAccess)) {
          return null;
        }
      }
      // Without a marker the rewrite would change nothing, so null sends the caller down its usual
      // path.
      if (!anyDefault) {
        return null;
      }
      RexBuilder rexBuilder = input.getCluster().getRexBuilder();
      List<RelDataTypeField> projFields = projRowType.getFieldList();
      // Rebuild each VALUES row against the projection so DEFAULT columns become typed
      // NULL literals and column references become the source row's literals.
      List<ImmutableList<RexLiteral>> newTuples = new ArrayList<>();
      // Each source row yields one new row of exactly colCount literals.
      for (List<RexLiteral> srcRow : valuesIn.getTuples()) {
        List<RexLiteral> newRow = new ArrayList<>();
        for (int c = 0; c < colCount; c++) {
          if (isDefault[c]) {
            // The NULL takes the projection column's type, so the synthetic row still matches
            // projRowType.
            newRow.add(rexBuilder.makeNullLiteral(projFields.get(c).getType()));
          } else {
            RexNode e = stripCasts(projItems.get(c));
            // Resolve a reference to the leaf VALUES row: a RexInputRef indexes by
            // ordinal, a field access is resolved to its field's ordinal.
            int srcIdx = -1;
            if (e instanceof RexInputRef) {
              srcIdx = ((RexInputRef) e).getIndex();
            } else if (e instanceof RexFieldAccess) {
              // A field access is resolved by the accessed field's index alone.
              srcIdx = ((RexFieldAccess) e).getField().getIndex();
            }
            if (srcIdx >= 0) {
              // For projection [$1, DEFAULT, 'x'] over row (10, 20), the new row is (20, NULL,
              // 'x').
              newRow.add(srcRow.get(srcIdx));
            } else {
              // Reached only for a literal, since the check above allowed nothing else; casts
              // around it were already stripped.
              newRow.add((RexLiteral) e);
            }
          }
        }
        newTuples.add(ImmutableList.copyOf(newRow));
      }
      // The synthetic node uses the projection's row type, so column names and types match the
      // rewritten input.
      Values synthetic = LogicalValues.create(input.getCluster(), projRowType,
          ImmutableList.copyOf(newTuples));
      Set<Integer> defaultCols = new HashSet<>();
      for (int c = 0; c < colCount; c++) {
        if (isDefault[c]) defaultCols.add(c);
      }
      return new UnwrappedInsert(synthetic, defaultCols);
    }

    /**
     * Builds one GenericRecord of tgtType per tuple, converting each field by source family and
     * target Java type; when columns are defaulted or kept as strings it then rebuilds the records
     * under a narrowed type and records that schema in options.
     */
    private ArrayList<Object> getInsertData(Values node, Type tgtType,
                                            RelDataType tgtRowType,
                                            Map<String, String> options,
                                            Set<Integer> defaultMarkerCols) {
        ArrayList<Object> data = new ArrayList<Object>();
        List<RelDataTypeField> fieldList = node.getRowType().getFieldList();
        // Kept outside the loops so their last values stay in scope across the whole conversion.
        SqlTypeName sourceSqlType = SqlTypeName.ANY, tgtSqlType = SqlTypeName.ANY;
        // Timestamp columns where some value parsed neither as a number nor as a date or time;
        // these change to string type in the narrowed schema.
        Set<Integer> stringTimestampCols = new HashSet<Integer>(); // columns kept as strings because not parseable as epoch millis
        // Declared outside the try so the catch can name the field that was being converted.
        int i = 0;
        try {
          for (int j=0; j < node.getTuples().size(); j++) {
            GenericRecord insertRecord = new GenericRecord(tgtType);
            for (i = 0; i < fieldList.size(); i++) {
              // Branches are tested in order and the first match wins, so a CHARACTER value for a
              // Long column never reaches the generic NUMERIC branch.
              SqlTypeFamily srcTypeFamily = node.getTuples().get(j).get(i).getTypeName().getFamily();
              sourceSqlType = node.getTuples().get(j).get(i).getTypeName();
              Class<?> tgtJavatype = tgtType.getColumn(i).getType();
              RelDataTypeField fieldType = tgtRowType.getFieldList().get(i);
              tgtSqlType = fieldType.getType().getSqlTypeName();
              // Applies when a Long column receives a character literal.
              if( tgtJavatype == Long.class && srcTypeFamily == SqlTypeFamily.CHARACTER )
              {
                // The incoming CHAR value is converted to a Long when it parses as a number;
                // otherwise, for timestamp columns, it is parsed as a date/time string.
                String insertValue = node.getTuples().get(j).get(i).getValueAs(String.class);
                boolean tryStringAsDatTime = false;
                try
                {
                  // Parsed through BigDecimal, so "1e3" is stored as 1000; a fraction or an
                  // out-of-range value throws.
                  insertRecord.put(i, new BigDecimal( insertValue ).longValueExact() );
                }
                catch (Exception ex)
                {
                  // If this is a datetime field, we want to try to parse the string
                  if (tgtType.getColumn(i).getProperties().contains("timestamp"))
                    tryStringAsDatTime = true;
                  else
                    throw new RuntimeException(ex);
                }

                if (tryStringAsDatTime)
                {
                  // Try to parse the string as timestamp / date / time and insert epoch value
                  RexBuilder rexBuilder = node.getCluster().getRexBuilder();
                  // '2020-01-02 00:00:00' parses as a timestamp; '2020-01-02' fails that and
                  // parses as a date.
                  Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);
                  if (epochMillis != null) {
                      // Successfully parsed the value
                      insertRecord.put(i, epochMillis);
                  } else {
                      // Couldn't parse as timestamp, date, or time; fall back to keep string value
                      insertRecord.put(i, insertValue);
                      // The column is remembered so its type is changed to string after all rows
                      // are built.
                      stringTimestampCols.add(i);
                  }
                }
              }
              else if( tgtJavatype == Float.class && srcTypeFamily == SqlTypeFamily.CHARACTER )
              {
                // A non-numeric string throws here and is reported by the outer catch as invalid
                // data.
                insertRecord.put(i, Float.parseFloat( node.getTuples().get(j).get(i).getValueAs(String.class) ) );
              }
              else if( ((srcTypeFamily == SqlTypeFamily.NUMERIC) || (srcTypeFamily == SqlTypeFamily.DATE) ||
                       (srcTypeFamily == SqlTypeFamily.TIME) || (srcTypeFamily == SqlTypeFamily.TIMESTAMP))
                       && tgtJavatype == String.class && !node.getTuples().get(j).get(i).isNull())
              {
                // The type-free digest gives the literal's textual form, used when the target
                // column holds strings.
                String insertValue = node.getTuples().get(j).get(i).computeDigest(RexDigestIncludeType.NO_TYPE);
                insertRecord.put(i, insertValue);
              }
              else if( tgtJavatype == ByteBuffer.class && !node.getTuples().get(j).get(i).isNull() )
              {
                // Stays -1 unless one of the column's properties names a vector dimension.
                int nDims = -1;
                Type.Column tgtColumn = tgtType.getColumn(i);
                //Determine the vector dimensions from the target column's properties,
                //if it is a vector column
                for( String prop: tgtColumn.getProperties() ) {
                    // The first property that yields a dimension is used; the rest are not
                    // examined.
                    nDims = EndpointOpUtil.getVectorTypeDimensions(prop);
                    if( nDims != -1 )
                      break;
                }

                byte[] temp;

                // A DECIMAL gives its unscaled value as big-endian two's complement bytes: 2.56
                // has unscaled 256, giving bytes {1, 0}.
                if( node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.DECIMAL ) {
                  //DECIMAL literal: use the bytes of its unscaled value
                  BigDecimal value = node.getTuples().get(j).get(i).getValueAs(BigDecimal.class);
                  BigInteger bigInteger = value.unscaledValue();
                  temp = bigInteger.toByteArray();
                }
                else if( nDims != -1 && node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.CHAR )
                {
                  //Vector given as a JSON float array: store as little-endian floats
                  String value = node.getTuples().get(j).get(i).getValueAs(String.class);
                  float[] fArray;
                  try {
                    // The string must be a JSON array of numbers such as "[1.0, 2.5]".
                    fArray = new ObjectMapper().readValue(value, float[].class);
                  } catch( Exception ex ) {
                    throw new RuntimeException( "Unable to read vector data for column:" + tgtColumn.getName() );
                  }
                  // The array length must equal the column's declared dimension exactly.
                  if( fArray.length != nDims )
                    throw new RuntimeException( "Unmatched vector dimensions: " + nDims + " for column:" + tgtColumn.getName() );

                  // Four bytes per float: a two-element vector takes 8 bytes, written
                  // little-endian.
                  temp = new byte[4 * fArray.length];
                  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().put(fArray);
                }
                else {
                  // Other literals, such as binary ones, are stored as their raw bytes.
                  temp = node.getTuples().get(j).get(i).getValueAs(byte[].class);
                }
                insertRecord.put(i, ByteBuffer.wrap(temp));
              }
              else if( srcTypeFamily == SqlTypeFamily.NUMERIC && fieldType.getType().getFamily() == SqlTypeFamily.NUMERIC && !node.getTuples().get(j).get(i).isNull() )
              {
                // Convert the numeric value to the exact Java type of the target column

                Comparable value = node.getTuples().get(j).get(i).getValue();
                Object newValue = null;
                Class<?> clazz = tgtType.getColumn(i).getType();
                // A value whose class already matches the column type is stored as is.
                if( clazz == value.getClass() )
                {
                    newValue = value;
                }
                else
                {
                    // Going through the value's string keeps the digits exact before narrowing.
                    BigDecimal val = new BigDecimal(value.toString());
                    // The exact variants throw on a fraction or out-of-range value, e.g. 3.5 into
                    // Integer, and the outer catch reports it.
                    if (clazz == Long.class) newValue = clazz.cast( val.longValueExact() );
                    if (clazz == Integer.class) newValue = clazz.cast( val.intValueExact() );
                    if (clazz == Short.class) newValue = clazz.cast( val.shortValueExact() );
                    if (clazz == Byte.class) newValue = clazz.cast( val.byteValueExact() );
                    // Floating targets round instead of throwing.
                    if (clazz == Double.class) newValue = clazz.cast( val.doubleValue() );
                    if (clazz == Float.class) newValue = clazz.cast( val.floatValue() );
                }
                insertRecord.put(i, newValue);
              }
              else if (sourceSqlType == SqlTypeName.CHAR && tgtSqlType == SqlTypeName.INTEGER && !node.getTuples().get(j).get(i).isNull())
              {
                String value = node.getTuples().get(j).get(i).getValueAs(String.class);
                // A non-integer string throws NumberFormatException, reported by the outer catch.
                Integer newValue = Integer.parseInt(value);
                insertRecord.put(i, newValue);
              }
              else if (node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.BOOLEAN) {
                // Booleans are stored as the integers 1 and 0.
                insertRecord.put(i, (node.getTuples().get(j).get(i).isAlwaysTrue() ? 1 : 0));
              }
              else
                insertRecord.put(i, node.getTuples().get(j).get(i).getValueAs(tgtType.getColumn(i).getType()));
            }

            // The record is added only after every field converted, so a failure keeps any partial
            // record out of data.
            data.add(insertRecord);
          }
        }
        catch( Exception ex )
        {
          // Every failure inside the loops ends here, reported by the name of field i.
          throw new RuntimeException("Invalid data value supplied for " + fieldList.get(i).getName() );
        }

            // If any fields were marked DEFAULT, remove the field for those
            // columns, adjust the base schema accordingly so the back end can
            // provide the default values; For the case of string values not parsed as date/time,
            // the field type also must be changed to string.

            // Detect whether we have default or string/timestamp issue
            if (options != null && !data.isEmpty() && (!defaultMarkerCols.isEmpty() || !stringTimestampCols.isEmpty()))
            {
			    // Filter the table's columns to just those used
			    int colCount = tgtType.getColumnCount();
			    // keep is indexed by the target type's columns, which the loops above assumed line
			    // up with the Values fields one to one.
			    boolean[] keep = new boolean[colCount];
			    Arrays.fill(keep, true);

			    // Defaulted columns are dropped from the schema so the back end can supply their
			    // defaults.
			    for (int col : defaultMarkerCols)
			    {
				    keep[col] = false;
			    }

			    // Make sure string-fallback timestamp columns are marked as type string so
			    // that matches the schema
			    List<Type.Column> partialColumns = new ArrayList<>();
			    // Kept columns are copied in their original order, so the narrowed type preserves
			    // relative column order.
			    for (int col = 0; col < colCount; col++)
			    {
				    if (keep[col]) {
                        Type.Column tcol = tgtType.getColumn(col);
				        if (stringTimestampCols.contains(col)) {
                            // Change to String class, keeping only the nullable property
                            List<String> props = new ArrayList<>();
                            // Only nullability carries over; any other property, timestamp
                            // included, is dropped for the string column.
                            if (tcol.isNullable()) {
                                props.add("nullable");
                            }
                            // The column keeps its name but becomes a String column.
                            partialColumns.add(new Type.Column(tcol.getName(), String.class, props));
                        } else {
                        	// Other kept columns keep their type and properties unchanged.
                        	partialColumns.add(new Type.Column(tcol.getName(), tcol.getType(), tcol.getProperties()));
                        }
                    }
			    }

			    // Create new table schema containing just the necessary columns
			    Type partialType = new Type(partialColumns);

			    // Create new records matching the new schema
			    ArrayList<Object> newData = new ArrayList<Object>();
			    // Every record is rebuilt, including rows whose value in a string-fallback column
			    // did parse to epoch millis.
			    for (Object row : data)
			    {
				    GenericRecord oldRec = (GenericRecord)row;
				    GenericRecord newRec = new GenericRecord(partialType);
				    int newIdx = 0;
				    for (int col = 0; col < colCount; col++)
				    {
				    	if (keep[col]) {
				    		// Values are read by the original column index.
				    		Object value = oldRec.get(col);

				    		// A parsed epoch value in a string-fallback column becomes its decimal
				    		// text, so every value in that column is a string.
				    		if (stringTimestampCols.contains(col) && value != null) {
				    		    // Convert to string at proper index
							    value = value.toString();
                            }
                            // newIdx packs the kept columns: with four columns and column 1
                            // defaulted, old 0, 2, 3 go to new 0, 1, 2.
                            newRec.put(newIdx++, value);
                        }
				    }
				    newData.add(newRec);
			    }
			    // The narrowed records replace the originals.
			    data = newData;

			    // Add the request_schema_str option
			    options.put("request_schema_str", partialType.getBaseDefinition());
		    }

        // When narrowing happened, the caller's options map now also holds request_schema_str.
        return data;
    }

   //This function recurses over the input operators to check whether the source of the given
   //input operator includes the target table name. Returns false if the target table is read
   //through operators that do not materialize it
   boolean isTargetTableMaterialized(EndpointOperator input, String targetTableName) {
     // Collects the operators to examine: a join's inputs, or the given operator alone.
     List<EndpointOperator> inputs = new ArrayList<EndpointOperator>();

     // A missing input counts as not materialized.
     if(input == null)
       return false;

     if(input instanceof JoinOp) {
       inputs.addAll(((JoinOp)input).getInputs());
       // A join with no input operators that lists the target table reads it directly.
       if(inputs.isEmpty() && ((JoinOp)input).tableNames.contains(targetTableName))
         return false;
     }
     else {
       inputs.add(input);
     }

     for(EndpointOperator currentOp : inputs) {
       // A nested join that names the target fails at once; otherwise its own inputs are checked
       // recursively.
       if (currentOp instanceof JoinOp) {
         if (((JoinOp)currentOp).tableNames.contains(targetTableName))
           return false;
         if (!isTargetTableMaterialized(currentOp, targetTableName))
           return false;
       } else if (currentOp instanceof CreateProjectionOp) {
         // A materialized projection ends the search on its branch; one that is not is checked for
         // reading the target, then followed to its input.
         if (!currentOp.isMaterialized()) {
           if (((CreateProjectionOp)currentOp).getInputTableName().equals(targetTableName))
             return false;
           if (!isTargetTableMaterialized(currentOp.getInput(),targetTableName))
             return false;
         }
       }
     }

     // Reached only when no branch reads the target through an unmaterialized operator.
     return true;
   }

  /**
   * Returns the operator that performs the DML, after appending it to relList. Operations other
   * than INSERT, UPDATE, DELETE and MERGE throw a RuntimeException at the end of the switch.
   */
  public EndpointOperator visit(TableModify modify) {
    log.trace("Visting TableModify node:" + modify.toString());

    // An INSERT...VALUES input without tuples may be handled without visiting the children.
    if (modify.getInput() instanceof Values
        && ((Values) modify.getInput()).getTuples().isEmpty()) {
      // A null result means visitTableModifyEmptyInput did not handle the empty input, so
      // conversion falls through to the normal switch below.
      EndpointOperator shortCircuited = visitTableModifyEmptyInput(modify);
      if (shortCircuited != null) {
        return shortCircuited;
      }
    }

    switch (modify.getOperation()) {
      case INSERT: {
        // Handle the typical SQL INSERT VALUES statement
        UnwrappedInsert unwrapped = tryUnwrapInsertInput(modify.getInput());
        // Only an unwrapped VALUES with at least one tuple takes this direct literal-insert path.
        // A null unwrap result, or zero tuples, goes to the INSERT-SELECT branch instead.
        if (unwrapped != null && unwrapped.values.getTuples().size() > 0) {
          log.trace("Handling INSERT operation values clause.");

          Values input = unwrapped.values;
          // Derives the record Type from the VALUES input, the target's field list and its column
          // strategies. That Type is then handed to getInsertData with the target row type to
          // build the rows.
          Type tgtType = EndpointOpUtil.getType(
              this.plannerSettings, input,
              modify.getTable().getRowType().getFieldList(), false,
              null, modify.getTable().getColumnStrategies());

          RelDataType tgtRowType = modify.getTable().getRowType();

          Map<String, String> options = new HashMap<>();
          // getInsertData receives the options map before the settings-driven options below are
          // added. Any same key put later by the flags therefore replaces what it may have set.
          ArrayList<Object> data =
              getInsertData(input, tgtType, tgtRowType, options, unwrapped.defaultMarkerCols);

          // Add update on existing PK option to the options map
          if (this.plannerSettings.isUpdateOnExistingPk())
            options.put("update_on_existing_pk", "true");

          // Add ignore existing PK option to the options map
          if (this.plannerSettings.isIgnoreExistingPk())
            options.put("ignore_existing_pk", "true");

          // Add PK conflict predicate higher option
          if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
            options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

          // Add PK conflict predicate lower option
          if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
            options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

          // Each flag adds its option only when enabled, so a disabled flag leaves the key absent
          // rather than set to false. The same pattern repeats in every branch of this method.
          if (this.plannerSettings.isTruncateStrings())
            options.put("truncate_strings", "true");

          // The input operator is null because the rows travel in data, and the column list is
          // null. The trailing flag is false here but true for the bound-parameter insert further
          // down.
          InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), null,
                                      EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                                      data,
                                      options,
                                      null, false);
          // Appending to relList and returning the same operator is the contract every branch of
          // this method follows.
          relList.add(insertRecordsOp);
          return insertRecordsOp;
        } else {
          log.trace("Handling INSERT-SELECT operation.");
          // See if this is a simple table move-type append where no transformation
          // is needed.
          // If not, we need to append records of the result of the input rel
          // to the given table.
          boolean isComplexAppendRecords = false;
          // Stays null for a plain append. With bound parameters that carry expressions, it is set
          // to the created staging table and then to the insert into it.
          EndpointOperator inputOperator = null;

          // Filled only when parameters are staged in a result table. Its names later rewrite
          // KI_BIND_VAR(j) references to col_j.
          List<RelDataTypeField> columnTypes = new ArrayList<>();
          // Only a Calc directly over a non-empty VALUES gets this bound-parameter handling. Any
          // other input goes straight to visitChild below.
          if (modify.getInput() instanceof Calc
              && modify.getInput().getInput(0) instanceof Values
              && ((Values) modify.getInput().getInput(0)).getTuples().size() > 0
          ) {

            Map<String, String> options = new HashMap<>();
            // InsertBindParams.of may return null, in which case nothing is built here and the
            // input is converted normally.
            EndpointOpUtil.InsertBindParams p = EndpointOpUtil.InsertBindParams.of(modify);
            List<String> columnsList = new ArrayList<>();

            if (p != null) {
              int paramCount = p.paramCount;
              boolean hasExprs = p.hasExprs;

              Map<Integer, String> dynamicParamColMap = p.paramColumns;
              if (! dynamicParamColMap.isEmpty()) {
                // Sorting the keys orders column names by parameter position, so the column list
                // lines up with parameter order. For example, keys {2:"b", 0:"a"} yield "a,b".
                for (Integer key : dynamicParamColMap.keySet().stream().sorted().collect(Collectors.toList())) {
                  String columnName = dynamicParamColMap.get(key);
                  columnsList.add(columnName);
                }
              }
              // Inside a planning procedure, parameters are always staged through a result table,
              // just as when they carry expressions.
              if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
                hasExprs = true;
              }
              if (hasExprs) {
                Map<String, String> newTableOpts = new HashMap<>();
                newTableOpts.put("is_result_table", "true");

                // The target column names collected above are discarded. The staging table uses
                // generated names col_0 through col_{n-1}, one per parameter, each typed by
                // getColumnType.
                columnsList.clear();
                for (int index = 0; index < paramCount; index++) {
                  String fieldName = "col_" + index;
                  columnsList.add(fieldName);
                  columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, p.getColumnType(modify, index, true)));
                }

                // Create a result table for the bound parameter columns.
                inputOperator = createTable(columnTypes, newTableOpts, null);
                isComplexAppendRecords = true;
              }

              ArrayList<Object> data = new ArrayList<>();

              // Add update on existing PK option to the options map
              if (this.plannerSettings.isUpdateOnExistingPk())
                options.put("update_on_existing_pk", "true");

              // Add ignore existing PK option to the options map
              if (this.plannerSettings.isIgnoreExistingPk())
                options.put("ignore_existing_pk", "true");

              // Add PK conflict predicate higher option
              if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
                options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

              // Add PK conflict predicate lower option
              if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
                options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

              if (this.plannerSettings.isTruncateStrings())
                options.put("truncate_strings", "true");

              // Create the InsertRecordsOp.
              InsertRecordsOp insertRecordsOp
                  = new InsertRecordsOp(getOperatorId(),
                  inputOperator,
                  isComplexAppendRecords
                      ? inputOperator.getOutputTableName()
                      : EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                  data,
                  options,
                  (columnsList != null && !columnsList.isEmpty()) ? String.join(",", columnsList) : null,
                  true
              );

              relList.add(insertRecordsOp);
              // Without expressions, this insert of bound values is the whole statement. With
              // them, it only fills the staging table and becomes the input of the append built
              // after the child is visited.
              if (!hasExprs) {
                return insertRecordsOp;
              }
              inputOperator = insertRecordsOp;
            }
          }

          // The input subtree is converted even on the staging path, because the projection it
          // yields supplies the source expressions mapped into the target below.
          EndpointOperator returnResult = visitChild(0, modify.getInput(), modify);

          // See if the result previously implemented as a projection.
          HashMap<String, String> fieldMap = new HashMap<>();
          // Target column names come from the table row type, in order, and are paired by position
          // with the source list.
          List<String> tgtFieldList = getColumnNames(modify.getTable().getRowType().getFieldList());
          Map<String, String> options = new HashMap<>();
          List<EndpointOperator> ssqInputs = new ArrayList<>();
          boolean isParametrized = false;

          List< String > srcFieldList;
          String inputTable ;
          // A projection that canBeUpgradedToAR is folded into the append. Its expressions,
          // filter, ordering, limit and offset become the append's field map and options, and any
          // subquery inputs and parametrized flag carry over.
          if (returnResult instanceof CreateProjectionOp
              && ((CreateProjectionOp) returnResult).canBeUpgradedToAR()) {

            CreateProjectionOp projectionOp = (CreateProjectionOp) returnResult;
            isParametrized = projectionOp.isParametrized;
            ssqInputs = projectionOp.getSsqInputs();
            // Yes, it was. Take the projection's expressions and source table.
            srcFieldList = ((CreateProjectionOp) returnResult).getExprList();
            inputTable = ((CreateProjectionOp) returnResult).getInputTableName();

            // If the projection had a filter, retrieve it.
            String filterStr = projectionOp.getFilterStr();
            if (filterStr != null && filterStr.length() > 0)
              options.put("expression", filterStr);

            // Add the sort key, if one is present
            String sortKey = projectionOp.getSortKey();
            if (sortKey != null && sortKey.length() > 0)
              options.put("order_by", sortKey);

            // If the limit/offset is present
            if (projectionOp.getLimit() != null && projectionOp.getLimit().length() > 0)
              options.put("limit", projectionOp.getLimit());

            if (projectionOp.getOffset() != null && projectionOp.getOffset().length() > 0)
              options.put("offset", projectionOp.getOffset());

            // Reset input
            if (! isComplexAppendRecords) {
              // Reading from the projection's own input means the projection itself is not the
              // append's source. On the staging path, the input stays the staging insert and the
              // source table becomes the staging table.
              inputOperator = returnResult.getInput();
            } else {
              inputTable = inputOperator.getOutputTableName();
            }

          } else {
            // Otherwise the input's result table is copied column by column, using the input row
            // type's field names as the source expressions.
            srcFieldList = getColumnNames(modify.getInput().getRowType().getFieldList());
            inputTable = returnResult.getOutputTableName();
            inputOperator = returnResult;
          }

          // Positional mapping requires equal counts. For example, three source expressions for a
          // four-column target throw here.
          if (srcFieldList.size() != tgtFieldList.size()) {
            throw new RuntimeException("Source and target table columns count do not match");
          }

          Map<String, String> newNames = new HashMap<>();
          if (isComplexAppendRecords && columnTypes != null) {
            for (int j = 0; j < columnTypes.size(); j++) {
              // Each KI_BIND_VAR(j) in a source expression is rewritten to the staging column
              // col_j, so "KI_BIND_VAR(1) + 1" becomes "col_1 + 1". The closing parenthesis stops
              // KI_BIND_VAR(1) from matching inside KI_BIND_VAR(10).
              String bindExpression = "KI_BIND_VAR(" + j + ")";
              newNames.put(bindExpression, columnTypes.get(j).getName());
            }
            // The append is flagged as parametrized whenever parameters were staged, whatever the
            // projection reported.
            isParametrized = true;
          }

          for (int i = 0; i < srcFieldList.size(); ++i) {
            String sourceExpression = srcFieldList.get(i);
            // A column whose expression contains KI_DEFAULT() gets no entry in the field map, so
            // the append supplies no value for it.
            if (sourceExpression!= null && sourceExpression.contains("KI_DEFAULT()")) {
              continue;
            } else {
              for (Map.Entry entry: newNames.entrySet()) {
                sourceExpression = StringUtils.replace(sourceExpression,entry.getKey().toString(), entry.getValue().toString());
              }
            }

            // Keys are target column names, and source position i feeds target column i.
            fieldMap.put(tgtFieldList.get(i), sourceExpression);
          }

          // Add update on existing PK option to the options map
          if (this.plannerSettings.isUpdateOnExistingPk()) {
            options.put("update_on_existing_pk", "true");
          }

          // Add ignore existing PK option to the options map
          if (this.plannerSettings.isIgnoreExistingPk())
            options.put("ignore_existing_pk", "true");

          // Add PK conflict predicate higher option
          if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
            options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

          // Add PK conflict predicate lower option
          if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
            options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

          if (this.plannerSettings.isTruncateStrings())
            options.put("truncate_strings", "true");

          // ssqInputs is empty unless it was taken from the folded projection. inputTable is
          // either the projection's source, the staging table or the input result table.
          AppendRecordsOp appendRecordsOp
              = new AppendRecordsOp(getOperatorId(),
                  inputOperator,
                  ssqInputs,
                  EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                  inputTable,
                  fieldMap,
                  options,
                  isParametrized
              );

          relList.add(appendRecordsOp);
          return appendRecordsOp;
        }
      }

      case UPDATE: {
        log.trace("Handling UPDATE operation.");
        boolean isUpdateParametrized = false;

        List<String> filterList = new ArrayList<>();
        EndpointOperator inputOperator = null;
        List< EndpointOperator > ssqInputs = null;
        Map<String, String> options = new HashMap<>();
        String tableName;

        List<RelDataTypeField> fieldList = modify.getTable().getRowType().getFieldList();
        List<String> sourceExpressionList;
        EndpointOperator input = visitChild(0, modify.getInput(), modify);

        // regular update statement
        if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
          // A projection directly over a scan is a single-table update. The scanned table is
          // updated in place, using the projection's filter as the row predicate.
          tableName = input.getInput().getOutputTableName();
          // Check if the input has a filter
          CreateProjectionOp projectionOp = (CreateProjectionOp) input;
          if (projectionOp.hasFilter())
            filterList.add(projectionOp.getFilterStr());
          else
            filterList.add("1");  // put a true filter as a dummy

          // The projection's subquery inputs are kept for the update. The new values are the last
          // n projection expressions, where n is the number of SET expressions: six expressions
          // with two SET items take positions 4 and 5. Math.max keeps the start at 0 when the list
          // is shorter.
          ssqInputs = projectionOp.getSsqInputs();
          // Get the new value expression list

          sourceExpressionList = new ArrayList<>(((CreateProjectionOp) input).getExprList().subList(
              Math.max(0, ((CreateProjectionOp) input).getExprList().size() - modify.getSourceExpressionList().size()),
              ((CreateProjectionOp) input).getExprList().size()
          ));

          // Reset the list
          if (ssqInputs != null && ssqInputs.size() > 0) {
            // With subquery inputs, only removeLastRel is applied to the projection, so the other
            // operators stay in relList. Otherwise the whole list is cleared, because the update
            // runs on the scanned table itself.
            removeLastRel(input);
          } else {
            relList.clear();
          }

          if (projectionOp.isParametrized)
            isUpdateParametrized = true;

        } else {
          // it's a join
          // this is a join update. So, we need to join the input with the table
          // and then perform the update.
          tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);

          // For a join update against a materialized target, the projection is sharded on
          // __KI_RECORD_ID before it serves as the update view.
          if (input instanceof CreateProjectionOp
              && isTargetTableMaterialized(input, tableName)) {
            CreateProjectionOp projectionOp = (CreateProjectionOp) input;
            projectionOp.setShardKey("__KI_RECORD_ID");
          }

          inputOperator = input;
          // The joined result is passed as view_name, so rows are selected through that view and
          // filterList stays empty.
          options.put("view_name", inputOperator.getOutputTableName());

          // The source expressions are the input's last columns, one per SET item, after the
          // target's columns
          sourceExpressionList = getColumnNames(modify.getInput().getRowType().getFieldList());
          sourceExpressionList = sourceExpressionList.subList(
              sourceExpressionList.size() - modify.getSourceExpressionList().size(), sourceExpressionList.size());
        }

        // Remove the 1st two which are the record Ids
        if ( sourceExpressionList.contains("__KI_RECORD_ID")) {
          // The first two entries are dropped whenever __KI_RECORD_ID appears anywhere in the
          // list. For example, [__KI_RECORD_ID, x, a+1] becomes [a+1].
          sourceExpressionList = sourceExpressionList.subList(2, sourceExpressionList.size());
        }

        Map<String, String> expressionsMap = new HashMap<>();

        getFieldMap(fieldList, "", null);
        for (int i = 0; i < modify.getUpdateColumnList().size(); i++) {
          // indexOf returns -1 for a column missing from the target row type. That only disables
          // the timestamp conversion below.
          int tgtTableColIndex = modify.getTable().getRowType().getFieldNames().indexOf(modify.getUpdateColumnList().get(i));
          RexNode expr = modify.getSourceExpressionList().get(i);

          if (expr instanceof RexLiteral) {
            RexLiteral lit = (RexLiteral) expr;
            // A non-null character literal assigned to a TIMESTAMP WITH LOCAL TIME ZONE column is
            // sent as epoch milliseconds when stringToEpochMillis returns a value. Otherwise it is
            // sent as the text with quotes removed.
            if (!lit.isNull()
                && expr.getType().getFamily() == SqlTypeFamily.CHARACTER
                && tgtTableColIndex >= 0
                && modify.getTable().getRowType().getFieldList().get(tgtTableColIndex).getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            {
              // Removing every single quote also removes any quote inside the value itself, not
              // only the delimiters.
              String insertValue = expr.toString().replace("'", "");

              RexBuilder rexBuilder = modify.getCluster().getRexBuilder();
              Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);

              if (epochMillis != null) {
                expressionsMap.put(modify.getUpdateColumnList().get(i), epochMillis.toString());
              }

              else {
                expressionsMap.put(modify.getUpdateColumnList().get(i), insertValue);
              }
            } else {
              // Other literals and all non-literal expressions use the generated expression at the
              // same position i, so sourceExpressionList must follow SET order.
              expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
            }
          } else {
              expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
          }
        }

        // A dynamic parameter among the SET expressions makes the update parametrized, even when
        // the projection was not.
        if(!isUpdateParametrized)
          isUpdateParametrized = EndpointOpUtil.containsDynamicParam(modify.getSourceExpressionList());

        // Set unconditionally, since expressionsMap values are generated expressions or converted
        // literals rather than plain values.
        options.put("use_expressions_in_new_values_maps", "true");

        // Add update on existing PK option to the options map
        if (this.plannerSettings.isUpdateOnExistingPk())
          options.put("update_on_existing_pk", "true");

        // Add ignore existing PK option to the options map
        if (this.plannerSettings.isIgnoreExistingPk())
          options.put("ignore_existing_pk", "true");

        // Truncation is added before the update hint options are merged, so a hint carrying the
        // same key replaces any flag set here.
        if (this.plannerSettings.isTruncateStrings())
          options.put("truncate_strings", "true");

        // Merge all hints in operatorOptions if any
        if (!this.plannerSettings.getUpdateHintOptions().isEmpty())
          options.putAll(this.plannerSettings.getUpdateHintOptions());

        // Add the query object with update access
        EndpointOpUtil.addQueryObject(this.rootSchema.getQueryPlanner().getQueryObjects(),
            tableName,
            new base_table_info(object_info_kind.table,
                tableName,
                ImmutableList.of(PlannerUtils.TABLE_UPDATE)));

        // inputOperator is null for a single-table update and the join projection otherwise.
        // filterList is empty on the join path.
        UpdateRecordsOp updateRecordsOp
            = new UpdateRecordsOp(getOperatorId(),
                inputOperator,
                ssqInputs,
                tableName,
                filterList,
                options,
                expressionsMap,
                isUpdateParametrized);

        relList.add(updateRecordsOp);
        return updateRecordsOp;
      }

      case DELETE: {
        log.trace("Handling Delete operation.");
        EndpointOperator inputOperator = null;
        Map<String, String> options = new HashMap<>();

        // Visit the input to the delete statement
        EndpointOperator input = visitChild(0, modify.getInput(), modify);
        String table_name;
        List<String> filterList = new ArrayList<>();
        List<EndpointOperator> ssqInputs = null;
        boolean isDeleteParametrized = false;

        // if input is scanop then this is delete all records from scanop's table and
        // if tscan is qualified delete this is qualified delete
        if (input instanceof ScanOp) {
          // A ScanOp result is expected to come from a TableScan input node; any other node would
          // fail this cast.
          TableScan tScan = (TableScan) modify.getInput();
          String src_table_name = ((ScanOp) input).getInputTableName();
          table_name = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);
          // Collects the hints named ki_hint_record_id_scan, compared without regard to case.
          List<RelHint> recordIdScanHints =
              tScan.getHints().stream()
                  .filter(hint -> hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                  .collect(Collectors.toList());

          // With no such hint, or when the scan reads the target itself, every record of the
          // scanned table is deleted. Otherwise the scanned table becomes the view, and the hint's
          // first list option, if any, names the record-id field.
          if (recordIdScanHints.isEmpty()
              || src_table_name.equalsIgnoreCase(table_name)
          ) {
            // This is a delete on the entire table
            table_name = ((ScanOp) input).getInputTableName();
            options.put("delete_all_records", "true");
          } else {
            // delete on target table using input as view
            options.put("view_name",((ScanOp) input).getInputTableName());
            // delete on record ids
            RelHint recordIdScanHint = recordIdScanHints.get(0);
            if (!recordIdScanHint.listOptions.isEmpty()) {
              options.put(
                  "record_id_field", recordIdScanHint.listOptions.get(0)
              );
            }
          }

          // Remove the entire list; the delete runs directly on the table.
          relList.clear();
        } else if (input instanceof FilterOp && input.getInput() instanceof ScanOp) {
          // A filter over a scan deletes the matching rows of the scanned table. The parametrized
          // flag is read from the filter.
          table_name = input.getInput().getOutputTableName();
          isDeleteParametrized = input.isParametrized();
          filterList.add(((FilterOp) input).getFilterString(""));
          relList.clear();
        } else if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
          CreateProjectionOp projectionOp = (CreateProjectionOp) input;
          // Save the inputs to the projection
          ssqInputs = projectionOp.getSsqInputs();
          // get its table and filter string
          if (projectionOp.hasFilter()) {
            // A filtered projection deletes only its matching rows, while an unfiltered one
            // deletes all records of the scanned table.
            table_name = input.getInput().getOutputTableName();
            isDeleteParametrized = input.isParametrized();
            filterList.add(((CreateProjectionOp) input).getFilterStr());
          } else {
            table_name = ((ScanOp) projectionOp.getInput()).getInputTableName();
            options.put("delete_all_records", "true");
          }
          // Reset the list
          if (ssqInputs != null && ssqInputs.size() > 0) {
            // As in UPDATE, subquery inputs keep relList apart from the projection. Otherwise the
            // list is cleared.
            removeLastRel(input);
          } else {
            relList.clear();
          }
        } else {
          // this is a join-delete
          // Delete using explicit join relation
          table_name = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);

          // A projection over a join serves as the delete view and is sharded on __KI_RECORD_ID
          // for a materialized target.
          if (input instanceof CreateProjectionOp
              && input.getInput() instanceof JoinOp) {
            JoinOp joinOp = (JoinOp) input.getInput();
            CreateProjectionOp projectionOp = (CreateProjectionOp) input;

            if (isTargetTableMaterialized(input, table_name)) {
              projectionOp.setShardKey("__KI_RECORD_ID");
            }

            // Check whether any JoinOp in the list contains an outer join
            boolean hasOuterJoins = false;
            // Scans all of relList, not only this join, for join expressions containing outer,
            // full_outer, left or right. The test is a plain substring match on the expression
            // text.
            for (EndpointOperator operator : relList) {
              if (operator instanceof JoinOp &&
                  ((JoinOp) operator).expressions.stream().anyMatch(x -> x.contains("outer") || x.contains("full_outer") || x.contains("left") || x.contains("right"))
                ) {
                hasOuterJoins = true;
              }
            }

            // With outer joins, keep only the rows where __KI_RECORD_CONST_EXPR
            // is not null, i.e. the rows that matched the target table.
            if (hasOuterJoins) {
              // For example, an existing filter "a > 1" becomes "(a > 1) AND NOT
              // IS_NULL(__KI_RECORD_CONST_EXPR)". A null or empty filter becomes just the null
              // test.
              String existingFilter = (projectionOp).getFilterStr();
              String pruneNulls = "NOT IS_NULL(__KI_RECORD_CONST_EXPR)";

              // If there is no filter then construct one
              if (existingFilter == null
                  || (existingFilter != null && existingFilter.isEmpty())) {
                (projectionOp).setFilterStr(pruneNulls);
              } else {
                (projectionOp).setFilterStr("(" + existingFilter + ") AND " + pruneNulls);
              }
            }
            inputOperator = input;
            options.put("view_name", inputOperator.getOutputTableName());
          } else if (input instanceof JoinOp) {
            // A bare join is used as the view directly, without the outer-join pruning applied to
            // projections.
            inputOperator = input;
            options.put("view_name", inputOperator.getOutputTableName());
          } else
            throw new RuntimeException("Sub-queries are not allowed in DELETE statement");
        }

        // Every unsupported input shape has already thrown. inputOperator is non-null only on the
        // join paths, and filterList is non-empty only on the filtered paths.
        DeleteRecordsOp deleteRecordsOp =
            new DeleteRecordsOp(getOperatorId(),
                inputOperator,
                ssqInputs,
                table_name,
                filterList,
                options,
                isDeleteParametrized);

        relList.add(deleteRecordsOp);
        return deleteRecordsOp;
      }

      case MERGE:
        // Handle INSERT ... ON CONFLICT:
        //  - PK conflict + DO NOTHING -> AppendRecordsOp with ignore_existing_pk
        //  - otherwise                -> AppendRecordsOp for unmatched rows (if there is an
        //                                INSERT clause) + UpdateRecordsOp for matched rows
        {
          log.trace("Handling MERGE operation (INSERT ... ON CONFLICT).");
          // Use the fully-qualified name for correct DML routing
          String table_name = EndpointOpUtil.getQualifiedName(
              modify.getTable().getQualifiedName(), this.rootSchema);

          // Determine whether this is DO NOTHING (no update columns).
          boolean isDoNothing = modify.getUpdateColumnList() == null
              || modify.getUpdateColumnList().isEmpty();

          // Number of SET columns, zero for DO NOTHING.
          int mergeUpdateCount = isDoNothing ? 0 : modify.getUpdateColumnList().size();

          // Detect system columns on the target table.
          List<RelDataTypeField> mergeTgtFields = modify.getTable().getRowType().getFieldList();
          int mergeSysColCount = 0;
          // The target counts two system columns only when both of its last two field names
          // contain __KI_RECORD.
          if (mergeTgtFields.size() >= 2
              && mergeTgtFields.get(mergeTgtFields.size() - 1).getName().contains("__KI_RECORD")
              && mergeTgtFields.get(mergeTgtFields.size() - 2).getName().contains("__KI_RECORD")) {
            mergeSysColCount = 2;
          }
          int mergeActualTargetCols = mergeTgtFields.size() - mergeSysColCount;
          // The count test treats the input as inserted values, then system columns, then update
          // values. A 3-column target with 2 system columns and 2 SET items has an INSERT clause
          // only if the input has at least 7 fields.
          int mergeInputCount = modify.getInput().getRowType().getFieldCount();

          // INSERT clause exists when the input has at least nTarget + sys + nUpdate columns.
          boolean hasInsertClause = mergeInputCount >= mergeActualTargetCols + mergeSysColCount + mergeUpdateCount;

          // Check if the conflict target matches the table's PK columns.
          boolean isPkConflict = false;
          // PK matching is attempted only when the ON CONFLICT setting is on and the table
          // unwraps. Otherwise isPkConflict stays false and the insert-then-update path is taken.
          TalrotixTable kTable = modify.getTable().unwrap(TalrotixTable.class);
          if (kTable != null && this.plannerSettings.isPgInsertOnConflict()) {
            List<org.apache.calcite.util.ImmutableBitSet> keys = kTable.getStatistic().getKeys();
            if (keys != null && !keys.isEmpty()) {
              // Only the first key is treated as the primary key, and indices beyond the field
              // list are skipped.
              org.apache.calcite.util.ImmutableBitSet pkBitSet = keys.get(0);
              List<RelDataTypeField> tableFields = modify.getTable().getRowType().getFieldList();
              Set<String> pkColumnNames = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
              for (int idx : pkBitSet) {
                if (idx < tableFields.size()) {
                  pkColumnNames.add(tableFields.get(idx).getName());
                }
              }
              // Both sets ignore case and order, so conflict columns (ID, name) match a key on
              // (name, id). A subset or superset does not match.
              Set<String> conflictColumnNames = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
              conflictColumnNames.addAll(this.plannerSettings.getPgInsertConflictColumns());
              isPkConflict = pkColumnNames.equals(conflictColumnNames);
            }
          }

          // -----------------------------------------------------------------
          // PK conflict + DO NOTHING -> AppendRecordsOp(ignore_existing_pk)
          // -----------------------------------------------------------------
          if (isPkConflict && isDoNothing) {
            log.trace("MERGE: PK conflict + DO NOTHING, using AppendRecordsOp with ignore_existing_pk.");
            Map<String, String> options = new HashMap<>();
            options.put("ignore_existing_pk", "true");

            EndpointOperator inputOp = visitChild(0, modify.getInput(), modify);

            // Build field map from the projection output to target columns.
            Map<String, String> fieldMap = new java.util.LinkedHashMap<>();
            List<String> inputFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();

            // Columns map by position until the first name starting with __KI_RECORD, which stops
            // the map. That column and every later one are left out.
            int nInsertCols = tgtFields.size();

            for (int i = 0; i < nInsertCols && i < inputFieldNames.size(); i++) {
              String fieldName = tgtFields.get(i).getName();
              if (fieldName.startsWith("__KI_RECORD")) {
                break;
              }
              fieldMap.put(fieldName, inputFieldNames.get(i));
            }

            // Reads directly from the converted input. Only ignore_existing_pk is set; the other
            // settings flags are not consulted on this path.
            AppendRecordsOp appendOp = new AppendRecordsOp(
                getOperatorId(),
                inputOp,
                null,
                table_name,
                inputOp.getOutputTableName(),
                fieldMap,
                options,
                false);
            relList.add(appendOp);
            return appendOp;
          }

          // -----------------------------------------------------------------
          // Otherwise: INSERT unmatched rows, then UPDATE matched rows
          // -----------------------------------------------------------------
          log.trace("MERGE: Non-PK conflict, using multi-step INSERT + UPDATE.");
          // Rows whose __KI_RECORD_CONST_EXPR is null count as unmatched in the target, and all
          // other rows as matched.
          EndpointOperator joinOp = visitChild(0, modify.getInput(), modify);

          // Step 1: INSERT rows without a match (IS_NULL(__KI_RECORD_CONST_EXPR))
          EndpointOperator lastOp = joinOp;
          AppendRecordsOp insertOp = null;

          if (hasInsertClause) {
            // Map target column name -> projection output column name (position-wise).
            Map<String, String> insertFieldMap = new java.util.LinkedHashMap<>();
            List<String> projFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();
            int nInsertCols = tgtFields.size();

            for (int i = 0; i < nInsertCols && i < projFieldNames.size(); i++) {
              String fieldName = tgtFields.get(i).getName();
              if (fieldName.startsWith("__KI_RECORD")) {
                break;
              }
              insertFieldMap.put(fieldName, projFieldNames.get(i));
            }

            Map<String, String> insertOptions = new HashMap<>();
            // The insert appends only unmatched rows, using the same position-wise column map as
            // the DO NOTHING path.
            insertOptions.put("expression", "IS_NULL(__KI_RECORD_CONST_EXPR)");
            if (this.plannerSettings.isUpdateOnExistingPk()) {
              insertOptions.put("update_on_existing_pk", "true");
            }
            if (this.plannerSettings.isTruncateStrings()) {
              insertOptions.put("truncate_strings", "true");
            }

            insertOp =
                new AppendRecordsOp(
                    getOperatorId(),
                    joinOp,
                    null,
                    table_name,
                    joinOp.getOutputTableName(),
                    insertFieldMap,
                    insertOptions,
                    false);
            relList.add(insertOp);
            lastOp = insertOp;
          }

          // Step 2: UPDATE matched rows (NOT IS_NULL(__KI_RECORD_CONST_EXPR)).
          if (!isDoNothing) {
            // When the target table is materialized, shard the projection on the record id.
            EndpointOperator updateInput;
            // Both branches build the same filtered projection over the converted input. The
            // materialized case also shards it on __KI_RECORD_ID.
            if (joinOp instanceof CreateProjectionOp
                && isTargetTableMaterialized(joinOp, table_name)) {
              CreateProjectionOp projectionOp = new CreateProjectionOp(
                  getOperatorId(),
                  joinOp,
                  new ArrayList<>(),
                  joinOp.getOutputTableName(),
                  getResultTableId("Project_"),
                  modify.getInput().getRowType(),
                  null,
                  null,
                  modify.getInput().getRowType(),
                  null,
                  new HashMap<String, String>(),
                  this.plannerSettings,
                  false,
                  this.relOptCluster,
                  true,
                  null
              );
              projectionOp.setShardKey("__KI_RECORD_ID");
              projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
              updateInput = projectionOp;
              relList.add(updateInput);
            } else {
              CreateProjectionOp projectionOp = new CreateProjectionOp(
                  getOperatorId(),
                  joinOp,
                  new ArrayList<>(),
                  joinOp.getOutputTableName(),
                  getResultTableId("Project_"),
                  modify.getInput().getRowType(),
                  null,
                  null,
                  modify.getInput().getRowType(),
                  null,
                  new HashMap<String, String>(),
                  this.plannerSettings,
                  false,
                  this.relOptCluster,
                  true,
                  null
              );
              projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
              updateInput = projectionOp;
              relList.add(updateInput);
            }

            Map<String, String> updateOptions = new HashMap<>();
            // The filtered projection is the view through which matched target rows are updated.
            updateOptions.put("view_name", updateInput.getOutputTableName());
            updateOptions.put("use_expressions_in_new_values_maps", "true");

            if (this.plannerSettings.isUpdateOnExistingPk()) {
              updateOptions.put("update_on_existing_pk", "true");
            }
            if (this.plannerSettings.isIgnoreExistingPk()) {
              updateOptions.put("ignore_existing_pk", "true");
            }
            if (this.plannerSettings.isTruncateStrings()) {
              updateOptions.put("truncate_strings", "true");
            }
            if (!this.plannerSettings.getUpdateHintOptions().isEmpty()) {
              updateOptions.putAll(this.plannerSettings.getUpdateHintOptions());
            }

            // The update values are the trailing fields of the input row type.
            Map<String, String> expressionsMap = new java.util.LinkedHashMap<>();
            int updateCount = modify.getUpdateColumnList().size();
            List<String> joinFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            // SET values are the last updateCount input fields. For example, ten fields with two
            // SET columns take fields 8 and 9.
            int updateStartIdx = joinFieldNames.size() - updateCount;

            for (int i = 0; i < updateCount; i++) {
              expressionsMap.put(modify.getUpdateColumnList().get(i), joinFieldNames.get(updateStartIdx + i));
            }

            EndpointOpUtil.addQueryObject(this.rootSchema.getQueryPlanner().getQueryObjects(),
                table_name,
                new base_table_info(object_info_kind.table,
                    table_name,
                    ImmutableList.of(PlannerUtils.TABLE_UPDATE)));

            // The insert step, if any, runs as an input of the update.
            List<EndpointOperator> updateSsqInputs =
                insertOp != null ? ImmutableList.of(insertOp) : null;

            // Stays empty because row selection comes from the view_name projection rather than a
            // filter.
            List<String> updateJoinFilters = new ArrayList<>();

            UpdateRecordsOp updateOp = new UpdateRecordsOp(
                getOperatorId(),
                updateInput,
                updateSsqInputs,
                table_name,
                updateJoinFilters,
                updateOptions,
                expressionsMap,
                false
            );
            // is_merge_into is set only when an insert step precedes the update.
            if (hasInsertClause) {
              updateOp.getOperatorOptions().put("is_merge_into", "true");
            }
            relList.add(updateOp);
            lastOp = updateOp;
          }
          // Returns the update when there are SET columns, else the insert, else the converted
          // input itself.
          return lastOp;
        }

      // Any other TableModify operation is rejected with the node in the message.
      default:
        throw new RuntimeException("Query not fully handled: "
            + modify);
    }
  }

    // emits an operator that changes no rows, for a TableModify whose input is empty
    private EndpointOperator visitTableModifyEmptyInput(TableModify modify) {
        // The table name is qualified against the root schema and used as both source and target
        // by every branch below.
        String tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
        log.trace("TableModify over empty Values \u2014 emitting no-op {} on {}.", modify.getOperation(), tableName);

        switch (modify.getOperation()) {
            case INSERT: {
                Map<String, String> options = new HashMap<>();
                // A filter that matches no row means the append copies nothing, even though the
                // source and target are the same table.
                options.put("expression", "1=0");
                // Each target column maps to itself, which gives the append a full, valid column
                // mapping over all table columns.
                Map<String, String> fieldMap = new HashMap<>();
                for (RelDataTypeField field : modify.getTable().getRowType().getFieldList()) {
                    fieldMap.put(field.getName(), field.getName());
                }
                AppendRecordsOp appendOp = new AppendRecordsOp(getOperatorId(), null,
                        new ArrayList<>(), tableName, tableName,
                        fieldMap, options, false);
                relList.add(appendOp);
                return appendOp;
            }
            case UPDATE: {
                List<String> filterList = new ArrayList<>();
                filterList.add("1=0");
                Map<String, String> options = new HashMap<>();
                options.put("use_expressions_in_new_values_maps", "true");
                // Hint options are merged after the expression flag, so a hint with the same key
                // replaces it.
                if (!plannerSettings.getUpdateHintOptions().isEmpty())
                    options.putAll(plannerSettings.getUpdateHintOptions());

                Map<String, String> expressionsMap = new HashMap<>();
                // Each updated column is set to its own value, so the update would change nothing
                // even if a row passed the filter.
                for (String col : modify.getUpdateColumnList())
                    expressionsMap.put(col, col);

                // Only the update branch registers the table as a query object marked for update;
                // the insert and delete branches register nothing.
                EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
                        new base_table_info(object_info_kind.table, tableName,
                                ImmutableList.of(PlannerUtils.TABLE_UPDATE)));
                UpdateRecordsOp updateOp = new UpdateRecordsOp(getOperatorId(), null, null, tableName,
                        filterList, options, expressionsMap, false);
                relList.add(updateOp);
                return updateOp;
            }
            case DELETE: {
                List<String> filterList = new ArrayList<>();
                filterList.add("1=0");
                DeleteRecordsOp deleteOp = new DeleteRecordsOp(getOperatorId(), null, null, tableName,
                        filterList, new HashMap<>(), false);
                relList.add(deleteOp);
                return deleteOp;
            }
            // Any other operation emits nothing and returns null, so the caller must handle a null
            // operator.
            default:
                return null;
        }
    }

    /**
     * Builds prefix + counter, adds an underscore-joined UUID unless explain output must be
     * comparable, then qualifies the name with the temp schema. With prefix "Table_", counter 7
     * and schema "tmp" this gives "tmp.Table_7_<uuid>", or "tmp.Table_7" in comparable mode.
     */
    private String getResultTableId(String prefix) {

        String input_table_name = prefix + counter;
        String temp_Schema_name = plannerSettings.getTempSchemaName();

        // keep table names stable when explain output must be comparable
        if (!plannerSettings.isComparableExplain())
            input_table_name = input_table_name + "_" + UUID.randomUUID().toString().replace("-", "_");

        // The temp schema name must not be null, since isEmpty is called on it; an empty name
        // leaves the table unqualified.
        if (!temp_Schema_name.isEmpty()) {
            input_table_name = temp_Schema_name+"."+input_table_name;
        }
        return input_table_name;
    }

    /**
     * Pre-increments, so the first id handed out is 1 and ids never repeat within one converter.
     */
    private Integer getOperatorId() {
        counter++;
        return counter;
    }

    /**
     * Emits a CreateTypeOp that takes x as input, then a CreateTableOp that takes the type op as
     * input, appends both to relList and returns the table op, so the caller chains further
     * operators onto the table.
     */
    private CreateTableOp createTable(List<RelDataTypeField> fieldsList,
                                      Map<String, String> optionsMap, EndpointOperator x) {
        // Create type for table creation
        Type finalType = EndpointOpUtil.getType(plannerSettings, null, fieldsList,
                false, null, null);

        // Column properties from the built type are keyed by column name and passed to the type
        // operator.
        Map<String, List<String>> properties = new HashMap<>();
        // addProperties
        for (Type.Column column : finalType.getColumns())
            properties.put(column.getName(), column.getProperties());

        EndpointOperator typeOp = new CreateTypeOp(getOperatorId(), x,
                EndpointOpUtil.getTypeSchema(finalType), properties, null);
        relList.add(typeOp);
        // Arguments are evaluated left to right, so the id is taken before the name is built; if
        // the type op got id 4, the table op gets id 5 and its table is named "Table_5...".
        CreateTableOp tableOp = new CreateTableOp(getOperatorId(), typeOp,
                getResultTableId("Table_"), "", optionsMap, false);
        relList.add(tableOp);
        return tableOp;
    }

    private ArrayList<String> getColumnNames(List<RelDataTypeField> fieldList) {
        return EndpointOpUtil.getColumnNames(fieldList, plannerSettings);
    }

    /**
     * New positions continue after the old map: old {0:"a",1:"b"} with fields "x" and "y$1" and
     * prefix "t." gives {0:a,1:b,2:t.x,3:t.y_1}. The old keys are expected to run from 0 to
     * size-1, or a new entry could overwrite one.
     */
    private HashMap<Integer, String> getFieldMap(List<RelDataTypeField> fieldList,
                                                 String colPrefix, Map<Integer, String> oldFieldMap) {

        int i = 0;
        // A LinkedHashMap keeps positions in insertion order, even though the declared return type
        // is HashMap.
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>(); //starts with the old field mappings
        if (oldFieldMap != null) {
            if (oldFieldMap.size() > 0) {
                fieldMap.putAll(oldFieldMap);
                i = fieldMap.size();
            }
        }
        //append the new ones.
        for (RelDataTypeField field : fieldList) {
            fieldMap.put(i, colPrefix + field.getName().replace("$", "_"));
            i++;
        }
        log.debug(" getFieldMap :" + fieldMap);
        return fieldMap;
    }

    /**
     * Works like getFieldMap but takes plain names, appending them after the prefix without
     * replacing "$".
     */
    private HashMap<Integer, String> getStringFieldMap(List<String> fieldList,
                                                       String colPrefix, Map<Integer, String> oldFieldMap) {
        int i = 0;
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();
        if (oldFieldMap != null) {
            if (oldFieldMap.size() > 0) {
                fieldMap.putAll(oldFieldMap);
                i = fieldMap.size();
            }
        }
        for (String field : fieldList) {
            fieldMap.put(i, colPrefix + field);
            i++;
        }
        log.debug(" getFieldMap :" + fieldMap);
        return fieldMap;
    }

    // plans each scalar subquery in the expression and returns its tagged final GetRecordsByColumnOp
    private List<EndpointOperator> getInputsList(RexNode expr, RexProgram program,
                                                 Map<Integer, String> fieldMap, RelOptPlanner planner) {

        // The planner context must be the planner's own context type for this cast to succeed; its
        // ssqMap maps each subquery key string to the plan to convert.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) planner.getContext();
        Map<String, RelNode> ssqMap = plannerContext.getSsqMap();

        //inputs list to be stored for dependencies before creating the op
        List<RexCall> ssqFunctions = new ArrayList<>();

        // collect the SSQ function calls present in the expression
        expr.accept(new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitCall(RexCall call) {

                // collect ssq function call
                if ((call.getOperator().getName()).equals("KI_SSQ_VAR")) {
                    ssqFunctions.add(call);
                    return null;
                }
                // A subquery call is collected without visiting its operands; any other call is
                // walked further, because the visitor was built with deep traversal.
                return super.visitCall(call);
            }
        });

        List<EndpointOperator> inputOperators = new ArrayList<>();
        //disable CTAS while planning subqueries
        boolean isCTAS = plannerSettings.isCTAS();
        // CTAS is switched off only while the subqueries are planned and is restored before
        // returning, so the enclosing statement keeps its setting.
        plannerSettings.setCTAS(false);
        for (RexCall ssqFunction : ssqFunctions){
            // The subquery's first operand is rendered to a string and stripped of quotes so it
            // matches a key in ssqMap; a key that is not found passes null to getPlan.
            String ssqStr =rexToStringConverter.convertExprToStr(program,ssqFunction.getOperands().get(0),
                    fieldMap);
            ssqStr = ssqStr.replaceAll("'",""); // drop any quotes

            boolean oldProcessingSSQ = processingSSQ;
            processingSSQ = true;
            // This local relList shadows the field and holds only the list that getPlan returns
            // for the subquery.
            List<EndpointOperator> relList = getPlan(ssqMap.get(ssqStr));
            processingSSQ = oldProcessingSSQ;

            // tag the final op
            GetRecordsByColumnOp finalOp = (GetRecordsByColumnOp) relList.get(relList.size() - 1);
            finalOp.setEncoding("binary");
            Map<String, String> options = new HashMap<>();
            options.put("save_ssq_by_tag", ssqStr);
            options.put("single_value", "true");
            // The operator's existing options are copied in last, so an existing key of the same
            // name overrides the tag or the single-value flag.
            options.putAll(finalOp.getOperatorOptions());
            finalOp.setOperatorOptions(options);
            inputOperators.add(finalOp);
        }
        plannerSettings.setCTAS(isCTAS);
        return inputOperators;
    }

    // plans the scalar subqueries of every expression in the list
    private List<EndpointOperator> getInputsList(List<RexNode> exprList, RexProgram program,
                                                 Map<Integer, String> fieldMap, RelOptPlanner planner) {

        // Results are concatenated in expression order, and each subquery keeps the order in which
        // it was found.
        List<EndpointOperator> inputOperators = new ArrayList<>();
        for (RexNode expr : exprList)
            inputOperators.addAll(getInputsList(expr,program,fieldMap,planner));

        return inputOperators;

    }


    /**
     * Removes only when projectionOp is the very same object as the last operator; otherwise
     * nothing changes. values().remove drops a single equivMap entry that maps to it.
     */
    private void removeLastRel(EndpointOperator projectionOp) {
        if (relList.size() > 0) {
            EndpointOperator finalOperator = relList.get(relList.size() - 1);
            if (finalOperator == (projectionOp)) {
                relList.remove(relList.size() - 1);
                equivMap.values().remove(finalOperator);
            }
        }
    }

    /**
     * Options are added only for settings that are switched off, or for no-count when it is on, so
     * an operator gets no new options when none apply.
     */
    private void addExplainOptions(List<EndpointOperator> operatorList) {
        //adjust options of various operators as necessary
        for (EndpointOperator parentOperator : operatorList) {
            if (parentOperator instanceof AggregateOp ||
                    parentOperator instanceof GetRecordsByColumnOp||
                    parentOperator instanceof CreateProjectionOp ||
                    parentOperator instanceof JoinOp ||
                    parentOperator instanceof AppendRecordsOp) {

                Map options = new HashMap<>();
                if (!plannerSettings.isChunkSkipping())
                    options.put("chunk_skipping", "false");
                if (plannerSettings.isNoJoinCount())
                    options.put("no_count", "true");
                if (!plannerSettings.isShadowCubeEnabled())
                    options.put("use_shadow_cube", "false");

                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }

            // File or query inserts take only the file-cache options; they do not take the chunk,
            // count or shadow-cube options above.
            if (parentOperator instanceof InsertRecordsFromFilesOrQueryOp) {
                Map options = new HashMap<>();
                if (!plannerSettings.isFileCacheReadEnabled())
                    options.put("file_cache_read", "false");
                if (!plannerSettings.isFileCacheWriteEnabled())
                    options.put("file_cache_write", "false");

                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }
        }
    }

    /**
     * Reverses the input edges: each child maps to its consumers in list order, and indexMap
     * records each operator's position. Scalar-subquery inputs count as consumed too, and a child
     * listed twice by one parent records that parent twice.
     */
    private void getConsumerMap(List<EndpointOperator> operatorList, LinkedHashMap<EndpointOperator,
            List<EndpointOperator>> consumerMap, HashMap<EndpointOperator,
            Integer> indexMap) {
        int i = 0;
        // a producer - consumer map
        if (consumerMap == null || indexMap == null)
            throw new RuntimeException("Unexpected planner error");

        for (EndpointOperator parentOperator : operatorList) {
            List<EndpointOperator> childList = new ArrayList<>();
            // Only a RepeatUnionOp's first input is recorded as consumed by it; its other inputs
            // are not.
            if (parentOperator instanceof RepeatUnionOp) {
                // only the first input of a RepeatUnionOp is counted
                if (((RepeatUnionOp) parentOperator).getInputs() != null
                        && !((RepeatUnionOp) parentOperator).getInputs().isEmpty())
                    childList.add(((RepeatUnionOp) parentOperator).getInputs().get(0));
            } else if (parentOperator.getInputs() != null) {
                childList.addAll(parentOperator.getInputs());
            }

            if (parentOperator.getSsqInputs() != null
                    && !parentOperator.getSsqInputs().isEmpty())
                childList.addAll(parentOperator.getSsqInputs());
            if (childList != null) {
                for (EndpointOperator childOperator : childList) {
                    if (consumerMap.get(childOperator) != null) {
                        consumerMap.get(childOperator).add(parentOperator);
                    } else {
                        List<EndpointOperator> parentList = new ArrayList<>();
                        parentList.add(parentOperator);
                        consumerMap.put(childOperator, parentList);
                    }
                }
            }
            // The index is the operator's position in operatorList, which later picks the clear
            // list that a table name goes into.
            indexMap.put(parentOperator, i++);
        }
    }

    /**
     * Computes each operator's last use, sizes clearTableList to one list per operator, then files
     * each temporary output table under the index of its last-use operator. For example, if the op
     * at index 2 is consumed only by a materialized op at index 4, its table goes into list 4.
     */
    private void addClearTableRequests(List<EndpointOperator> operatorList, RelNode e) {
        //a table is cleared after the last operator that uses it
        //operators are unique and can be used to map
        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<>();
        HashMap<EndpointOperator, Integer> indexMap = new HashMap<>();

        getConsumerMap(operatorList, consumerMap, indexMap);

        LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap = new LinkedHashMap<>();
        // The last operator is treated as the plan's root, and any table with several distinct
        // last uses is cleared there.
        int rootIndex = operatorList.size() - 1;
        //last use of common table will be after the last use of all nodes that share this common table
        for (int j = rootIndex; j >= 0; j--) {
            // Walking from the root down reuses answers already stored in lastUseMap for operators
            // that were reached earlier.
            if (lastUseMap.get(operatorList.get(j)) == null) {
                EndpointOperator lastUse = getLastUse(operatorList.get(j), operatorList.get(rootIndex), consumerMap, lastUseMap);
                lastUseMap.put(operatorList.get(j), lastUse);
            }
        }

        int i = 0;
        // The list is rebuilt and sized even when temp tables are kept, so callers always get one
        // list per operator, even if every list is empty.
        clearTableList.clear();
        for (i = 0; i < operatorList.size(); i++) {
            List<String> newList = new ArrayList<>();
            clearTableList.add(newList);
        }
        if (plannerSettings.isKeepTempTables()) return;

        // CreateTableOp counts only for result tables, and InsertRecordsOp only when its output
        // name has the temp prefix; other operator types listed here always count.
        for (EndpointOperator operator : operatorList) {
            if (operator instanceof CreateProjectionOp
                    || operator instanceof JoinOp
                    || operator instanceof SetOp
                    || operator instanceof AggregateOp
                    || operator instanceof KMeansOp
                    || operator instanceof FilterByStringOp
                    || operator instanceof EvaluateModelOp
                    || operator instanceof FilterOp
                    || operator instanceof ExecuteProcOp
                    || operator instanceof SolveGraphOp
                    || operator instanceof QueryGraphOp
                    || operator instanceof MatchGraphOp
                    || operator instanceof CreateGraphOp
                    || operator instanceof AlterGraphOp
                    || operator instanceof InsertRecordsFromFilesOrQueryOp
                    || operator instanceof InsertRecordsRandomOp
                    || operator instanceof VisualizeIsochroneOp
                    || operator instanceof PopulateMDTablesOp
                    || operator instanceof CreateDeltaTableOp
                    || operator instanceof RepeatUnionOp
                    || ((operator instanceof CreateTableOp) && (((CreateTableOp) operator).isResultTable()))
                    || ((operator instanceof InsertRecordsOp) && (((InsertRecordsOp) operator).getOutputTableName().startsWith("sys_sql_temp"))))
                if (lastUseMap.get(operator) != null) {
                    // An operator with no consumers has a null last use, so its own output is
                    // never filed. Inserting at the front places tables from later operators ahead
                    // of earlier ones.
                    clearTableList.get(indexMap.get(lastUseMap.get(operator))).add(0, operator.getOutputTableName());
                }
        }
    }


    /**
     * Returns null when nothing consumes the operator, the single distinct last use when there is
     * one, and the root when there are several, which puts off the clear to the end of the plan.
     */
    private EndpointOperator getLastUse(EndpointOperator operator, EndpointOperator rootOperator,
                                        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap,
                                        LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap) {
        if (lastUseMap.get(operator) != null)
            return (lastUseMap.get(operator));

        List<EndpointOperator> lastUseList = new ArrayList<>();
        if (consumerMap.get(operator) != null) {
            List<EndpointOperator> parents = consumerMap.get(operator);
            for (EndpointOperator parentOperator : parents) {
                // follow consumers that are neither materialized nor a GetRecordsByColumnOp,
                // and tables shared by several consumers, up to their last use
                if ((!parentOperator.isMaterialized() && !(parentOperator instanceof GetRecordsByColumnOp))
                        || parents.size() != 1) {
                    // Once the walk has passed through a consumer, that consumer itself becomes
                    // the last use if the walk finds nothing beyond it. For A to non-materialized
                    // B to materialized C, lastUse(A) is C.
                    EndpointOperator lastUse = getLastUse(parentOperator, rootOperator, consumerMap, lastUseMap);
                    if (lastUse != null)
                        lastUseList.add(lastUse);
                    else
                        lastUseList.add(parentOperator);
                } else {
                    // the table has a single materialized consumer; it can be cleared right after it
                    lastUseList.add(parentOperator);
                }
            }
        }

        // Duplicates are dropped so that paths meeting at the same operator count once instead of
        // forcing the root.
        lastUseList = lastUseList.stream().distinct().collect(Collectors.toList());
        if (lastUseList.isEmpty())
            return null;
        else if (lastUseList.size() > 1)
            return (rootOperator);
        else
            return (lastUseList.get(0));
    }


    /**
     * Groups the join conditions by the set of inputs that the first conjunct of each references,
     * ANDs each group into one condition and renders it. Null-generating input indices are
     * appended to the caller's list, and duplicates can occur.
     */
    private List<String> buildtMultiJoinFilterList(RelNode joinNode, ArrayList<String> tableAliases,
                                                   HashMap<Integer, String> fieldMap,
                                                   List<Integer> nullGeneratingIndices) {
        String joinFilterString = "";
        List<String> filterList = new ArrayList<>();

        // identify pattern pairs and JOIN ON conditions
        LinkedHashMap<ImmutableBitSet, List<RexNode>> expressionMap = new LinkedHashMap<>();
        log.trace("Join node is a multijoin instance ");

        //get the pair-wise join condition
        TalrotixMultiJoin k_mJoin = (TalrotixMultiJoin) joinNode;

        // convert TalrotixMultiJoin into a MultiJoin for LoptMultiJoin
        MultiJoin mJoin = new MultiJoin(k_mJoin.getCluster(),
                k_mJoin.getInputs(),
                k_mJoin.getJoinFilter(),
                k_mJoin.getRowType(),
                k_mJoin.isFullOuterJoin(),
                k_mJoin.getOuterJoinConditions(),
                k_mJoin.getJoinTypes(),
                k_mJoin.getProjFields(),
                k_mJoin.joinFieldRefCountsMap,
                k_mJoin.getPostJoinFilter());

        // LoptMultiJoin accepts only a MultiJoin, so the node above is rebuilt field by field.
        LoptMultiJoin optMJoin = new LoptMultiJoin(mJoin);

        //Use the processed joinFilters from LoptMultiJoin and call getFactorsRefByJoinFilter
        List<RexNode> allJoinFilters = new ArrayList<RexNode>(optMJoin.getJoinFilters());
        // Outer join conditions are added after the inner filters; null entries are skipped.
        List<RexNode> outerJoinFilters = mJoin.getOuterJoinConditions();
        //Add any non-null values of outerJoinFilters to allJoinFilters list
        for (RexNode outerJoinFilter : outerJoinFilters)
            if (outerJoinFilter != null)
                allJoinFilters.add(outerJoinFilter);

        for (RexNode joinFilter : allJoinFilters) {
            ImmutableBitSet factorRefs = ImmutableBitSet.of();
            // Only the first conjunct decides the group key; if there are no conjuncts, the filter
            // is grouped under the empty set.
            List<RexNode> sampleFilter = RelOptUtil.conjunctions (joinFilter);
            if (sampleFilter.size() > 0)
                factorRefs = optMJoin.getFactorsRefByJoinFilter(sampleFilter.get(0));

            // Filters that reference the same inputs share one list, so a.x=b.y and a.w=b.z on
            // inputs {0,1} are later ANDed into one condition.
            if (expressionMap.containsKey(factorRefs)) {
                List<RexNode> existingValues = expressionMap.get(factorRefs);
                existingValues.add(joinFilter);
            }
            else {
                List<RexNode> l = new ArrayList<>();
                l.add(joinFilter);
                expressionMap.put(factorRefs, l);
            }
        }
        //build the filter strings for each group of referenced inputs
        RexBuilder rexBuilder = joinNode.getCluster().getRexBuilder();
        for (Map.Entry<ImmutableBitSet, List<RexNode>> entry :  expressionMap.entrySet()) {
            List<Integer> inputList = entry.getKey().asList();
            RexNode joinFilter = RexUtil.composeConjunction(rexBuilder, entry.getValue(), false);

            // Set positions come back in ascending order, so l_table is always the lower input
            // index and r_table the higher.
            if (inputList.size() == 2) {
                // Generate the join filter
                int l_table = inputList.get(0);
                int r_table = inputList.get(1);

                // But we also need to check whether there are any
                // (null-generating) outer joins between the two inputs.
                JoinRelType left_jType = mJoin.getJoinTypes().get(l_table);
                JoinRelType right_JType = mJoin.getJoinTypes().get(r_table);

                // A full outer join overrides the per-input types and marks both inputs as
                // null-generating.
                if (mJoin.isFullOuterJoin()) {
                    joinFilterString = "full_outer join ";
                    nullGeneratingIndices.add(l_table);
                    nullGeneratingIndices.add(r_table);
                } else if ((left_jType == JoinRelType.INNER) && (right_JType == JoinRelType.INNER)) {
                    joinFilterString = "inner join ";
                } else if (right_JType == JoinRelType.LEFT) {
                    joinFilterString = "left join ";
                    nullGeneratingIndices.add(r_table);
                } else if (left_jType == JoinRelType.RIGHT) {
                    joinFilterString = "right join ";
                    nullGeneratingIndices.add(l_table);
                } else if (right_JType == JoinRelType.SEMI) {
                    joinFilterString = "semi join ";
                    nullGeneratingIndices.add(r_table);
                } else if (right_JType == JoinRelType.ANTI) {
                    joinFilterString = "anti join ";
                    nullGeneratingIndices.add(r_table);
                } else {
                    joinFilterString = "inner join ";
                }

                // With aliases t0 and t1 and an inner join, this yields "inner join t0, t1  on
                // <condition>".
                joinFilterString += tableAliases.get(l_table) + ", "
                        + tableAliases.get(r_table) + "  on ";

                joinFilterString += rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);

                filterList.add(joinFilterString);
            } else if (inputList.size() == 1) {
                joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
                if (filterList.isEmpty())
                    filterList.add(joinFilterString);
                else {
                    String newFilter =
                            filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                    filterList.set(filterList.size() - 1, newFilter);
                }
            } else {
                // Constant conditions become the literal filters "1=1" and "1=0" rather than being
                // rendered.
                if (joinFilter.isAlwaysTrue())
                    joinFilterString = "1=1";
                else if (joinFilter.isAlwaysFalse())
                    joinFilterString = "1=0";
                else
                    joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);

                // add the filter condition
                if (mJoin.isFullOuterJoin()
                        && (mJoin.getInputs().size() == 2)
                        && !joinFilterString.isEmpty()) {
                    // For a two-input full outer join, a condition with no usable pair becomes an
                    // explicit full outer join of inputs 0 and 1.
                    nullGeneratingIndices.add(0);
                    nullGeneratingIndices.add(1);
                    filterList.add("full_outer join "
                            + tableAliases.get(0) + ", " + tableAliases.get(1) + "  on "
                            + joinFilterString);
                } else if (!joinFilterString.isEmpty()) {
                    if (filterList.isEmpty())
                        filterList.add(joinFilterString);
                    else {
                        String newFilter =
                                filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                        filterList.set(filterList.size() - 1, newFilter);
                    }
                }
            }
        }
        // The result holds one entry per two-input group, plus any leading filter; conditions on
        // one input, or on none or more than two, are ANDed onto the entry before them.
        return filterList;
    }

  /**
   * Builds or reuses the JoinOp for joinNode. Children are converted first, so nested joins are
   * appended to relList before the join that reads them.
   */
  private EndpointOperator buildJoinEndpoint(RelNode joinNode) {
    this.multiTableOpCounter = this.multiTableOpCounter + 1;
    log.debug("building join endpoint: " + joinNode.toString());

    // A cached operator is appended to relList again only if it is not already there, so the list
    // never holds it twice.
    if (equivMap.get(joinNode) != null) {
      EndpointOperator cachedOp = equivMap.get(joinNode);
      if (!(relList.contains(cachedOp))) {
        relList.add(cachedOp);
      }
      this.multiTableOpCounter = this.multiTableOpCounter - 1;
      return cachedOp;
    }

    String joinFilterString = "";
    ArrayList<String> tableNames = new ArrayList<String>();
    ArrayList<String> tableAliases = new ArrayList<String>();
    HashMap<String, String> optionsMap = new HashMap<String, String>();
    boolean isJoinParametrized = false;
    HashMap<Integer, String> fieldMap = new HashMap<Integer, String>();

    List<String> tablelist = new ArrayList<String>();
    List<String> filterList = new ArrayList<String>();
    ArrayList<EndpointOperator> inputOperatorList = new ArrayList<EndpointOperator>();
    List<EndpointOperator> ssqInputs = new ArrayList<EndpointOperator>();
    List<RelDataType> inputRowTypes = new ArrayList<>();
    boolean hasOuterJoins = false;
    boolean isAsOf = false;

    // Any non-INNER type among a multi-join's members marks the whole join as having outer joins.
    if (joinNode instanceof TalrotixMultiJoin) {
      for (JoinRelType type : ((TalrotixMultiJoin) joinNode).getJoinTypes()) {
        if (type != JoinRelType.INNER) {
          hasOuterJoins = true;
          break;
        }
      }
    } else {
      hasOuterJoins = ((Join) joinNode).getJoinType() != JoinRelType.INNER;
      // The as-of check runs only for binary joins, so isAsOf stays false for a multi-join.
      isAsOf = TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition());
    }

    for (int i = 0; i < joinNode.getInputs().size(); i++) {

      String tableName = "";
      // After this step, x may be replaced by a helper projection or by the folded projection's
      // input.
      EndpointOperator x = visitChild(i, joinNode.getInputs().get(i), joinNode);
      inputRowTypes.add(joinNode.getInputs().get(i).getRowType());

      log.trace("Join input: " + x.toString());

      // The aliases are positional (TableAlias_0_, TableAlias_1_, ...). The binary join filter
      // below hard-codes the first two, so this naming must stay in step with it.
      tableAliases.add("TableAlias_" + i + "_");

      // A non-materialized scan feeding an as-of join is replaced by a pass-through projection
      // over the scan's table, forced to materialize. From here on the join reads the projection's
      // table.
      if (x instanceof ScanOp && isAsOf) {
        if (!((ScanOp) x).isMaterialized()) {
          // as-of join: materialize a non-materialized scan input through a projection
          CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(),
                  getResultTableId("Project_"), ((ScanOp) x).getInputRowType(), null, null, ((ScanOp) x).getOutputRowType(),
                  null, null, plannerSettings, false, relOptCluster, true, null);
          exchangeOperator.setForceMaterialization(true);
          relList.add(exchangeOperator);
          x = exchangeOperator;
        }
      } else if (x instanceof SetOp && isAsOf) {
        ((SetOp) x).setForceMaterialization(true);
      } else if (x instanceof CreateProjectionOp) {
          CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
          // Folding needs deterministic expressions and, when any outer join is present, no
          // constants in the projection.
          boolean canBeFolded = createProjectionOp.canBeFolded(false) && createProjectionOp.hasDeterministicExpressions()
                  && (!hasOuterJoins || !createProjectionOp.hasConstants());
          // A projection that carries a filter is folded only when the join-filter merge setting
          // is on.
          if (canBeFolded && !plannerSettings.isJoinFiltersMerge() && createProjectionOp.hasFilter()) {
            canBeFolded = false;
          }
          // For an as-of join, the table the join would read must be materialized. That is the
          // projection's input if folding, or the projection itself if not. Otherwise the
          // projection is forced to materialize and is kept as a separate input.
          if (isAsOf) {
            boolean materializeProject = false;
            if (canBeFolded) {
              EndpointOperator projectInput = createProjectionOp.getInput();
              if (!projectInput.isMaterialized()) {
                materializeProject = true;
              }
            } else if (!createProjectionOp.isMaterialized()) {
              materializeProject = true;
            }
            if (materializeProject) {
              createProjectionOp.setForceMaterialization(true);
              canBeFolded = false;
            }
          }

          if (canBeFolded) {
            tableName = createProjectionOp.getInput().getOutputTableName();
            // Projection columns are numbered from the current fieldMap size. For example, if
            // input 0 contributed 3 fields, input 1's expressions take keys 3, 4, and so on,
            // prefixed with TableAlias_1_.
            HashMap<Integer, String> projectionOpFieldMap = createProjectionOp.getProjectionFieldMap(tableAliases.get(i) + ".", fieldMap.size());
            fieldMap.putAll(projectionOpFieldMap);
            inputOperatorList.add(x.getInput());
            if (!isJoinParametrized) {
              isJoinParametrized = createProjectionOp.isParametrized();
            }
            if (createProjectionOp.getFilter() != null) {
              filterList.add(createProjectionOp.getFilterStr(tableAliases.get(i) + "."));
            }
            x = x.getInput();

            // When the folded node is a Calc over a hash Exchange whose distribution keys differ
            // from getDistributionFileds, the join's shard keys for input i are remapped to those
            // fields.
            if (joinNode.getInputs().get(i) instanceof Calc) {
              TalrotixCalc calcNode = (TalrotixCalc) joinNode.getInputs().get(i);
              if (calcNode.getInput() instanceof Exchange) {
                TalrotixExchange exchangeNode = (TalrotixExchange) calcNode.getInput();
                if (exchangeNode.distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED &&
                        !exchangeNode.distribution.getKeys().equals(exchangeNode.getDistributionFileds())) {
                  RelDistribution relisofDist = RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(exchangeNode.getDistributionFileds()));
                  TalrotixJoinUtils.remapAlternateShardKeys(joinNode, i, relisofDist);
                }
              }
            }
            // The join now reads the Calc's input, so the row type recorded for this position
            // becomes that input's row type.
            inputRowTypes.set(i, joinNode.getInputs().get(i).getInput(0).getRowType());
          }
      }
      // An empty tableName means nothing was folded. Fields are mapped from the original input's
      // row type, continuing the numbering from the fieldMap entries already present.
      if (tableName.length() <= 0) {
        tableName = x.getOutputTableName();
        fieldMap.putAll(getFieldMap(joinNode.getInputs().get(i).getRowType().getFieldList(), tableAliases.get(i) + ".", fieldMap));
        inputOperatorList.add(x);
      }
      tableNames.add(tableName);
      tablelist.add(tableName + " AS " + tableAliases.get(i));
    }

    // Positions of inputs whose rows may be null-extended; each of these is materialized below.
    List<Integer> nullGeneratingIndices = new ArrayList<>();

    if (joinNode instanceof TalrotixMultiJoin) {
      log.trace("Join node is a multijoin instance ");
      if (!isJoinParametrized) {
      isJoinParametrized = EndpointOpUtil.containsDynamicParam(((TalrotixMultiJoin) joinNode).getJoinFilters());

      }
      // Subquery operators found in every multi-join filter are collected as extra inputs,
      // resolved against the join's output fields without an alias prefix.
      for (RexNode rexNode : ((TalrotixMultiJoin) joinNode).getJoinFilters()) {
          List<EndpointOperator> ssq_operators = getInputsList(rexNode, null,
                  getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
          if(!ssq_operators.isEmpty()) ssqInputs.addAll(ssq_operators);
      }

    // The filter builder is given the null-generating list, the aliases and fieldMap.
    filterList.addAll(buildtMultiJoinFilterList(joinNode, tableAliases, fieldMap, nullGeneratingIndices));
    } else {
      if (!isJoinParametrized) {
      isJoinParametrized = EndpointOpUtil.containsDynamicParam(((Join) joinNode).getCondition());
      }

      // For a binary join, the subquery inputs come from the join condition alone and replace any
      // earlier value.
      ssqInputs = getInputsList(((Join) joinNode).getCondition(), null,
              getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());

      JoinType joinType = joinType(((Join) joinNode).getJoinType());

      // A CROSS JOIN produces no filter string, so filterList later falls back to "1=1".
      if ((((Join) joinNode).getJoinType() == JoinRelType.INNER) && ((Join) joinNode).getCondition().isAlwaysTrue()) {
        joinType = JoinType.COMMA; //If join type is INNER and no join predeicates is a CROSS JOIN.
      } else {
        joinFilterString = rexToStringConverter.convertConditionToJsonString(((Join) joinNode).getCondition(), fieldMap);
      }
      // prefix non-inner join conditions with the join kind
      if (joinType != JoinType.INNER && joinType != JoinType.COMMA) {
        if (joinFilterString != null && joinType != JoinType.COMMA) {
          String joinTypeStr = joinType.toString();
          // Null-extended sides: LEFT, SEMI and ANTI mark input 1, RIGHT marks input 0, and FULL
          // marks both.
          if (joinType == JoinType.FULL) {
             joinTypeStr = "full_outer";
            // Just set both input IDs to be null-extended.
             nullGeneratingIndices.add(0);
             nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.LEFT)  {
            nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.RIGHT) {
            nullGeneratingIndices.add(0);
          } else if (joinType == JoinType.LEFT_SEMI_JOIN) {
            joinTypeStr = "semi";
            nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.LEFT_ANTI_JOIN) {
            joinTypeStr = "anti";
            nullGeneratingIndices.add(1);
          }

          joinFilterString = joinTypeStr + " join TableAlias_0_,TableAlias_1_ on " +
                  joinFilterString;
        }
      }
      if (null != joinFilterString && joinFilterString.length() > 0) {
        filterList.add(joinFilterString);
      }
    }

    // With cascades distribution, every input of an as-of join that is itself a JoinOp is wrapped
    // in a forced-materialized pass-through projection. Its tablelist entry is repointed under the
    // same alias.
    if (plannerSettings.isUseCascadesDistribution() && joinNode instanceof Join
            && TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition())) {
      // as-of join: materialize inputs that are themselves joins
      for (int idx = 0; idx < inputOperatorList.size(); idx++) {
        EndpointOperator in = inputOperatorList.get(idx);
        if (in instanceof JoinOp) {
          CreateProjectionOp asofMat = new CreateProjectionOp(getOperatorId(), in, null, in.getOutputTableName(),
                  getResultTableId("Project_"), inputRowTypes.get(idx), null, null, inputRowTypes.get(idx), null,
                  null, plannerSettings, false, relOptCluster, true, null);

          asofMat.setForceMaterialization(true);
          relList.add(asofMat);
          inputOperatorList.set(idx, asofMat);
          tablelist.set(idx, asofMat.getOutputTableName() + " AS " + tableAliases.get(idx));
        }
      }
    }

    // make the null-generating inputs materialized
    for (Integer i : nullGeneratingIndices) {
      // Inputs that are already materialized, or for which removeVirtualUnion returns true, are
      // left as they are. The rest get a pass-through projection whose input and output types are
      // both inputRowTypes.get(i).
      if (!inputOperatorList.get(i).isMaterialized() && !removeVirtualUnion(inputOperatorList.get(i))) {
        EndpointOperator unionInputOperator = inputOperatorList.get(i);

        CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(), unionInputOperator, null, unionInputOperator.getOutputTableName(),
                getResultTableId("Project_"), inputRowTypes.get(i), null, null, inputRowTypes.get(i), null, null, plannerSettings,
                false, relOptCluster, true, null);

        exchangeOperator.setForceMaterialization(true);
        relList.add(exchangeOperator);
        inputOperatorList.set(i, exchangeOperator);
        tablelist.set(i, exchangeOperator.getOutputTableName() + " AS " + tableAliases.get(i));
      }
    }
    List<String> projectList = new ArrayList<String>();

    // Output column i is read from fieldMap key i. This depends on the numbering above covering 0
    // to n-1 in input order; a gap would yield "null AS alias".
    int i = 0;
    List<String> aliasList = getColumnNames(joinNode.getRowType().getFieldList());
    for (String alias : aliasList) {
      projectList.add(fieldMap.get(i) + " AS " + alias);
      ++i;
    }

    // An empty filter list becomes the always-true "1=1", for example a cross join with no folded
    // filters.
    if (filterList.size() <= 0) {
      filterList.add("1=1");
    }

    // Join hint options go in first, so the settings-driven keys below overwrite any hint using
    // the same name.
    if (!plannerSettings.getJoinHintOptions().isEmpty()) {
      optionsMap.putAll(plannerSettings.getJoinHintOptions());
    }

    if (!plannerSettings.isChunkSkipping()) {
      optionsMap.put("chunk_skipping", "false");
    }

    if (plannerSettings.isNoJoinCount()) {
      optionsMap.put("no_count", "true");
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

    TalrotixRelDistributionContext distContext = null;

    // The distribution context is read from the physical join node when it has one; for a
    // multi-join it is derived.
    if (joinNode instanceof TalrotixEquiJoin) {
      distContext = ((TalrotixEquiJoin) joinNode).relDistCtxt;
    } else if (joinNode instanceof TalrotixPredicateJoin) {
      distContext = ((TalrotixPredicateJoin) joinNode).relDistCtxt;
    } else if (joinNode instanceof TalrotixMultiJoin) {
      // set derived dirstribution context in KMJ
      distContext = TalrotixJoinUtils.getDerivedDistributionContextType(joinNode, false);
    }

    // Under cascades distribution, a non-null context built from member placements overrides the
    // one chosen above.
    if (plannerSettings.isUseCascadesDistribution()) {
      TalrotixRelDistributionContext synth = explainJoinDistContext(joinNode);
      if (synth != null) {
        distContext = synth;
      }
    }

        JoinOp joinOp = new JoinOp(getOperatorId(), inputOperatorList, ssqInputs, getResultTableId("Join_"), tablelist, projectList,
            filterList, optionsMap, fieldMap, isJoinParametrized, distContext, joinNode);

    relList.add(joinOp);
    // The cache entry is added only after the JoinOp is in relList, so a later cache hit finds it
    // already listed.
    equivMap.put(joinNode, joinOp);
    this.multiTableOpCounter = this.multiTableOpCounter - 1;
    return joinOp;
  }

  /**
   * Builds a hash or replicated distribution context for a join whose output is the plain
   * concatenation of its inputs' fields. It returns null for SEMI or ANTI joins, other node kinds,
   * widths that don't add up, or placements that are wholly unknown.
   */
  private static TalrotixRelDistributionContext explainJoinDistContext(RelNode joinNode) {
    boolean fullOuter = false;
    if (joinNode instanceof Join) {
      Join j = (Join) joinNode;
      if (!j.getJoinType().projectsRight()) return null;
      fullOuter = j.getJoinType() == JoinRelType.FULL;
    } else if (joinNode instanceof TalrotixMultiJoin) {
      fullOuter = ((TalrotixMultiJoin) joinNode).isFullOuterJoin();
    } else {
      return null;
    }
    int total = 0;
    for (RelNode in : joinNode.getInputs()) total += in.getRowType().getFieldCount();
    // Key positions are shifted by each input's starting offset ("widened" indices). This is only
    // valid when the output width equals the sum of the input widths.
    if (total != joinNode.getRowType().getFieldCount()) return null;

    List<RelDistribution> dists = new ArrayList<>();
    // Shared with the recursive walk, which sets index 0 on a BROADCAST placement and index 1 when
    // no placement resolves.
    boolean[] flags = new boolean[] { false, false }; // [sawReplicated, sawUnknown]
    int offset = 0;
    for (RelNode in : joinNode.getInputs()) {
      collectExplainMemberKeys(in, offset, dists, flags);
      offset += in.getRowType().getFieldCount();
    }
    boolean anyReplicated = flags[0];

    // equi-join key pairs, in widened-input indices
    List<int[]> equiPairs = new ArrayList<>();
    if (joinNode instanceof Join) {
      JoinInfo ji = ((Join) joinNode).analyzeCondition();
      int nL = ((Join) joinNode).getLeft().getRowType().getFieldCount();
      // Right keys are shifted by the left width. For example, with a 3-field left input, left $1
      // = right $0 becomes the pair [1, 3].
      for (int i = 0; i < ji.leftKeys.size(); i++)
        equiPairs.add(new int[] { ji.leftKeys.get(i), ji.rightKeys.get(i) + nL });
    } else {
      TalrotixMultiJoin mj = (TalrotixMultiJoin) joinNode;
      List<RexNode> conds = new ArrayList<>();
      if (mj.getJoinFilter() != null) conds.add(mj.getJoinFilter());
      if (mj.getOuterJoinConditions() != null)
        for (RexNode c : mj.getOuterJoinConditions()) if (c != null) conds.add(c);
      // Only conjuncts of the form $a = $b between two plain input refs count. Multi-join refs are
      // already in combined coordinates.
      for (RexNode c : conds)
        for (RexNode conj : RelOptUtil.conjunctions(c))
          if (conj.getKind() == SqlKind.EQUALS
                  && ((RexCall) conj).getOperands().get(0) instanceof RexInputRef
                  && ((RexCall) conj).getOperands().get(1) instanceof RexInputRef)
            equiPairs.add(new int[] {
                    ((RexInputRef) ((RexCall) conj).getOperands().get(0)).getIndex(),
                    ((RexInputRef) ((RexCall) conj).getOperands().get(1)).getIndex() });
    }
    // transitive closure: HASH(a,b) + a=c and b=d -> HASH(c,d)
    for (RelDistribution d : new ArrayList<>(dists)) {
      // Example: HASH(1) with pair [1, 3] maps to HASH(3). It is added only if not already
      // present. The loop walks a copy, so newly added distributions are not mapped again.
      List<Integer> mapped = new ArrayList<>();
      boolean ok = !d.getKeys().isEmpty();
      for (int k : d.getKeys()) {
        int partner = -1;
        for (int[] p : equiPairs) {
          if (p[0] == k) { partner = p[1]; break; }
          if (p[1] == k) { partner = p[0]; break; }
        }
        // Every key needs a partner, or the distribution is skipped. The first pair that mentions
        // a key wins.
        if (partner < 0) { ok = false; break; }
        mapped.add(partner);
      }
      if (ok) {
        RelDistribution pd = RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(mapped));
        if (!dists.contains(pd)) dists.add(pd);
      }
    }
    // canonical order: distributions sorted by leading key
    dists.sort(Comparator.comparingInt(d ->
            d.getKeys().isEmpty() ? Integer.MAX_VALUE : d.getKeys().get(0)));

    // Unknown placements with no hash keys and no replicated side give no context.
    if (flags[1] && dists.isEmpty() && !anyReplicated) return null;
    // The result is replicated only when no hash distribution survived and some side was
    // replicated.
    boolean replicated = dists.isEmpty() && anyReplicated;
    // full outer join with one hashed distribution and a replicated side:
    // emit replicated shape
    if (fullOuter && dists.size() == 1 && anyReplicated) {
        replicated = true;
        dists = new ArrayList<>();
    }
    // Marked as derived so it is distinguishable from a context attached to the node.
    TalrotixRelDistributionContext ctx = new TalrotixRelDistributionContext(replicated, false, dists);
    ctx.setDerived(true);
    return ctx;
  }

  /** Walk one join member, recording distributions in widened coordinates. */
  private static void collectExplainMemberKeys(RelNode in, int offset,
          List<RelDistribution> dists, boolean[] flags) {
    // transparent passthrough: Project/Calc preserving expr[k]=$j
    if (in instanceof Project || in instanceof Calc) {
      // A Calc's projections are expanded from local refs, so plain input refs can be recognized
      // the same way as in a Project.
      List<RexNode> exprs;
      RelNode child;
      if (in instanceof Project) {
        exprs = ((Project) in).getProjects();
        child = ((Project) in).getInput();
      } else {
        RexProgram prog = ((Calc) in).getProgram();
        exprs = new ArrayList<>();
        for (RexLocalRef ref : prog.getProjectList())
          exprs.add(prog.expandLocalRef(ref));
        child = ((Calc) in).getInput();
      }
      // Maps each child column to the first output position that passes it through unchanged. For
      // example, projections [$2, $0] give {2→0, 0→1}.
      Map<Integer, Integer> childToOut = new HashMap<>();
      for (int i = 0; i < exprs.size(); i++)
        if (exprs.get(i) instanceof RexInputRef)
          childToOut.putIfAbsent(((RexInputRef) exprs.get(i)).getIndex(), i);
      List<RelDistribution> childDists = new ArrayList<>();
      // The child is walked with offset 0, and the offset is added after remapping. With the map
      // above and offset 3, a child HASH(0) becomes HASH(4).
      collectExplainMemberKeys(child, 0, childDists, flags);
      for (RelDistribution d : childDists) {
        List<Integer> mapped = new ArrayList<>();
        boolean ok = true;
        for (int k : d.getKeys()) {
          Integer o = childToOut.get(k);
          if (o == null) { ok = false; break; }
          mapped.add(o + offset);
        }
        // A distribution whose keys are not all passed through is dropped rather than partly
        // remapped.
        if (ok) dists.add(RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(mapped)));
      }
      return;
    }
    // nested join member: descend only when the output width equals the
    // summed member widths, keeping the offset math exact
    boolean nestedJoin = (in instanceof Join
            && ((Join) in).getJoinType().projectsRight())
            || in instanceof TalrotixMultiJoin;
    // For example, a nested join whose member widths are 2 and 4 visits the second member at
    // offset + 2.
    if (nestedJoin) {
      int total = 0;
      for (RelNode m : in.getInputs()) total += m.getRowType().getFieldCount();
      if (total == in.getRowType().getFieldCount()) {
        int o = offset;
        for (RelNode m : in.getInputs()) {
          collectExplainMemberKeys(m, o, dists, flags);
          o += m.getRowType().getFieldCount();
        }
        return;
      }
    }
    // A null placement marks unknown, and BROADCAST marks replicated. HASH keys are shifted by
    // offset. Any other placement type records nothing.
    ShardingTrait t = PhysicalPlacement.resolve(in);
    if (t == null) { flags[1] = true; return; }
    if (t.getType() == ShardingTrait.Type.BROADCAST) { flags[0] = true; return; }
    if (t.getType() == ShardingTrait.Type.HASH) {
      List<Integer> shifted = new ArrayList<>();
      for (int k : t.getKeys()) shifted.add(k + offset);
      dists.add(RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(shifted)));
    }
  }

  private String getStatementKind() {
    return statementKind;
  }



  /**
   * Maps Calcite join kinds to the SQL JoinType used when building the filter string. SEMI and
   * ANTI become their LEFT_ forms. Any other kind raises AssertionError.
   */
  private JoinType joinType(JoinRelType joinType) {
    switch (joinType) {
      case LEFT:
        return JoinType.LEFT;
      case RIGHT:
        return JoinType.RIGHT;
      case INNER:
        return JoinType.INNER;
      case FULL:
        return JoinType.FULL;
      case SEMI:
        return JoinType.LEFT_SEMI_JOIN;
      case ANTI:
        return JoinType.LEFT_ANTI_JOIN;
      default:
        throw new AssertionError(joinType);
    }
  }


  public static final class JoinTableInternalOptions {
    public static final String CREATE_EXPLAIN = "create_explain";
    public static final String SHOW_FILTERS = "show_filters";
    public static final String CHUNK_SKPPING = "chunk_skipping";
    public static final String NO_COUNT = "no_count";
    private JoinTableInternalOptions() { }
  }

  /**
   * Folds a constant integer expression (literals, casts and the four basic
   * arithmetic operators); returns null if the expression is not such a constant.
   */
  private static Integer constantIntOperand(RexNode node) {
    if (node == null) {
      return null;
    }
    // A cast is looked through, so the operand's value is used without conversion.
    if (node.getKind() == SqlKind.CAST) {
      return constantIntOperand(((RexCall) node).getOperands().get(0));
    }
    if (node instanceof RexLiteral) {
      Comparable<?> value = ((RexLiteral) node).getValue();
      // intValue drops any fraction, so a literal 2.7 folds to 2; non-numeric literals give null.
      return value instanceof BigDecimal ? ((BigDecimal) value).intValue() : null;
    }
    if (node instanceof RexCall && ((RexCall) node).getOperands().size() == 2) {
      Integer left = constantIntOperand(((RexCall) node).getOperands().get(0));
      Integer right = constantIntOperand(((RexCall) node).getOperands().get(1));
      if (left == null || right == null) {
        return null;
      }
      switch (node.getKind()) {
        case PLUS:
          // Plain int arithmetic wraps silently on overflow.
          return left + right;
        case MINUS:
          return left - right;
        case TIMES:
          return left * right;
        case DIVIDE:
          // Integer division truncates toward zero, so 7/2 folds to 3.
          return right == 0 ? null : left / right;
        default:
          return null;
      }
    }
    return null;
  }
}
