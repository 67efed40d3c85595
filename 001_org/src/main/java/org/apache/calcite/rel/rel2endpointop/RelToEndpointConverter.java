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
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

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
}
