/*
 * Turns a Calcite relational plan into an ordered list of endpoint operators and wraps it in an
 * ExecutionPlan. getExecutionPlan drives the work: it fixes the output column names, builds the
 * statement's operators, puts plans for runtime-filter key producers in front of them, drops
 * operators that nothing consumes, orders the filter producers, optionally removes common
 * operators, then numbers the operators and adds explain and clear-table data. The helpers share
 * mutable state on the instance: relList (the emitted operators), equivMap, statementKind,
 * processingSSQ and the table lists. They add to, remove from or reorder that state as they go.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.config.PlannerSettings;
import com.talrotix.planner.rewrite.RuntimeFilterInjector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexProgramBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a relational plan into a list of basic operators that the Talrotix endpoint can execute.
 */

public class RelToEndpointConverter implements ReflectiveVisitor{

    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    private static class Frame {
        private final RelNode r;
        private final RelNode parent;

        Frame(RelNode r, RelNode parent){
            this.r = r;
            this.parent = parent;
        }

    }

    /**
     * Dispatches a RelNode to the visit overload that matches its runtime class; each overload
     * returns the EndpointOperator for that node.
     */
    private final ReflectUtil.MethodDispatcher<EndpointOperator> dispatcher;
    private final Deque<Frame> stack = new ArrayDeque<>();
    /**
     * Operators emitted so far, in order. addRuntimeFilterProducers reorders it, readColumnsOf
     * appends aggregate copies, and nameFinalMaterializedViewJoin removes a folded projection.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity, so two distinct but equal nodes keep separate operators;
     * nameFinalMaterializedViewJoin remaps a Calc to the join that replaces its projection.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final List<List<String>> clearTableList = new ArrayList<>();
    private final List<String> baseTableList = new ArrayList<>();
    private final List<String> baseViewList = new ArrayList<>();
    private final RexToStringConverter rexToStringConverter;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
    private final boolean castLiteralToExactType= true;

    //Names of the final output columns
    private List<String> outputColumnNames = new ArrayList<>();
    private String statementKind = "";

    private Integer counter = 0;
    private RelNode rootNode;
    /**
     * True while runtime-filter producer plans are built; nameFinalMaterializedViewJoin does
     * nothing while it is set.
     */
    private boolean processingSSQ;
    private final Map<String, EndpointOperator> runtimeFilterKeySteps = new HashMap<>();
    private RelDataType outputRowType;
    private int multiTableOpCounter = 0;
    private boolean processingTblFuncScanInputs = false;

    public RelToEndpointConverter(PlannerSettings plannerSettings, TalrotixSchema rootSchema, RelOptCluster relOptCluster) {
        relList = new ArrayList<>();
        equivMap = new IdentityHashMap<>();
        this.plannerSettings = plannerSettings;
        this.rootSchema = rootSchema;
        this.rexToStringConverter = new RexToStringConverter(relOptCluster);
        this.processingSSQ = false;
        this.relOptCluster = relOptCluster;
        this.dispatcher = ReflectUtil.createMethodDispatcher(EndpointOperator.class, this, "visit", RelNode.class);
    }

