/*
 * Converts Calcite relational nodes into endpoint operators by reflective visiting. Each visit
 * method turns one node into an EndpointOperator, reaching children through visitChild, appending
 * new operators to relList and recording node-to-operator pairs in equivMap so that a node met
 * again reuses its operator through reuseCached. The Calc visitor does most of the work: it builds
 * scalar subquery inputs, then either returns early (a single ZERO values row, graph or insert
 * children, tables from values), folds its filter or columns into the child (a qualify_filter on a
 * window projection, a having filter and column list on an aggregate), or emits a new
 * CreateProjectionOp with optional sort, shard key or replication settings. Union, intersect and
 * minus each hand their node to buildSetOperatorEndpoints with the matching SQL kind. The fields
 * processingTblFuncScanInputs and multiTableOpCounter change how projections are shard-keyed and
 * whether aggregates are combined.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Because it implements ReflectiveVisitor, the visit overload used for a node is chosen by the
 * node's runtime class, so Calc, Union, Intersect and Minus each get their own translation.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in the order they were emitted; the Calc visitor appends its projection here, or
     * the projection it adopted, when the outer Calc collapses.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity rather than equals, so two structurally equal nodes that are
     * distinct objects keep separate operators, while one shared node maps to a single operator.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
    // Whether inputs to a table function scan are being processed; projects whose
    // expressions are all constant are then shard-keyed.
    private boolean processingTblFuncScanInputs = false;
    // Count of multi-table operators; when nonzero, aggregate combining is disabled
    // with distributed operations enabled
    private int multiTableOpCounter = 0;

    /**
     * Returns the operator that stands for the Calc, which is not always a new projection: it can
     * be the child itself, a copy of the child projection carrying a qualify filter, or a copy of
     * the child aggregate carrying the having filter and column list.
     */
    public EndpointOperator visit(Calc e) {
        // A Calc already converted (for example, reached through two parents) returns its earlier
        // operator, so its subtree is not translated twice.
        EndpointOperator reused = reuseCached(e);
        if (reused != null) {
            return reused;
        }

        Map<String, String> options = new HashMap<>();

        // A mutable list of the program's project references, handed unchanged to the projection
        // operators below.
        List<RexNode> convertedList = e.getProgram().getProjectList().stream()
                .map(x -> x)
                .collect(Collectors.toList());

        // split() returns the expanded project expressions and the filter conditions; both go into
        // one list so getFieldMap sees every input field the Calc references.
        Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> projectsFilterList =
                e.getProgram().split();
        List<RexNode> combinedList = new ArrayList<>();
        combinedList.addAll(projectsFilterList.getKey());
        combinedList.addAll(projectsFilterList.getValue());

        boolean handleParentSort = false;
        boolean filterConsumed = false;

        // Projection hints from the settings go into the options of whichever projection this
        // visit builds.
        if (!plannerSettings.getProjectionHintOptions().isEmpty()) {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }

        // When the root Calc sits directly on a Sort, the sort's collation, offset and fetch are
        // applied to the projection later through setSortInfo, and several shortcuts below are
        // refused while this flag is set.
        if (e.getInput() instanceof Sort && isPlanRoot(e)) {
            handleParentSort = true;
        }

        // Scalar subquery inputs are gathered before the child is visited; a non-empty list blocks
        // the insert shortcut, the aggregate combine and the QUALIFY fold.
        List<EndpointOperator> ssqInputs = getInputsList(e.getProgram().getExprList(),
                e.getProgram(),
                EndpointOpUtil.getFieldMap(combinedList, e.getInput().getRowType(), plannerSettings),
                e.getCluster().getPlanner());

        if (e.getInput() instanceof Values) {
            TalrotixValues input = (TalrotixValues) e.getInput();
            // Only a values input with exactly one row and one column named ZERO takes this path;
            // the values node is then never visited, and a scan of SYSTEM.ITER feeds the
            // projection instead.
            if (input.getTuples().size() == 1 &&
                    input.getRowType().getFieldNames().size() == 1 &&
                    input.getRowType().getFieldNames().get(0).equals("ZERO")) {
                EndpointOperator scanOp = new ScanOp(getOperatorId(),
                        "SYSTEM.ITER", e.getInput().getRowType(), true, new HashMap<>());

                CreateProjectionOp projectOperator = new CreateProjectionOp(
                        getOperatorId(),
                        scanOp,
                        ssqInputs,
                        scanOp.getOutputTableName(),
                        getResultTableId("Project_"),
                        e.getInput().getRowType(),
                        convertedList,
                        e.getProgram().getCondition(),
                        e.getRowType(),
                        e.getProgram(),
                        options,
                        plannerSettings,
                        EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList())||
                                EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()),
                        relOptCluster, true, input.relDistCtxt);

                // The projection is passed to reshardTableFunctionInput before it is emitted, and
                // the method returns without visiting the Calc's input.
                reshardTableFunctionInput(projectOperator, e.getRowType());
                emit(e, projectOperator);
                return projectOperator;
            }
        }

        // The child is converted only after the ZERO shortcut, so that shortcut never emits
        // operators for the input.
        EndpointOperator x1 = visitChild(0, e.getInput(), e);
        AggregateOp havingAggregateOp = null;
        log.trace("Project node's child: " + x1.toString());

        // QUALIFY consumption: the outer Calc has a filter that references only
        // window function outputs of the inner Calc, whose projection already holds
        // those window expressions. The condition is translated in terms of the
        // inner Calc's output columns and attached to that projection as the
        // qualify_filter option instead of emitting another projection layer.
        if (plannerSettings.isQualifyFilterPushDown()
                && !filterConsumed
                && !handleParentSort
                && ssqInputs.isEmpty()
                && e.getProgram().getCondition() != null
                && !RexOver.containsOver(e.getProgram())
                && e.getInput() instanceof Calc
                && x1 instanceof CreateProjectionOp
                && ((CreateProjectionOp) x1).hasWindowExpressions()) {

            RexProgram innerProg = ((Calc) e.getInput()).getProgram();
            List<RexLocalRef> innerProjects = innerProg.getProjectList();

            // Inner Calc output columns that hold a window function (RexOver).
            Set<Integer> windowOutputs = new HashSet<>();
            for (int i = 0; i < innerProjects.size(); i++) {
                RexNode exp = innerProg.expandLocalRef(innerProjects.get(i));
                if (exp instanceof RexOver) {
                    windowOutputs.add(i);
                }
            }

            // Inner Calc output columns that the QUALIFY condition references.
            RexProgram outerProg = e.getProgram();
            // Expanding the condition turns its local references into RexInputRef nodes whose
            // indexes are positions in the inner Calc's output, which is what windowOutputs also
            // holds.
            RexNode expandedCond = outerProg.expandLocalRef(outerProg.getCondition());
            Set<Integer> filterRefs = new HashSet<>();
            expandedCond.accept(new RexVisitorImpl<Void>(true) {
                @Override
                public Void visitInputRef(RexInputRef inputRef) {
                    filterRefs.add(inputRef.getIndex());
                    return null;
                }
            });

            // Example: inner outputs are [a, rn] with rn = ROW_NUMBER() OVER (...), so
            // windowOutputs is {1}; the condition rn = 1 refers to {1} and is consumed, while a >
            // 0 AND rn = 1 refers to {0, 1} and stays on a new projection.
            if (!windowOutputs.isEmpty()
                    && !filterRefs.isEmpty()
                    && windowOutputs.containsAll(filterRefs)) {
                // The condition references only window outputs: translate it with
                // the inner Calc's output names and attach it as qualify_filter.
                List<String> innerFieldNames =
                        getColumnNames(e.getInput().getRowType().getFieldList());
                Map<Integer, String> innerFieldMap =
                        getStringFieldMap(innerFieldNames, "", null);
                RexToStringConverter qualifyConv =
                        new RexToStringConverter(relOptCluster);
                String qualifyFilterStr = qualifyConv.convertExprToStr(outerProg,
                        outerProg.getCondition(), innerFieldMap);

                if (qualifyFilterStr != null && !qualifyFilterStr.isEmpty()) {
                    // Copy before mutating options (x1 may be shared).
                    x1 = privateCopy((CreateProjectionOp) x1);
                    x1.getOptions().put("qualify_filter", qualifyFilterStr);
                    filterConsumed = true;

                    // If the outer Calc's projection is an identity over all its
                    // input columns and the row types match, the entire outer Calc
                    // collapses into the projection, which is returned directly.
                    boolean outerProjectionIsIdentity = innerProjects.size()
                            == outerProg.getInputRowType().getFieldCount();
                    if (outerProjectionIsIdentity) {
                        List<RexLocalRef> outerProjects = outerProg.getProjectList();
                        if (outerProjects.size()
                                == outerProg.getInputRowType().getFieldCount()) {
                            for (int i = 0; i < outerProjects.size(); i++) {
                                RexNode expanded =
                                        outerProg.expandLocalRef(outerProjects.get(i));
                                if (!(expanded instanceof RexInputRef)
                                        || ((RexInputRef) expanded).getIndex() != i) {
                                    outerProjectionIsIdentity = false;
                                    break;
                                }
                            }
                        } else {
                            outerProjectionIsIdentity = false;
                        }
                    }

                    if (outerProjectionIsIdentity
                            && e.getRowType().equals(e.getInput().getRowType())) {
                        // The collapsed outer Calc is mapped to the projection, and the contains
                        // check keeps relList from listing the same operator twice.
                        equivMap.put(e, x1);
                        if (!relList.contains(x1)) {
                            relList.add(x1);
                        }
                        return x1;
                    }
                }
            }
        }

        // Avoid generating a project on top of graph operators or operators without an output table
        if(x1 instanceof CreateGraphOp || x1 instanceof AlterGraphOp ||
                (x1.getOutputTableName() == null || x1.getOutputTableName().isEmpty())) {
            return x1;
        }

        // Avoid generating a project on top of an insert op
        if(e.getInput() instanceof TalrotixTableScan && x1 instanceof InsertRecordsFromFilesOrQueryOp &&
                EndpointOpUtil.isSimpleCalc(e) &&
                e.getInput().getRowType().getFieldNames().containsAll(e.getRowType().getFieldNames()) &&
                !handleParentSort && ssqInputs.isEmpty()) {
            return x1;
        }

        // Avoid generating a project on top of a table created from values.
        if (e.getInput() instanceof TalrotixValues &&
                EndpointOpUtil.isSimpleCalc(e) &&
                e.getRowType().equals(e.getInput().getRowType())) {
            return x1;
        }

        // Hand the scalar subquery inputs of a filtered, non-persisted metadata table
        // scan to the populate_md_tables operator.
        if (e.getInput() instanceof TalrotixTableScan && x1 instanceof PopulateMDTablesOp) {
            // The scan's qualified name is resolved against rootSchema to learn whether the table
            // is a metadata table and whether it is persisted.
            List<String> tableNames = ((TalrotixTableScan)e.getInput()).getTable().getQualifiedName();
            TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
            if (table.isMetadataTable() && !table.isPersistMetadataTable() &&
                    e.getProgram().getCondition() != null && !ssqInputs.isEmpty()) {
                ((PopulateMDTablesOp)x1).setSsqInputs(ssqInputs);
                ssqInputs.clear();
            }
        }

        List<String> columnNames = null;
        List<String> finalColumnNames = null;
        boolean projectHasExprs = false;
        boolean dervivedAggregates = false;
        // For an aggregate child, each plain column reference picks an aggregate column name; with
        // columns [dept, total] and projects [$1, $0], finalColumnNames becomes [total, dept],
        // while an expression such as $1 * 2 sets projectHasExprs and stops the loop.
        if (x1 instanceof AggregateOp) {
            columnNames = ((AggregateOp) x1).getColumn_names();
            finalColumnNames = new ArrayList<>();
            for (RexNode currentExpr: convertedList) {
                // The cast holds because a RexProgram project list is made of RexLocalRef entries;
                // expanding it shows whether the entry is a plain input column.
                RexNode rexNode = e.getProgram().expandLocalRef((RexLocalRef) currentExpr);
                if (!(rexNode instanceof RexInputRef)) {
                        projectHasExprs = true;
                        break;
                }

                finalColumnNames.add(
                        columnNames.get(((RexInputRef) rexNode).getIndex()));
            }

            // A projection that keeps fewer columns than the aggregate outputs is treated like one
            // with expressions; with three aggregate columns and projects [$0, $2], sizes 2 and 3
            // differ.
            if (!projectHasExprs && columnNames.size() != finalColumnNames.size()) {
                projectHasExprs = true;
            }

            // Unless the aggregate carries an order_by, a derived column list is tried; a non-null
            // result lets the project merge into the aggregate as a plain column selection.
            if (projectHasExprs && !x1.getOptions().containsKey("order_by")) {
                finalColumnNames = getDerivedAggregateProjectionColumns(e, (AggregateOp) x1, convertedList);
                if (finalColumnNames != null) {
                    projectHasExprs = false;
                    dervivedAggregates = true;
                }
            }
        }

        // Example: with two multi-table operators counted, distributed operations on and no
        // derived columns, this is false and projectHasExprs is forced to true, so the aggregate
        // can merge only when a having filter is produced.
        boolean enableAggregateCombine =  dervivedAggregates || (multiTableOpCounter == 0 || !plannerSettings.isDistributedOpsEnabled());
        // This is special handling for multi-table operations
        if (!enableAggregateCombine) {
          projectHasExprs = true;
        }

        /*
         * Combine Project with AggregateOp if:
         * -- the input is not a table spool and no parent sort is handled here
         * -- the project has no column expressions, or it has a filter
         * -- there are no scalar subquery inputs
         * -- the aggregate has no having and no grouping sets
         * -- with distributed operations enabled, the distribution of Project and
         * Aggregate is compatible (same hash keys, or both replicated)
         */

        if (x1 instanceof AggregateOp) {
            // The combine is refused for a table spool input, a parent sort, scalar subquery
            // inputs, or an aggregate that already has having or grouping_sets options; a
            // projection with expressions qualifies only when it also has a condition.
            if ((e.getInput() == null || !(e.getInput() instanceof TalrotixTableSpool)) && !(handleParentSort) &&
                    (!(projectHasExprs) || e.getProgram().getCondition() != null) && ssqInputs.isEmpty() &&
                    !x1.getOptions().containsKey("having") && !x1.getOptions().containsKey("grouping_sets")) {
                String filterStr = "";

                boolean projectHasOrderedKeys = true;

                // The condition becomes a having filter only when it is not constant, its filter
                // expressions are deterministic and having push-down is enabled; otherwise
                // filterStr stays empty.
                if (e.getProgram().getCondition() != null &&
                        !e.getProgram().isConstant(e.getProgram().getCondition()) &&
                        PlannerUtils.areDeterministicExprs(projectsFilterList.getValue()) &&
                        plannerSettings.isHavingPushDown()) {
                    // Names for the condition's references come first from the group-by aliases
                    // (the first getGroupCount entries) and then from the aggregate column names
                    // after the group columns, so a reference to an aggregate result resolves to
                    // that column's name.
                    int attr_cnt = ((TalrotixAggregate)((AggregateOp)x1).getRel()).getGroupCount();
                    HashMap<Integer, String> aggregateFieldMap =
                            getStringFieldMap(((AggregateOp)x1).getAliasList().subList(0, attr_cnt),
                                    "", null);
                    aggregateFieldMap = getStringFieldMap(columnNames.subList(attr_cnt, columnNames.size()),
                            "", aggregateFieldMap);
                    RexToStringConverter rexToStringConverter2 = new RexToStringConverter(relOptCluster);
                    filterStr = rexToStringConverter2.convertExprToStr(e.getProgram(),e.getProgram().getCondition(), aggregateFieldMap);
                }
                if (plannerSettings.isUseCascadesDistribution()) {
                    ShardingTrait at = PhysicalPlacement.resolve(((AggregateOp) x1).getRel());
                    ShardingTrait ct = PhysicalPlacement.resolve(e);
                    // A missing trait on either side counts as incompatible; otherwise both must
                    // be broadcast, or both must be hash with equal keys.
                    boolean shardingCompatible = at != null && ct != null && (
                            (at.getType() == ShardingTrait.Type.BROADCAST
                                    && ct.getType() == ShardingTrait.Type.BROADCAST)
                                    || (at.getType() == ShardingTrait.Type.HASH
                                    && ct.getType() == ShardingTrait.Type.HASH
                                    && at.getKeys().equals(ct.getKeys())));
                    // Incompatible placement blocks the plain merge only when distributed
                    // operations are enabled.
                    if (plannerSettings.isDistributedOpsEnabled() && !shardingCompatible) {
                        projectHasOrderedKeys = false;
                    }
                } else {
                    TalrotixRelDistributionContext inputCtxt =
                            ((AggregateOp) x1).getRelDistributionContext();
                    TalrotixRelDistributionContext projCtxt = ((TalrotixCalc) e).relDistCtxt;
                    // Without cascades distribution, the candidate shard key lists of the
                    // aggregate and the projection are compared: two replicated sides pass, and
                    // otherwise both lists must lead with a hash distribution on the same keys.
                    List<RelDistribution> inputKeyList = inputCtxt.getCandidateShardKeyList();
                    List<RelDistribution> projKeyList = projCtxt.getCandidateShardKeyList();
                    // If both the input to Agg and Project are replicated, the shard keys
                    // need not be compared; otherwise, with distributed operations enabled,
                    // both must use the same hash-distribution keys.
                    if (plannerSettings.isDistributedOpsEnabled() &&
                            !(inputCtxt.isReplicated() && projCtxt.isReplicated()) &&
                            (inputKeyList.isEmpty() || projKeyList.isEmpty() ||
                                    inputKeyList.get(0).getType() != RelDistribution.Type.HASH_DISTRIBUTED ||
                                    (inputKeyList.get(0).getType() != projKeyList.get(0).getType())
                                    || !inputKeyList.get(0).getKeys().equals(projKeyList.get(0).getKeys()))) {
                        projectHasOrderedKeys = false;
                    }
                }

                List<String> projectAliasList = getColumnNames(e.getRowType().getFieldList());
                // A condition that could not be turned into a having filter stays in the projection
                boolean conditionSurvives = (e.getProgram().getCondition() != null && filterStr.isEmpty());
                // Example gates: with no expressions and filter x > 1 converted, the aggregate
                // absorbs both; with expressions but an empty filterStr the last clause fails;
                // with a condition that could not be converted conditionSurvives blocks the
                // combine.
                if ((projectHasOrderedKeys || projectHasExprs) && !conditionSurvives && (!projectHasExprs || !filterStr.isEmpty())) {
                    Integer aggOpId = getOperatorId();
                    String aggTableName =
                            getResultTableId(getAggregateResultTableName(e.getInput()));
                    // The child aggregate is copied under a new operator id, so the operator
                    // already emitted for the input is not altered by the settings below.
                    AggregateOp aggregateOp = ((AggregateOp) x1).copy(aggOpId);

                    aggregateOp.setResultTableName(aggTableName);

                    aggregateOp.setHavingFilter(filterStr);

                    // Only a pure column selection hands its column list and output aliases to the
                    // aggregate, and without cascades the aggregate also takes the projection's
                    // distribution context.
                    if (!projectHasExprs) {
                        aggregateOp.setColumnNames(finalColumnNames);
                        aggregateOp.setAliasList(projectAliasList);
                        if (!plannerSettings.isUseCascadesDistribution()) {
                            aggregateOp.setRelDistributionContext(((TalrotixCalc) e).relDistCtxt);
                        }
                    }

                    // The copy is emitted for this Calc; when expressions remain, a projection is
                    // still built on top of it, reading it through x1.
                    emit(e, aggregateOp);
                    x1 = aggregateOp;
                    havingAggregateOp = aggregateOp;
                    if (!filterStr.isEmpty()) {
                        filterConsumed = true;
                    }

                    // The aggregate covers both the projection and the filter
                    if (!projectHasExprs && (filterConsumed || e.getProgram().getCondition() == null)) {
                        return aggregateOp;
                    }
                }
            }
        }

        // Derive the input's distribution context type when distributed operations are disabled
        if (!plannerSettings.isDistributedOpsEnabled()) {
            RelNode input = e.getInput();
            if (input != null) {
                TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
            }
        }

        boolean isSimpleProjectExchange = false;
        EndpointOperator projectExchange = null;

        // Project directly over the input of a simple project exchange when every
        // shard key column passes through the projection unchanged; the shard key
        // of the exchange is then kept on the new projection.
        if ((x1 instanceof CreateProjectionOp) &&
                ((CreateProjectionOp) x1).isSimpleProjectExchange() &&
                ((CreateProjectionOp) x1).getShardKeyColumnOrder() == null &&
                !e.getRowType().getFieldNames().contains("__KI_FUNC")) {

            isSimpleProjectExchange = true;
            String shardKeyStr = ((CreateProjectionOp) x1).getShardKeyStr();
            if (shardKeyStr != null && !shardKeyStr.isEmpty()) {
                List<String> inputFieldNames = e.getInput().getRowType().getFieldNames();
                List<String> outputFieldNames = e.getRowType().getFieldNames();
                List<RexLocalRef> projects = e.getProgram().getProjectList();
                String[] shardKeyCols = shardKeyStr.split(",");
                for (String shardKeyCol: shardKeyCols) {
                    // Each shard key column must appear in the output at a position whose project
                    // refers to the input column of the same name; RexProgram's first local
                    // references are the input fields, so a local index equals the input field
                    // index only for a pass-through column.
                    int outIndex = outputFieldNames.indexOf(shardKeyCol);
                    if (outIndex < 0 || outIndex >= projects.size() ||
                            projects.get(outIndex).getIndex() != inputFieldNames.indexOf(shardKeyCol)) {
                        isSimpleProjectExchange = false;
                        break;
                    }
                }
            }
            if (isSimpleProjectExchange) {
                projectExchange = x1;
                // The new projection reads the exchange's input directly, and the exchange's shard
                // key or replication is copied onto it below.
                x1 = projectExchange.getInput();
            }
        }

        // Let the project read only the input columns it uses
        x1 = readColumnsOf(x1, e.getInput(),
                calcInputFieldsUsed(e, filterConsumed, handleParentSort),
                x1 == havingAggregateOp);

        // The condition is left out when it was already consumed as a qualify_filter or as a
        // having filter.
        CreateProjectionOp projectOperator = new CreateProjectionOp(
                getOperatorId(),
                x1,
                ssqInputs,
                x1.getOutputTableName(),
                getResultTableId("Project_"),
                e.getInput().getRowType(),
                convertedList,
                !filterConsumed ? e.getProgram().getCondition(): null,
                e.getRowType(),
                e.getProgram(),
                options,
                plannerSettings,
                EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList())||
                        EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()),
                relOptCluster, true, ((TalrotixCalc)e).relDistCtxt);

        if (handleParentSort) {
            // The parent Sort's collation, offset and fetch become the projection's sort
            // information, and setTopValuesIndexAccess then receives the same Sort and rootSchema.
            projectOperator.setSortInfo(
                    ((Sort)e.getInput()).getCollation().getFieldCollations(),
                    ((Sort)e.getInput()).offset, ((Sort)e.getInput()).fetch, true);

            projectOperator.setTopValuesIndexAccess((Sort)e.getInput(), rootSchema, true);
        }

        // Maintain the shard key when simple project is getting converted.
        if (isSimpleProjectExchange) {
            // A shard key on the bypassed exchange is kept; if it has none but was replicated, the
            // projection is marked replicated instead.
            String shardKeyStr = ((CreateProjectionOp) projectExchange).getShardKeyStr();
            if (shardKeyStr != null && !shardKeyStr.isEmpty()) {
                projectOperator.setShardKey(shardKeyStr);
            } else if (((CreateProjectionOp) projectExchange).isReplicatedProjection()) {
                projectOperator.setReplicated();
            }
        }

        // Shard-key a table function scan input whose projects are all constant
        // expressions, on a column picked from its row type.
        if (processingTblFuncScanInputs) {
            RexProgram prog = e.getProgram();
            // An empty project list counts as not constant, so only a non-empty, all-constant
            // projection is shard-keyed.
            boolean allProjectsConstant = !prog.getProjectList().isEmpty();
            for (RexLocalRef ref : prog.getProjectList()) {
                if (!RexUtil.isConstant(prog.expandLocalRef(ref))) {
                    allProjectsConstant = false;
                    break;
                }
            }
            if (allProjectsConstant) {
                // When pickShardKeyColumn finds no column in the row type, no shard key is set.
                String shardCol = pickShardKeyColumn(e.getRowType());
                if (shardCol != null) {
                    projectOperator.setShardKey(shardCol);
                }
            }
        }

        // The new projection is recorded both in emission order and as the equivalent of this Calc
        // for later reuse.
        relList.add(projectOperator);
        equivMap.put(e, projectOperator);
        return projectOperator;
    }

    /**
     * The all flag chooses the UNION_ALL kind over UNION, so duplicate rows are kept only for
     * UNION ALL.
     */
    public EndpointOperator visit(Union e) {
        log.trace("visiting Union:" + e.toString());
        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.UNION_ALL.kind : SqlStdOperatorTable.UNION.kind);
    }

    /**
     * The all flag chooses INTERSECT_ALL over INTERSECT in the same way.
     */
    public EndpointOperator visit(Intersect e) {
        log.trace("visiting Intersect:" + e.toString());
        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.INTERSECT_ALL.kind : SqlStdOperatorTable.INTERSECT.kind);
    }

    /**
     * Minus maps to the EXCEPT kinds, with EXCEPT_ALL when the all flag is set.
     */
    public EndpointOperator visit(Minus e) {
        log.trace("visiting Minus:" + e.toString());
        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.EXCEPT_ALL.kind : SqlStdOperatorTable.EXCEPT.kind);
    }
}
