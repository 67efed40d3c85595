/*
 * Converts a relational plan into an ordered list of endpoint operators and wraps it in an
 * ExecutionPlan. getExecutionPlan first records the output column names, then getPlan sends the
 * root node through visitChild and the reflective dispatcher to a matching visit method and
 * appends a final step that depends on CTAS, query caching and paging settings. The resulting list
 * is pruned of unconsumed intermediate operators, optionally run through common operator
 * elimination, numbered, and returned. relList, the frame stack, outputColumnNames and
 * statementKind are instance state, so getExecutionPlan must set the column names before getPlan
 * reads them.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Turns a relational plan into a list of endpoint operators and an execution plan.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

    /**
     * Records where a node sits in the traversal: its position among its parent's inputs, the node
     * itself, and the parent, which is null for the root. visitChild pushes one for as long as the
     * node is being dispatched.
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

    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Bound in the constructor to this object's visit methods that take a RelNode or subclass, so
     * each node reaches the most specific overload.
     */
    private final ReflectUtil.MethodDispatcher<EndpointOperator> dispatcher;

    /**
     * Frames for the nodes currently being visited; the top frame is the node now being dispatched
     * and the bottom is the root.
     */
    private final Deque<Frame> stack = new ArrayDeque<>();

    /**
     * Operators in the order they are appended; getPlan returns this same list, and
     * removeUnusedRels treats its last element as the plan root.
     */
    private final List<EndpointOperator> relList;

    /**
     * Keyed by object identity, so two distinct RelNode instances that compare equal still get
     * separate entries.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    private final PlannerSettings plannerSettings;

    /**
     * Handed unchanged to the ExecutionPlan, together with the base table and base view lists.
     */
    private final List<List<String>> clearTableList = new ArrayList<>();

    private final List<String> baseTableList = new ArrayList<>();

    private final List<String> baseViewList = new ArrayList<>();

    private final RexToStringConverter rexToStringConverter;

    private final TalrotixSchema rootSchema;

    private final RelOptCluster relOptCluster;
    private final boolean castLiteralToExactType = true;

    /**
     * Final column names of the query, read by getPlan to rename the last operator and to alias
     * the columns that are returned.
     */
    private List<String> outputColumnNames = new ArrayList<>();

    /**
     * Set by getPlan to the TableModify operation name or to "SELECT", and returned through
     * getStatementKind into the plan.
     */
    private String statementKind = "";

    private Integer counter = 0;

    private RelNode rootNode;

    /**
     * Starts false; when true, getPlan skips renaming the output, skips creating the cache view
     * and uses the relation's own column names.
     */
    private boolean processingSSQ;

    /**
     * Set only when the planner context holds a final row type, otherwise it stays null; the CTAS
     * projection built in getPlan reads it.
     */
    private RelDataType outputRowType;

    private int multiTableOpCounter = 0;

    private boolean processingTblFuncScanInputs = false;

    private RelMetadataQuery relMetadataQuery = RelMetadataQuery.instance();

    public RelToEndpointConverter(PlannerSettings plannerSettings, TalrotixSchema rootSchema,
                                    RelOptCluster relOptCluster) {
        this.relList = new ArrayList<>();
        this.equivMap = new IdentityHashMap<>();
        this.plannerSettings = plannerSettings;
        this.rootSchema = rootSchema;
        this.rexToStringConverter = new RexToStringConverter(relOptCluster);
        this.processingSSQ = false;
        this.relOptCluster = relOptCluster;
        // Built last, once the fields the visit methods read have been set.
        this.dispatcher = ReflectUtil.createMethodDispatcher(EndpointOperator.class, this, "visit", RelNode.class);
    }

    public ExecutionPlan getExecutionPlan(RelNode e) {
        boolean isParametrized = false;
        this.rootNode = e;
        // The planner context is cast to TalrotixPlannerContext; when it carries a final row type,
        // that type is preferred over the root node's own row type for column names.
        if (((TalrotixPlannerContext)e.getCluster().getPlanner().getContext()).getFinalRowType() != null) {
            // final row type as set in the planner context
            this.outputRowType = ((TalrotixPlannerContext) e.getCluster().getPlanner().getContext()).getFinalRowType();
            this.outputColumnNames = EndpointOpUtil.getColumnNames(this.outputRowType.getFieldList());
        } else {
            this.outputColumnNames = EndpointOpUtil.getColumnNames(e.getRowType().getFieldList());
        }
        List<EndpointOperator> operatorList = getPlan(e);

        // Pruning runs before elimination and numbering, so ids are only given to operators that
        // stay in the plan.
        operatorList = removeUnusedRels(operatorList);

        // Elimination is skipped for a one-operator plan because there is nothing to merge.
        if (plannerSettings.isCommonOperatorEliminationEnabled() && operatorList.size() > 1) {
            CommonOperatorEliminator coe = new CommonOperatorEliminator();
            operatorList = coe.eliminate(operatorList);
        }

        // if any op is parameterized, the plan is considered as parameterized
        // also ensure that operator Ids are with in the plan range
        int i = 0;
        int cntTypeOps = 0;
        // The counter i advances for every operator, scans included, so each id equals the list
        // position and scans leave gaps. For example, [ScanOp, CreateProjectionOp,
        // GetRecordsByColumnOp] gives the projection id 1 and the read id 2, while the scan keeps
        // its own id.
        for (EndpointOperator operator: operatorList){
            if (operator instanceof ScanOp) {
                // skip Scan ops
            } else {
                if (operator instanceof CreateTypeOp) {
                    cntTypeOps++;
                } else if (operator instanceof InsertRecordsOp && i >
                        0) {
                    if (operator.getOptions().containsKey("return_individual_errors")) {
                        operator.getOptions().remove("return_individual_errors");
                    }
                }
                operator.setOperatorId(i);
                // If any op is parametrized, the plan should be considered parametrized
                if (!isParametrized && operator.isParametrized()) {
                    isParametrized = true;
                }
            }
            i++;
        }
        // Both steps run after ids are set, so they see the final numbering.
        addExplainOptions(operatorList);
        addClearTableRequests(operatorList, e);
        // The query text comes from the root schema's query planner, and the root node is passed
        // for both relational arguments.
        return new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(), operatorList, clearTableList,
                                    baseTableList, baseViewList, new ArrayList<>(), getStatementKind(), e, e,
                null, isParametrized);
    }

    /**
     * Keeps the operators in their original order and drops an AggregateOp, CreateProjectionOp or
     * InsertRecordsFromFilesOrQueryOp that no other operator consumes, unless it is the last one.
     * Every other operator kind is kept whether consumed or not.
     */
    private List<EndpointOperator> removeUnusedRels(List<EndpointOperator> operatorList) {
        List<EndpointOperator> finalEndpointCalls = new ArrayList<>();
        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<>();
        HashMap<EndpointOperator, Integer> indexMap = new HashMap<>();
        // Fills consumerMap, mapping each operator to its consumers, and indexMap, before any
        // return.
        getConsumerMap(operatorList, consumerMap, indexMap);

        // A single operator is the root and is returned unchanged.
        if (operatorList.size() == 1) {
            return operatorList;
        }

        // Drop intermediate operators that nothing consumes
        EndpointOperator rootOperator = operatorList.get(operatorList.size() - 1);
        for (EndpointOperator candidate: operatorList) {
            // Example: for [ScanOp, projection P1, projection P2] where nothing reads P1, P1 is
            // dropped and P2 is kept as root. The consumer map is built once, so an operator whose
            // only consumer is dropped in this pass is still kept.
            if ((candidate instanceof AggregateOp || candidate instanceof CreateProjectionOp || candidate instanceof
                    InsertRecordsFromFilesOrQueryOp) && candidate != rootOperator) {
                // Intermediate operations are kept only when they are consumed
                List<EndpointOperator> parentList = consumerMap.get(candidate);
                if (parentList == null || parentList.isEmpty()) {
                    continue;
                }
            }
            finalEndpointCalls.add(candidate);
        }
        return finalEndpointCalls;
    }

    /**
     * Visits the tree from e and then appends the final operator. Under CTAS that is a
     * materialized projection; otherwise it is a GetRecordsByColumnOp, optionally preceded by a
     * query cache view or a materialized paging projection. Returns relList itself, not a copy.
     */
    private List<EndpointOperator> getPlan(RelNode e) {
        log.debug("getPlan called on: "+ e.toString());
        // The root is visited at position 0 with no parent; x is the operator the visit produced
        // for the root.
        EndpointOperator x = visitChild(0, e, null);

        // Populate the statement kind
        if (e instanceof TableModify) {
            // The operation name is upper case with any single quotes removed, for example INSERT
            // or UPDATE.
            statementKind = ((TableModify) e).getOperation().toString().replaceAll("'","");
        } else {
            statementKind = "SELECT";

            // Column names with characters other than letters, digits and underscore need quoting
            Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]" );
            boolean hasSplNames = outputColumnNames != null && outputColumnNames.stream().anyMatch(colName -> pattern.matcher(colName).find());
            // Under CTAS outside a subquery, the root operator takes the final names; renaming
            // happens only when its current list is non-null and differs.
            if (!this.processingSSQ && this.plannerSettings.isCTAS() && outputColumnNames != null && outputColumnNames.size() > 0) {
                // update final projection/aggregation names
                if (x instanceof CreateProjectionOp) {
                    CreateProjectionOp projectionOp = (CreateProjectionOp)x;
                    List<String> operatorColumnNames = projectionOp.getOutputColumnNames();
                    if (operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames)) {
                        projectionOp.setOutputColumnNames(outputColumnNames, false);
                    }
                } else if (x instanceof AggregateOp) {
                    AggregateOp aggregateOp = (AggregateOp)x;
                    List<String>operatorColumnNames = aggregateOp.getAliasList();
                    if (operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames)) {
                        aggregateOp.setAliasList(outputColumnNames);
                    }
                } else if (x instanceof SetOp) {
                    SetOp aggregateOp = (SetOp)x;
                    List<String> operatorColumnNames = aggregateOp.getOutputColumnNames();
                    if (operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames)) {
                        aggregateOp.setOutputColumnNames(outputColumnNames);
                    }
                }
            }

            // Reduces to CTAS and (not CMAS or project materialized view): the root projection
            // itself is materialized as the new table.
            if (getPlannerSettings().isCTAS() && (!getPlannerSettings().isCMAS() ||
                    (getPlannerSettings().isCMAS() && getPlannerSettings().isProjectMaterializedView())) &&
                    x instanceof CreateProjectionOp) {
                // Upgrade projection operation to create table
                CreateProjectionOp projectionOp = (CreateProjectionOp)x;
                projectionOp.setForceMaterialization(true);
            } else if (getPlannerSettings().isCTAS() && (x instanceof JoinOp || x instanceof ScanOp
                    || e instanceof TableFunctionScan || x instanceof FilterOp
                    || x instanceof PopulateMDTablesOp
                    || (x instanceof SetOp && this.plannerSettings.isCTASReplicated()))) {
                // Add projection operation to create table
                Map<String, String> options = new HashMap<>();

                // A SetOp root uses the final row type as input type, because its own row type may
                // differ; other roots use the node's row type.
                CreateProjectionOp createProjectionOp = new CreateProjectionOp(getOperatorId(), x, null,
                        x.getOutputTableName(),
                        getResultTableId("Projection_"), x instanceof SetOp?outputRowType:e.getRowType(),
                        null, null, outputRowType, null, options, plannerSettings, false, this.relOptCluster,
                        true, null);
                // The new projection is materialized except under CMAS, where only a JoinOp root
                // with project materialized view enabled is forced.
                if (!this.plannerSettings.isCMAS() || (this.plannerSettings.isProjectMaterializedView() &&
                        this.plannerSettings.isCMAS() && x instanceof JoinOp)) {
                    createProjectionOp.setForceMaterialization(true);
                }
                // Appended after the root, so it becomes the last operator and the plan root seen
                // by removeUnusedRels.
                this.relList.add(createProjectionOp);
            } else if (!getPlannerSettings().isCTAS()) {
                // Paging is materialized only when results are not cached, so the cache branch and
                // the paging branch never both run.
                boolean materialize_paging = !getPlannerSettings().isQueryResultCachable() &&
                        this.plannerSettings.isMaterializedPaging();

                Map<String, String> options = new HashMap<>();
                CreateViewOp createViewOp = null;

                // The cache view is set up only outside subqueries and when the visit produced at
                // least one operator.
                if (getPlannerSettings().isQueryResultCachable() && !this.relList.isEmpty() && !processingSSQ) {
                    log.debug("Query results are cacheable ");
                    Map<String, String> qc_options = new HashMap<>();
                    qc_options.put("refresh_method", "manual");
                    qc_options.put("ttl", Integer.toString(this.plannerSettings.getQueryCacheTTL()));
                    String finalViewName = getResultTableId("QueryCache_");
                    // Created with id 0 and options for a manual refresh and the configured TTL.
                    createViewOp = new CreateViewOp(0, null, finalViewName, true,
                            qc_options, false);
                    EndpointOperator lastEndpointOp = this.relList.get(this.relList.size() - 1);

                    // The view goes on the input of a projection that becomes a GetRecordsByColumn call
                    if (x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                        lastEndpointOp = lastEndpointOp.getInput();
                    }

                    // Only these four kinds get the view properties and TTL options; for any other
                    // last operator the view object exists but nothing is changed.
                    if (lastEndpointOp instanceof CreateProjectionOp
                        || lastEndpointOp instanceof SetOp
                            || lastEndpointOp instanceof AggregateOp
                            || lastEndpointOp instanceof JoinOp) {
                        EndpointOpUtil.updateViewProperties(lastEndpointOp, finalViewName, "", true, false, false,
                            this.plannerSettings, new HashMap(), true, true);

                        // Add query cache options to operations (ttl)
                        for (EndpointOperator operator: this.relList) {
                            // Inserts and reads are left without a TTL; every other operator in
                            // relList gets one.
                            if (operator instanceof InsertRecordsOp || operator instanceof GetRecordsByColumnOp) {
                                continue;
                            }
                            Map<String, String> query_cache_options = new HashMap<>();
                            query_cache_options.put("ttl", Integer.toString(this.plannerSettings.getQueryCacheTTL()));
                            operator.addOptions(query_cache_options);
                        }
                    }
                    // add an additional projection operator to change/sort the ordering of records
                    if (x instanceof CreateProjectionOp && !((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                        CreateProjectionOp projectionOp = (CreateProjectionOp)x;

                        if ((projectionOp.getOffset() != null && !projectionOp.getOffset().isEmpty())
                                || (projectionOp.getLimit() != null && !projectionOp.getLimit().isEmpty())
                                || (projectionOp.getSortKey() != null && !projectionOp.getSortKey().isEmpty())) {
                            Map<String, String>outer_project_options = new HashMap<>();
                            String sortKey = projectionOp.getSortKey();
                            String offsetStr = projectionOp.getOffset();
                            String limitStr = projectionOp.getLimit();
                            // sortKey may be null here when only a limit or offset is set on the
                            // projection.
                            if (sortKey != null && sortKey.length() > 0) {
                                outer_project_options.put("order_by", projectionOp.getSortKey());
                                if ((limitStr == null || limitStr.isEmpty()) && (offsetStr == null || offsetStr.isEmpty())) {
                                    projectionOp.options.remove("order_by");
                                    projectionOp.setSortKey("");
                                    projectionOp.setSortProjection(false);
                                }
                            }
                            CreateProjectionOp outerProjectOp = new CreateProjectionOp(getOperatorId(), x, null,
                                    x.getOutputTableName(), getResultTableId("Projection_"),
                                    e.getRowType(), null, null, e.getRowType(), null,
                                    outer_project_options, plannerSettings, false, relOptCluster, true,
                                    ((TalrotixSort)e).relDistCtxt);
                            if (sortKey != null && sortKey.length() > 0) {
                                outerProjectOp.setSortKey(sortKey);
                            }
                            // Offset moves out, and limit moves only together with offset.
                            // Example: sort "a" with limit 10 only gives the outer order_by "a",
                            // while the inner keeps limit 10 and sort "a"; adding offset 5 moves
                            // offset 5 and limit 10 outward and clears the inner sort key.
                            if (offsetStr != null && !offsetStr.isEmpty()) {
                                outerProjectOp.setOffset(offsetStr);
                                projectionOp.setOffset("");
                                if (limitStr != null && !limitStr.isEmpty()) {
                                    outerProjectOp.setLimit(limitStr);
                                    projectionOp.setLimit("");
                                }
                                projectionOp.setSortKey("");
                            }
                            relList.add(outerProjectOp);
                            // From here on the outer projection is the root operator for the
                            // checks below.
                            x = outerProjectOp;
                        }
                    }
                } else if (materialize_paging && x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true)
                            && !e.getInputs().isEmpty() && !getPlannerSettings().isCMAS()) {
                    // Materialize the data below the final projection for paging queries.
                    // If any of the projections options need to be applied, push them into an additional
                    // projection operator

                    // Add a new projection op that is materialized.
                    Map<String, String> projectionOptions = x.getOptions();
                    // Materializes the projection's input, carrying over the original projection's
                    // options.
                    CreateProjectionOp materializedProjectionOp = new CreateProjectionOp(getOperatorId(), x.getInput(), null,
                            x.getInput().getOutputTableName(),
                            getResultTableId("Projection_"), e.getInput(0).getRowType(),
                            null, null, e.getInput(0).getRowType(),
                            null, projectionOptions, plannerSettings, false, relOptCluster, true, null);
                    materializedProjectionOp.setForceMaterialization(true);

                    // Remove projection op x which might have options such as value replacement etc.
                    removeLastRel(x);
                    // The materialized projection takes the place of x, then a new outer
                    // projection over it carries x's options and output row type.
                    relList.add(materializedProjectionOp);
                    CreateProjectionOp outerProjectOp = new CreateProjectionOp(getOperatorId(), materializedProjectionOp, null,
                            materializedProjectionOp.getOutputTableName(), getResultTableId("Projection_"),
                            e.getInput(0).getRowType(), null, null,
                            ((CreateProjectionOp)x).getOutputRowType(), null,
                            x.getOptions(), plannerSettings, false, relOptCluster, true, null);
                    // Sort key and limit are copied only when non-null; offset is not copied to
                    // the outer projection.
                    if (((CreateProjectionOp) x).getSortKey() != null) {
                        outerProjectOp.setSortKey(((CreateProjectionOp)x).getSortKey());
                    }
                    if (((CreateProjectionOp)x).getLimit() != null) {
                        outerProjectOp.setLimit(((CreateProjectionOp)x).getLimit());
                    }
                    // The outer projection becomes the root and is appended, so the read branch
                    // below can turn it into a GetRecordsByColumnOp.
                    x = outerProjectOp;
                    relList.add(x);
                }

                // The final projection is folded into a single read with the same id, instead of a
                // projection followed by a read.
                if (x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                    // Replace CreateProject + GetRecords* with only 'GetRecords*'
                    // It is handled separately and not part of visitor pattern

                    CreateProjectionOp projectionOp = (CreateProjectionOp)x;

                    List<EndpointOperator> inputOperatorList = projectionOp.getSsqInputs();

                    // update final projection/aggregation names
                    if (!processingSSQ && (this.outputColumnNames.size() == projectionOp.getOutputColumnNames().size())
                            && (!outputColumnNames.equals(projectionOp.getOutputColumnNames()) || hasSplNames)) {
                        projectionOp.setOutputColumnNames(outputColumnNames, hasSplNames);
                    }
                    if (projectionOp.getSortKey() != null && projectionOp.getSortKey().length() > 0) {
                        options.put("sort_by", projectionOp.getSortKey());
                    }
                    // The plain filter string is used unless an index residual filter or index
                    // having expression exists. In that case the expressions are regenerated from
                    // the projection's program with its field map, and if only the having
                    // expression exists no "expression" option is set.
                    if (projectionOp.getFilterStr() != null && !projectionOp.getFilterStr().isEmpty()) {
                        if (projectionOp.getIndexResidualFilter() == null && projectionOp.getIndexHavingExpr() == null) {
                            options.put("expression", projectionOp.getFilterStr());
                        } else {
                            Map<Integer, String> filedMap = projectionOp.getFieldMap("");
                            RexToStringConverter rexToStringConverter = new RexToStringConverter(this.relOptCluster);
                            if (projectionOp.getIndexResidualFilter() != null) {
                                options.put("expression",
                                        rexToStringConverter.convertExprToStr(projectionOp.getProgram(),projectionOp.getIndexResidualFilter(), filedMap));
                            }
                            if (projectionOp.getIndexHavingExpr() != null) {
                                options.put("top_values_index_filter",
                                        rexToStringConverter.convertExprToStr(projectionOp.getProgram(),projectionOp.getIndexHavingExpr(), filedMap));
                            }
                        }
                    }
                    if (projectionOp.isTopValuesIndexAccess()) {
                        options.put("top_values_search_by_index", "true");
                        if (!this.plannerSettings.getVectorSearchAlgorithm().isEmpty()) {
                            options.put("top_values_sort_algorithm", this.plannerSettings.getVectorSearchAlgorithm());
                        }
                    }
                    List<String> projections = projectionOp.getProjectionList();

                    // Reads from the projection input's table, or from SYSTEM.ITER when there is
                    // no input. The limit defaults to "-9999" and the offset to "0".
                    GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(x.getEndpointOperatorId(), projectionOp.getInput(),
                            inputOperatorList, projectionOp.getInput() != null?projectionOp.getInput().getOutputTableName():"SYSTEM.ITER", projections,
                            projectionOp.getLimit()!= null?projectionOp.getLimit():"-9999",
                            projectionOp.getOffset() != null?projectionOp.getOffset():"0", plannerSettings.getEncoding(), options,
                            projectionOp.isParametrized());
                    removeLastRel(projectionOp);

                    // Remove the createView operation if there is only one Endpoint operator left in the plan
                    if (createViewOp != null && this.relList.size() == 1) {
                        removeLastRel(createViewOp);
                    }
                    this.relList.add(getRecordsByColumnOp);

                } else {
                    // Alias the output columns, quoting names with special characters
                    List<String> finalColumnNames;
                    // Builds the select list for a plain read, aliasing the relation's columns to
                    // the final output names.
                    if (this.processingSSQ) {
                        // Use the relation's own column names
                        finalColumnNames = EndpointOpUtil.getColumnNames(e.getRowType().getFieldList());
                    } else {
                        List<String> scanColumnNames = EndpointOpUtil.getColumnNames(e.getRowType().getFieldList());
                        // The names are reused as they are when they already match and none needs
                        // quoting.
                        if (scanColumnNames.equals(this.outputColumnNames) && !hasSplNames) {
                            finalColumnNames = this.outputColumnNames;
                        } else {
                            finalColumnNames = new ArrayList<>();
                            int i = 0;
                            // Names are paired by position, so the relation must have at least as
                            // many columns as outputColumnNames. Example: relation column EXPR$0
                            // with output name "total sales" gives EXPR$0 AS "total sales", and
                            // with output name total it gives EXPR$0 AS total.
                            for (String columnName : this.outputColumnNames) {
                                Matcher matcher = pattern.matcher(columnName);
                                if (matcher.find()) {
                                    finalColumnNames.add(scanColumnNames.get(i) + " AS " + "\"" + columnName + "\"");
                                } else {
                                    finalColumnNames.add(scanColumnNames.get(i) + " AS " + columnName);
                                }
                                i++;
                            }
                        }
                    }

                    // Add endpoint operation to get records
                    GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(getOperatorId(), x, null,
                            x.getOutputTableName(),
                            finalColumnNames, "-9999",
                            "0", this.plannerSettings.getEncoding(), null, false);
                    this.relList.add(getRecordsByColumnOp);
                }
            }
        }
        return  this.relList;
    }

    /**
     * Returns the planner settings.
     *
     * @return PlannerSettings
     */
    private PlannerSettings getPlannerSettings() {
        return this.plannerSettings;
    }

    /**
     * Dispatches a call to the <code>visit(Xyz)</code> method where
     * <code>Xyz</code> is the most specific sub-class of {@link RelNode}
     * of which <code>e</code> is an instance.
     *
     * @param e Abstract element
     */
    private EndpointOperator dispatch(RelNode e) {
        return this.dispatcher.invoke(e);
    }

    //Visitor for a child node
    private EndpointOperator visitChild(int i, RelNode e, RelNode parent) {
        try {
            stack.push(new Frame(i, e, parent));
            return dispatch(e);
        } finally {
            stack.pop();
        }
    }

    /**
     * Fallback for relational nodes that have no specific visit method.
     */
    public EndpointOperator visit(RelNode e) {
        // Because the dispatcher picks the most specific overload, this runs only for node classes
        // with no dedicated visit method, and the conversion stops with the class name.
        throw new AssertionError("Need to implement "+e.getClass().getName());
    }

}