    public ExecutionPlan getExecutionPlan(RelNode e) {
        boolean isParametrized = false;
        rootNode = e;
        // A final row type in the planner context takes precedence over the root node's own row
        // type when naming output columns.
        if(((TalrotixPlannerContext)e.getCluster().getPlanner().getContext()).getFinalRowType()!= null){
            outputRowType = ((TalrotixPlannerContext)e.getCluster().getPlanner().getContext()).getFinalRowType();
            outputColumnNames = getColumnNames(outputRowType.getFieldList());
        }else{
            outputColumnNames = getColumnNames(e.getRowType().getFieldList());
        }

        List<EndpointOperator> operatorList = getPlan(e);

        // When runtime filters exist, the returned list is relList with the producer operators
        // moved to the front, not the list from getPlan.
        operatorList = addRuntimeFilterProducers(operatorList, e);

        // Runs before elimination and numbering, so operators dropped here never receive an id.
        operatorList = removeUnusedRels(operatorList);

        operatorList = orderRuntimeFilterProducers(operatorList);

        // Elimination needs at least two operators and the setting enabled.
        if (plannerSettings.isCommonOperatorEliminationEnabled() && operatorList.size() > 1) {
            final CommonOperatorEliminator coe = new CommonOperatorEliminator(
                    plannerSettings, plannerSettings.isUseCascadesDistribution());

            operatorList = coe.eliminate(operatorList);
        }

        int i = 0;
        int cntTypeOps = 0;
        // i counts every position, scans included, so ids follow list positions with gaps at
        // scans: for [Scan, Projection, Aggregate] the projection gets 1 and the aggregate 2, and
        // the scan gets no id.
        for (EndpointOperator operator : operatorList){

            if(!(operator instanceof ScanOp)){
                if (operator instanceof CreateTypeOp) {
                    cntTypeOps++;
                } else if (operator instanceof InsertRecordsOp && i>0){
                    if (operator.getOptions().containsKey("return_individual_errors")){
                        operator.getOptions().remove("return_individual_errors");
                    }
                }

                operator.setOperatorId(i);
                // The plan is parametrized if any non-scan operator is.
                if (!isParametrized && operator.isParametrized()) isParametrized = true;
            }

            i++;
        }

        addExplainOptions(operatorList);

        addClearTableRequests(operatorList);

        return new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(), operatorList, clearTableList, baseTableList, baseViewList, new ArrayList<>(), getStatementKind(), e, e, null, isParametrized);

    }

    private List<EndpointOperator> addRuntimeFilterProducers(List<EndpointOperator> operatorList, RelNode e) {
        final TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) e.getCluster()
                .getPlanner().getContext();
        final Map<String, RuntimeFilterInjector.RuntimeFilter> filters =
                plannerContext.getRuntimeFilters();
        if (filters.isEmpty()) {
            return operatorList;
        }

        // relList size before the producers are planned; the entries after this index belong to
        // the producers and are moved to the front at the end.
        int statementSteps = relList.size();
        String kind = statementKind;
        boolean isCTAS = plannerSettings.isCTAS();
        // CTAS is switched off and processingSSQ switched on while producer plans are built, and
        // both are restored afterwards with statementKind, so the statement's own settings do not
        // leak into the producer plans.
        plannerSettings.setCTAS(false);
        boolean oldProcessingSSQ = processingSSQ;
        processingSSQ = true;

        for (RuntimeFilterInjector.RuntimeFilter filter : filters.values()) {
            // Filters without a producer add nothing.
            if (filter.producer == null) {
                continue;
            }

            List<EndpointOperator> producerList = getPlan(filter.producer);
            EndpointOperator finalOp = producerList.get(producerList.size() - 1);
            // Only a producer ending in GetRecordsByColumnOp is configured as a key source; other
            // producers' operators still stay in relList.
            if (!(finalOp instanceof GetRecordsByColumnOp)) {
                continue;
            }

            GetRecordsByColumnOp keysOp = (GetRecordsByColumnOp) finalOp;
            keysOp.setEncoding("binary");
            // The fetch limit is one more than the cap, e.g. 1001 for maxValues 1000, so a key set
            // larger than the cap yields more rows than rf_max_values.
            keysOp.limit = Long.toString(filter.maxValues + 1L);
            // Options are copied into a new map before the tags are added, and then set back on
            // the operator.
            Map<String, String> options = new HashMap<>(keysOp.getOperatorOptions());
            options.put("save_rf_by_tag", filter.tag);
            options.put("rf_max_values", Integer.toString(filter.maxValues));
            // When forcing is enabled the probe NDV is sent as 0 instead of the estimate.
            options.put("rf_probe_ndv", Long.toString(plannerSettings.isRuntimeFilterForce()
                    ? 0L : (long) filter.probeKeyNdv));
            keysOp.setOperatorOptions(options);
        }

        processingSSQ = oldProcessingSSQ;
        plannerSettings.setCTAS(isCTAS);
        statementKind = kind;

        // Producers first, then the statement: with statementSteps 3 and five entries
        // [s0,s1,s2,p0,p1], relList becomes [p0,p1,s0,s1,s2].
        List<EndpointOperator> reordered = new ArrayList<>(relList.subList(statementSteps, relList.size()));
        reordered.addAll(relList.subList(0, statementSteps));
        relList.clear();
        relList.addAll(reordered);
        return relList;
    }

    /** Lets an aggregate {@code input} retain only the columns in {@code used}
     * that {@code read} reads; unless the reader is {@code exclusive}, a copy of
     * the aggregate is made first. Other inputs are returned unchanged. */
    private EndpointOperator readColumnsOf(
            EndpointOperator input, RelNode read, ImmutableBitSet used, boolean exclusive) {
        if (input instanceof AggregateOp
                && plannerSettings.isGroupByColumnPruningAllowed()) {
            AggregateOp aggregate = (AggregateOp) input;
            List<String> aliases = aggregate.getAliasList();
            // Pruning is skipped when the aliases differ from the reader's column names, when
            // retained aliases or result_table_columns are already set, or when any name mentions
            // the record id.
            if (aliases == null
                    || !aliases.equals(getColumnNames(read.getRowType().getFieldList()))
                    || aggregate.getRetainedAliases() != null
                    || aggregate.getOptions().containsKey("result_table_columns")
                    || referencesRecordId(aliases)
                    || referencesRecordId(aggregate.getColumn_names())) {
                return input;
            }

            // Placement columns are kept even when no consumer selects them.
            if (read instanceof TalrotixAggregate
                    && ((TalrotixAggregate) read).getPlacementColumns() != null) {
                used = used.union(((TalrotixAggregate) read).getPlacementColumns());
            }

            List<String> retained = new ArrayList<>();
            // Bit positions index the aliases: used {0,2} with aliases [a,b,c] retains [a,c].
            for (int index : used) {
                retained.add(aliases.get(index));
            }
            // A null from getWrittenColumns leaves the aggregate unpruned.
            if (aggregate.getWrittenColumns(retained) == null) {
                return input;
            }

            if (!exclusive) {
                // A non-exclusive reader gets its own copy, with a fresh operator id and result
                // table, appended to relList, so other readers still see every column of the
                // original.
                AggregateOp copy = aggregate.copy(getOperatorId());
                copy.setResultTableName(getResultTableId(
                        getAggregateResultTableName(aggregate.getRel())));

                relList.add(copy);
                aggregate = copy;
            }

            aggregate.setRetainedAliases(retained);
            return aggregate;
        }

        return input;
    }

    /**
     * Case-insensitive substring match on KI_RECORD_ID; null entries are skipped, but the list
     * itself must not be null.
     */
    private static boolean referencesRecordId(List<String> names) {
        for (String name : names) {
            if (name != null && name.toUpperCase().contains("KI_RECORD_ID")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the input field indexes the Calc needs: those of every projected expression, of the
     * condition unless the caller consumes it elsewhere, and the sort keys when sortsInput is set
     * and the input is a Sort. Local refs are expanded first so the bits are input field
     * positions.
     */
    private static ImmutableBitSet calcInputFieldsUsed(
            Calc e, boolean conditionConsumed, boolean sortsInput) {
        RexProgram program = e.getProgram();
        ImmutableBitSet.Builder used = ImmutableBitSet.builder();
        for (final RexLocalRef project : program.getProjectList()) {
            used.addAll(RelOptUtil.InputFinder.bits(program.expandLocalRef(project)));
        }

        // The condition's columns count only when the condition is not consumed elsewhere
        if (!conditionConsumed && program.getCondition() != null) {
            used.addAll(RelOptUtil.InputFinder.bits(
                    program.expandLocalRef(program.getCondition())));
        }

        // Keep the sort key columns of a sorted input
        if (sortsInput && e.getInput() instanceof Sort) {
            Sort sort = (Sort) e.getInput();
            for (final RelFieldCollation collation :
                    sort.getCollation().getFieldCollations()) {
                used.set(collation.getFieldIndex());
            }
        }

        return used.build();
    }

    /**
     * Repeats single passes until one removes nothing, because dropping an operator can leave its
     * inputs without consumers: if P1 feeds only P2 and nothing reads P2, the first pass drops P2
     * and the second drops P1.
     */
    private List<EndpointOperator> removeUnusedRels(List<EndpointOperator> operatorList) {
        List<EndpointOperator> remaining = operatorList;
        int before;
        do {
            before = remaining.size();
            remaining = removeUnusedRelsOnce(remaining);
        }
        while (remaining.size() < before);
        return remaining;
    }

    /**
     * Whether the operator is a foldable projection with a program, no SSQ
     * inputs, sort key, limit or offset, whose filter matches its program's
     * condition.
     */
    private static boolean isSelectableBody(EndpointOperator op) {
        if (!(op instanceof CreateProjectionOp))
            return false;
        CreateProjectionOp p = (CreateProjectionOp) op;
        // The filter object and the program condition must be present or absent together, and a
        // filter string is allowed only alongside a filter object.
        return p.canBeFolded(false) && p.getProgram() != null
                && !p.hasSSQInputs()
                && (p.getSortKey() == null || p.getSortKey().isEmpty())
                && p.getLimit() == null && p.getOffset() == null
                && ((p.getFilter() == null) == (p.getProgram().getCondition() == null))
                && (p.getFilter() != null || p.getFilterStr() == null
                        || p.getFilterStr().isEmpty());
    }

    /**
     * Returns a projection over {@code body}'s input that computes
     * {@code selection}'s columns, by merging the two programs.
     */
    private CreateProjectionOp selectColumnsOf(
            CreateProjectionOp body, CreateProjectionOp selection) {
        // The selection's program is applied on top of the body's. The result reads the body's
        // input, input table and row type, and copies the body's options. It writes the
        // selection's output table and row type and keeps the selection's id.
        RexProgram merged = RexProgramBuilder.mergePrograms(
                selection.getProgram(), body.getProgram(), relOptCluster.getRexBuilder());

        return new CreateProjectionOp(
                selection.id, body.getInput(), null, body.getInputTableName(),
                selection.getOutputTableName(), body.getInputRowType(),
                new ArrayList<>(merged.getProjectList()),
                merged.getCondition(), selection.getOutputRowType(),
                merged, new HashMap<>(body.getOptions()), plannerSettings,
                body.isParametrized, relOptCluster, true,
                selection.getOutputRelDistributionContext());
    }

    private List<EndpointOperator> removeUnusedRelsOnce(List<EndpointOperator> operatorList) {
        //We do not include aggregate, projection and insert operators that do not have any consumers
        //An operator is a consumer of other operator if it lists the other operator as input
        List<EndpointOperator> finalEndpointCalls = new ArrayList<>();
        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<>();
        HashMap<EndpointOperator, Integer> indexMap = new HashMap<>();
        // Fills consumerMap with each operator's consumers, and indexMap alongside it.
        getConsumerMap(operatorList, consumerMap, indexMap);

        //If there is only one operator, we do not optimize it
        if(operatorList.size() == 1)
            return operatorList;

        // The last operator is the plan's root and is always kept.
        EndpointOperator rootOperator = operatorList.get(operatorList.size() - 1);

        for (EndpointOperator operator : operatorList){

            // Only aggregates, projections and insert-from-files-or-query operators can be
            // dropped; every other operator type is kept whether or not anything consumes it.
            if((operator instanceof AggregateOp
                    || operator instanceof CreateProjectionOp
                    || operator instanceof InsertRecordsFromFilesOrQueryOp
            )&& operator != rootOperator){

                List<EndpointOperator> parentList = consumerMap.get(operator);
                if(parentList == null || parentList.isEmpty())
                    continue;
            }

            finalEndpointCalls.add(operator);
        }

        return finalEndpointCalls;
    }

    /**
     * For a CMAS build that is not chunked and not a projected view, this makes the final join
     * write the statement's output column names itself. A plain column-reference projection on top
     * of the join is folded into it. In every other case x is returned unchanged.
     */
    private EndpointOperator nameFinalMaterializedViewJoin(final RelNode e, final EndpointOperator x) {
        if (processingSSQ || !plannerSettings.isCTAS() || !plannerSettings.isCMAS()
                || plannerSettings.isProjectMaterializedView()
                || plannerSettings.isCMASResultTable()
                || !plannerSettings.getChunkSize().isEmpty()
                || outputColumnNames == null) {
            return x;
        }

        EndpointOperator join = x;
        List<Integer> refs = new ArrayList<>();
        // A bare join passes all its columns in order, so refs is 0..n-1.
        if (x instanceof JoinOp) {
            for (int i = 0; i < ((JoinOp) x).getColumnNames().size(); ++i) {
                refs.add(i);
            }
        } else if (x instanceof CreateProjectionOp && e instanceof Calc) {

            CreateProjectionOp projection = (CreateProjectionOp) x;
            RexProgram program = ((Calc) e).getProgram();

            // The projection must be a plain column selection: not materialized, foldable, with no
            // filter, condition, window expressions or qualify filter.
            if (projection.isMaterialized() || !isSelectableBody(projection)
                    || projection.getFilter() != null || program.getCondition() != null
                    || projection.hasWindowExpressions()
                    || projection.getOptions().containsKey("qualify_filter")) {
                return x;
            }

            // Every projected expression must be a bare input reference; projecting [$2, $0] gives
            // refs [2, 0].
            for (RexLocalRef ref : program.getProjectList()) {
                RexNode expr = program.expandLocalRef(ref);
                if (!(expr instanceof RexInputRef)) {
                    return x;
                }

                refs.add(((RexInputRef) expr).getIndex());
            }

            join = projection.getInput();
            if (!(join instanceof JoinOp)) {
                return x;
            }

            // If any other operator in relList reads the join, folding is abandoned, since
            // renaming its columns would change what that operator sees.
            for (EndpointOperator op : relList) {
                if (op != projection && op.getInputs() != null
                        && op.getInputs().contains(join)) {
                    return x;
                }
            }
        } else {
            return x;
        }

        // Each output name needs exactly one selected column.
        if (refs.size() != outputColumnNames.size()) {
            return x;
        }

        // After normalization, a name with any character outside letters, digits and underscore is
        // wrapped in double quotes, e.g. order id becomes "order id"; a name like order_id stays
        // bare.
        final Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
        List<String> names = new ArrayList<>();
        for (String outputName : outputColumnNames) {
            String name = EndpointOpUtil.normalizeObjectName(outputName, this.plannerSettings);
            names.add(pattern.matcher(name).find() ? "\"" + name + "\"" : name);
        }

        ((JoinOp) join).selectColumns(refs, names);
        // When the projection was folded, it leaves relList and e maps to the join, so later
        // lookups of e find the join.
        if (join != x) {
            relList.remove(x);
            equivMap.put(e, join);
        }

        return join;
    }
}
