/*
 * Turns a Calcite relational plan into an ordered list of endpoint operators, visiting Sort,
 * recursive union, spool, remote-query spool, table spool and set-operation nodes. Each visit
 * method first converts its child through visitChild, then builds one or more operators over the
 * child's result and appends them to relList. The identity map equivMap caches the operator built
 * for a plan node, so a node reached again through a shared subtree reuses its operator and is not
 * rebuilt. Sort handling pushes a limit, offset or ordering into the operator below it where it
 * can, such as a file load, a metadata-table populate, an aggregate or an existing projection, and
 * otherwise adds a projection that carries them. A Frame stack, rootNode and outputColumnNames
 * hold the shared state that decides where the top-level sort and the output aliases go.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixRemoteQuerySpool;
import org.apache.calcite.rel.logical.TalrotixRepeatUnion;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.TalrotixSpool;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {

    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
    /**
     * Frames of the traversal: visit(Sort) reads the parent of the frame at the head and compares
     * the sort with the node of the frame at the tail to decide whether a plain ordering can be
     * dropped.
     */
    private final Deque<Frame> stack = new ArrayDeque<>();

    /**
     * The endpoint operators produced so far, in order
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by reference identity, not equals, so only the very same RelNode instance hits the
     * cache; two structurally equal nodes each get their own operator.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final RexToStringConverter rexToStringConverter;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
    private List<String> outputColumnNames = new ArrayList<>(); // this is a transient placeholder to pass column aliases around
    /**
     * Compared with equals in visit(Sort) to pick the top-level sort, which alone receives the
     * output column names and keeps its offset and fetch.
     */
    private RelNode rootNode;
    /**
     * Goes up on entry to buildSetOperatorEndpoints and down on both of its return paths, so it
     * counts the set-operator builds in progress at the moment.
     */
    private int multiTableOpCounter = 0;

    /**
     * Converts a Sort into an operator that applies its ordering, offset and fetch, folding them
     * into the input operator when the input allows it; a cached operator for the same node is
     * returned at once.
     */
    public EndpointOperator visit(Sort e) {
        log.trace("Visting TalrotixSort node:" + e.toString());
        // A cache hit puts the operator back into relList if it is missing, so a shared node still
        // appears in the output order exactly once.
        if (this.equivMap.get(e) != null) {
            EndpointOperator cachedOp = this.equivMap.get(e);
            if (! this.relList.contains(cachedOp)) {
                this.relList.add(cachedOp);
            }
            return cachedOp;
        }
        // The child is converted first because every branch below inspects the child's operator
        // type to choose where the limit goes.
        EndpointOperator x = visitChild(0, e.getInput(), e);
        log.trace("TalrotixSort input node:" + x.toString());
        // Only a pure limit with no offset can be pushed into a load, since the load has no way to
        // skip rows; for example LIMIT 10 sets both max_records_to_load and batch_size to "10".
        if (RelOptUtil.isPureLimit(e) && !RelOptUtil.isOffset(e)) {
            // Applies when the child loads from external files (a non-empty path list) or carries
            // a datalake_catalog option.
            if (x instanceof InsertRecordsFromFilesOrQueryOp && (((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths != null && ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths.size() > 0
                    || x.getOptions().containsKey("datalake_catalog"))) {
                // The options are copied into a new map, so the original load's options remain as
                // they were and the new load gets its own.
                Map<String, String> externalOptions = new HashMap<>();
                externalOptions.putAll(x.getOptions());
                externalOptions.put("max_records_to_load", e.fetch.toString());
                externalOptions.put("batch_size", e.fetch.toString());
                EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), x.getInput(), x.getOutputTableName(), ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths, ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions, externalOptions, false, ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists);
                // x is passed to removeLastRel before the rebuilt load is added, so the list
                // carries the limited load in the old load's place.
                removeLastRel(x);
                relList.add(loadOperator);
                x = loadOperator;
            }
            else if(x instanceof CreateProjectionOp && ((CreateProjectionOp) x).canBeFolded(false) && !((CreateProjectionOp) x).hasFilter()
                    && x.getInput() != null && x.getInput() instanceof InsertRecordsFromFilesOrQueryOp
                    && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths != null
                    && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths.size() > 0) {

                CreateProjectionOp projectionOp = ((CreateProjectionOp) x);
                InsertRecordsFromFilesOrQueryOp insertRecordsFromFilesOrQueryOp = (InsertRecordsFromFilesOrQueryOp) x.getInput();
                Map<String, String> externalOptions = new HashMap<>();
                externalOptions.putAll(insertRecordsFromFilesOrQueryOp.getOptions());
                externalOptions.put("max_records_to_load", e.fetch.toString());
                externalOptions.put("batch_size", e.fetch.toString());

                EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), insertRecordsFromFilesOrQueryOp.getInput(), insertRecordsFromFilesOrQueryOp.getOutputTableName(), insertRecordsFromFilesOrQueryOp.externalFilePaths, insertRecordsFromFilesOrQueryOp.createTableOptions, externalOptions, false, insertRecordsFromFilesOrQueryOp.errorIfExists);
                EndpointOperator projectOperator = new CreateProjectionOp(getOperatorId(), loadOperator, projectionOp.getSsqInputs(), projectionOp.getInputTableName(), projectionOp.getOutputTableName(), projectionOp.getInputRowType(), projectionOp.getProjections(), projectionOp.getFilter(), projectionOp.getOutputRowType(), projectionOp.getProgram(), projectionOp.getOptions(), plannerSettings, projectionOp.isParametrized, relOptCluster, true, projectionOp.getOutputRelDistributionContext());
                // The load is appended before the projection because the projection consumes the
                // load's output table.
                removeLastRel(x);
                relList.add(loadOperator);
                relList.add(projectOperator);
                x = projectOperator;
            }
        }
        Map<String, String> options = new HashMap<>();

        // sortOnly means ordering with no offset and no fetch; limitOnly means fetch with no
        // ordering keys.
        boolean sortOnly = e.offset == null && e.fetch == null, consumedInAggregate = false, limitOnly = RelOptUtil.isPureLimit(e);
        // A limit or offset over a metadata-table populate (directly or through one projection) is
        // handed to that populate so it fetches fewer rows.
        if (!sortOnly && (x instanceof PopulateMDTablesOp || x instanceof CreateProjectionOp && ((CreateProjectionOp) x).getInput() instanceof PopulateMDTablesOp)) {

            PopulateMDTablesOp metadataOp = null;
            List<RelFieldCollation> relFieldCollations = null;
            List<String> expressions = null;
            String offset = "", limit = "";
            // Over a projection the sort expressions are the projection's expression list; over a
            // bare TableScan they are the scan's field names. Any other input leaves metadataOp
            // null and nothing is set.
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
            // The populate receives offset plus fetch as its limit and an empty offset, e.g.
            // OFFSET 20 FETCH 10 gives "30"; both values must print as plain integers for
            // Long.parseLong to accept them.
            if (e.fetch != null) {
                if (e.offset != null) {
                    limit = String.valueOf(Long.parseLong(e.offset.toString()) + Long.parseLong(e.fetch.toString()));
                } else {
                    limit = e.fetch.toString();
                }
            }
            if (metadataOp != null) {
                metadataOp.setSortInfo(relFieldCollations, expressions, offset, limit);
            }
        }

        // A plain ordering that is not the node of the tail frame is dropped when no paging table
        // is needed or the statement is CTAS, and the child operator is returned unchanged.
        if (sortOnly && !stack.getLast().r.equals(e) && (!this.plannerSettings.isPagingTableNeeded() || this.plannerSettings.isCTAS())) {
            return x;
        }
        if (stack.peek() != null && stack.peek().parent instanceof Calc && stack.peek().parent.equals(rootNode)) {
            // if the parent is a calc and the top level sort had no offset, set its sort info in the calc node
            // only if the existing projection had no sort keys, limit or offset
            if (x instanceof CreateProjectionOp) {
                CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
                if ((e.offset == null && createProjectionOp.getSortKey().isEmpty() && createProjectionOp.getLimit() == null && createProjectionOp.getOffset() == null)) {
                    createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), e.offset, e.fetch, false);
                }
            }
            // For any input except an aggregate the Calc above takes the sort, so no further
            // operator is built here.
            if (!(x instanceof AggregateOp)) {
                return x;
            }
        }
        // Starts as the child projection, if the child is one; the check further down may still
        // replace it with a new projection.
        CreateProjectionOp createProjectionOp = null;
        if (x instanceof CreateProjectionOp) {
            createProjectionOp = (CreateProjectionOp) x;
        } else {   // if aggregate operator is input, call setSortinfo to populate if needed
            // With sharing, the Sort input may not be an Aggregate node itself, but its cached
            // operator is an AggregateOp. In that case the TalrotixAggregate is taken from the
            // input's first child.
            if (x instanceof AggregateOp && (e.getInput() instanceof Aggregate || equivMap.get(e.getInput()) instanceof AggregateOp)) { // the input may have sharing on, so check the equivMap
                // When the input is not an Aggregate itself, the TalrotixAggregate is taken from
                // its first child, so that child must be one for the cast below.
                RelNode inputNode = e.getInput();
                if (!(e.getInput() instanceof Aggregate)) {
                    inputNode = inputNode.getInput(0);
                }
                // -9999 for limit and 0 for offset are sent when the sort has no fetch or no
                // offset; present values are rendered by the rex-to-string converter.
                String limit = "-9999", offset = "0";
                if (e.fetch != null) {
                    limit = this.rexToStringConverter.convertExprToStr(null, e.fetch, new HashMap<>());
                }
                if (e.offset != null) {
                    offset = this.rexToStringConverter.convertExprToStr(null, e.offset, new HashMap<>());
                }

                boolean canPushDownLimit = true;
                if (canPushDownLimit) {
                    boolean is_replicated_aggr = ((TalrotixAggregate) inputNode).relDistCtxt.isReplicated();
                    // setSortInfo is tried on a copy, so the original aggregate is untouched when
                    // the sort cannot be absorbed; the boolean result says whether it was.
                    AggregateOp aggregateCpy = ((AggregateOp) x).copy(getOperatorId());
                    consumedInAggregate = canPushDownLimit && aggregateCpy.setSortInfo(e.getCollation().getFieldCollations(), is_replicated_aggr, offset, limit);

                    if (consumedInAggregate) {
                        // unless this is the root sort with more than a limit, a new aggregate op carries the limit;
                        // otherwise the existing aggregate op is updated in place
                        if (limitOnly || !e.equals(rootNode)) {
                            // The new aggregate reads from the input operator's table, or from the
                            // original aggregate's input table name when it has no input operator,
                            // and writes a fresh result table.
                            AggregateOp aggrWithLimit = new AggregateOp(getOperatorId(), x.getInput(), x.getInput() == null ? ((AggregateOp) x).getInputTableName() : x.getInput().getOutputTableName(),
                                    getResultTableId(getAggregateResultTableName(e)), ((AggregateOp) x).getColumn_names(), ((AggregateOp) x).getAliasList(), aggregateCpy.getOptions(),
                                    ((AggregateOp) x).getEncoding(), aggregateCpy.getOffset(),
                                    aggregateCpy.getLimit(), x.isParametrized(), aggregateCpy.getRelDistributionContext(), ((AggregateOp) x).getRel(),
                                    ((AggregateOp) x).getHavingFilter());
                            aggrWithLimit.setPartialDistinct(((AggregateOp) x).isPartialDistinct());
                            // Registered under the sort node and returned at once, so no
                            // projection is added for this sort.
                            this.relList.add(aggrWithLimit);
                            this.equivMap.put(e, aggrWithLimit);
                            return aggrWithLimit;
                        } else {
                            // For the root sort with ordering, the original aggregate takes the
                            // copy's options, offset, limit and replication flag; control then
                            // falls through to build a projection that supplies the output names
                            // and ordering.
                            AggregateOp origAggr = (AggregateOp) x;
                            origAggr.options = aggregateCpy.options;
                            origAggr.setOffset(aggregateCpy.getOffset());
                            origAggr.setLimit(aggregateCpy.getLimit());
                            origAggr.getRelDistributionContext().setReplicated(aggregateCpy.getRelDistributionContext().isReplicated());
                        }
                    }
                }
            }
        }

        // A new projection is built unless the child is a projection that is foldable or the
        // statement is CTAS; in those two cases the child projection is reused and takes the sort.
        if (!((x instanceof CreateProjectionOp) && ((x instanceof CreateProjectionOp) && (((CreateProjectionOp) x).canBeFolded(true)) || plannerSettings.isCTAS()))) {
            // The new projection keeps the sort's row type on both sides, passes no projections or
            // filter, and uses the sort's distribution context, so e must be a TalrotixSort here.
            createProjectionOp = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(),
                    getResultTableId("Projection_"), e.getRowType(), null, null,
                    e.getRowType(), null, options, plannerSettings, false, relOptCluster, true, ((TalrotixSort) e).relDistCtxt);
            this.relList.add(createProjectionOp);
            this.equivMap.put(e, createProjectionOp);
        }

        if (!consumedInAggregate || !e.equals(rootNode)) {
            //  populate the output column details only for the root sort node; set the sort info unless it was consumed in the root aggregate
            if (e.equals(rootNode)) {
                createProjectionOp.setOutputColumnNames(outputColumnNames, false);
            }
            // The projection carries the sort's offset and fetch here, as well as the ordering.
            createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), e.offset, e.fetch, false);
            createProjectionOp.setTopValuesIndexAccess(e, this.rootSchema, false);
            this.equivMap.put(e, createProjectionOp);
        } else {
            // The root aggregate already applied offset and limit, so only the ordering keys are
            // set, with null offset and fetch.
            createProjectionOp.setOutputColumnNames(outputColumnNames, false);
            createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), null, null, false);
        }

        return createProjectionOp;
    }

    /**
     * Converts a recursive union: the seed input feeds a RepeatUnionOp together with a new result
     * table, and the recursive part runs from the query text stored for the recursive view.
     */
    public EndpointOperator visit(TalrotixRepeatUnion e) {
        log.trace("visiting Union:" + e.toString());
        EndpointOperator x = visitChild(0, e.getInput(0), e);
        Map<String, String> ct_options =  new HashMap<>();
        ct_options.put("is_result_table", "true");
        // The is_result_table option marks this table as the result of the recursion.
        EndpointOperator resultTableOp = this.createTable(e.getRowType().getFieldList(), ct_options, null);

        // now look up the recursive views map and see if there is a query for this
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) e.getCluster().getPlanner().getContext();
        // The query is looked up by the transient table's qualified name and its row type, so both
        // must match what was stored for the recursive view.
        String qualifiedQuery = (String) plannerContext.getRecursiveViews().get(new Pair<>(e.getTransientTable().getQualifiedName().toString(), e.getTransientTable().getRowType()));
        if (qualifiedQuery == null || qualifiedQuery.isEmpty()) {
            throw new RuntimeException("Internal error while processing recursive view: "+e.getTable().getQualifiedName());
        }
        // Input order is fixed: the seed operator first, then the result table.
        List<EndpointOperator> inputs =  new ArrayList<>();
        inputs.add(x);
        inputs.add(resultTableOp);
        Map<String, String> options =  new HashMap<>();
        // A UNION ALL recursion sets no mode option; only the distinct form sets union.
        if (!e.all) {
            options.put("mode", "union");
        }
        // Brackets are stripped from the list's printed form, e.g. a name list of SCHEMA and T
        // prints as [SCHEMA, T] and becomes SCHEMA, T.
        options.put("with_result_table_name", e.getTransientTable().getQualifiedName().toString().replaceAll("\\[", "").replaceAll("\\]", ""));
        // Check if left of query side has 1 or more metadata tables reference
        final List<String> objectNames = new ArrayList<>();
        // Collects the qualified names of metadata tables scanned by Talrotix table scans; other
        // scans are passed to the default handling, which walks their children.
        RelShuttle visitor = new RelShuttleImpl(){
            @Override
            public RelNode visit(TableScan relNode) {
                if (relNode instanceof TalrotixTableScan) {
                    List<String> tableNames = relNode.getTable().getQualifiedName();
                    TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
                    if (table != null) {
                        // Keep track of names of the metadata tables
                        if (table.isMetadataTable())
                            objectNames.add(table.getQualifiedTableName());
                    }
                    return relNode;
                } else {
                    return super.visit(relNode);
                }
            }
        };
        // Only the first child of the recursive input is walked.
        visitor.visit(e.getInput(1).getInput(0));
        // Set the use_mv to false if the left side has a metadata table
        if(!objectNames.isEmpty()) {
            options.put("use_mv", "false");
        } else {
            options.put("use_mv", "true");
        }

        // The default schema is passed along, so unqualified names in the stored query resolve
        // against it.
        options.put("current_schema", this.plannerSettings.getDefaultSchema());
        RepeatUnionOp repeatUnionOp = new RepeatUnionOp(getOperatorId(), inputs, qualifiedQuery, resultTableOp.getOutputTableName(), options, false);
        relList.add(repeatUnionOp);
        return repeatUnionOp;
    }

    /**
     * Reads a remote query into a new table: a table with the node's row type is created, then a
     * load with no file paths and the remote_query and datasource_name options fills it.
     */
    public EndpointOperator visit(TalrotixRemoteQuerySpool e) {
        Map<String, String> externalTableOptions =  new HashMap<>();
        externalTableOptions.put("remote_query",e.remoteQuery);
        externalTableOptions.put("datasource_name",e.dataSourceName);

        // create input schema for spool
        EndpointOperator createTable = this.createTable(e.getRowType().getFieldList(), new HashMap<>(), null);

        EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(
                getOperatorId(), createTable, createTable.getOutputTableName(), new ArrayList<>(),new HashMap<>(), externalTableOptions, false, false);
        // Only the load is appended here and returned; it takes the created table as its input and
        // writes to that table's name.
        relList.add(insertRecordsFromFilesOp);

        return insertRecordsFromFilesOp;
    }

    /**
     * Materializes the spool's input through an identity projection with one input reference per
     * output field, in field order.
     */
    public EndpointOperator visit(TalrotixSpool e) {
        log.trace("visiting Spool:" + e.toString());

        EndpointOperator x = visitChild(0, e.getInput(0), e);
        List<RexNode> inputFields = new ArrayList<>();
        RexBuilder rexBuilder = this.relOptCluster.getRexBuilder();

        for (int i = 0; i < e.getRowType().getFieldCount(); i++)
        {
            // References are made against the input with indexes up to the spool's own field
            // count, so the spool and its input must have the same number of fields.
            RexInputRef inputRef = rexBuilder.makeInputRef(e.getInput(), i);
            inputFields.add(inputRef);
        }
        CreateProjectionOp projectOp = new CreateProjectionOp(getOperatorId(), x, new ArrayList<>(),
                x.getOutputTableName(), getResultTableId("Project_"), e.getRowType(), inputFields,
                null, e.getRowType(), null,
                new HashMap<>(), plannerSettings, false, relOptCluster, true, e.relDistCtxt);
        // Forced materialization keeps the projection from being folded away, so the spooled rows
        // are actually stored.
        projectOp.setForceMaterialization(true);
        this.relList.add(projectOp);

        return projectOp;
    }

    /**
     * A table spool adds no operator; the child's operator is returned as the spool's result.
     */
    public EndpointOperator visit(TalrotixTableSpool e) {
        log.trace("Visiting TableSpool:" + e.toString());
        EndpointOperator x = visitChild(0, e.getInput(0), e);
        return x;
    }

    /**
     * Builds one SetOp for a union, intersect or except node, with one table name and one column
     * list per input, in input order.
     */
    private EndpointOperator buildSetOperatorEndpoints(RelNode setNode, SqlKind kind) {
        ArrayList<String> tableNames = new ArrayList<>();
        List<List<String>> projectionsList = new ArrayList<>();
        List<EndpointOperator> inputOperatorList = new ArrayList<>();
        EndpointOperator x;
        String tableName;
        List<String> currentProjectList;
        multiTableOpCounter++;
        boolean isParameterized = false;
        log.debug("Building set operator endpoint");
        // Cache hit: the operator is re-added to relList if absent and the counter is put back
        // before returning.
        if (this.equivMap.get(setNode) != null) {
            EndpointOperator cachedOp = this.equivMap.get(setNode);
            if (! this.relList.contains(cachedOp)) {
                this.relList.add(cachedOp);
            }
            multiTableOpCounter--;
            return cachedOp;
        }

        for(int i = 0; i<setNode.getInputs().size(); i++) {
            x = this.visitChild(i, setNode.getInputs().get(i), setNode);
            log.trace("set operator child:" + i + " node: " + x.toString());

            // A foldable, filter-free projection over an input is skipped: the set operation reads
            // the projection's input table with the projection's expressions, and the projection's
            // parameterized flag is carried into the SetOp.
            if (x instanceof CreateProjectionOp && ((CreateProjectionOp) x).canBeFolded(false) && x.getInput() != null && !((CreateProjectionOp) x).hasFilter()) {
                CreateProjectionOp projectionOp = (CreateProjectionOp) x;
                tableName = projectionOp.getInput().getOutputTableName();
                currentProjectList = projectionOp.getExprList();
                inputOperatorList.add(x.getInput());
                isParameterized = isParameterized || projectionOp.isParametrized();
            } else {
                tableName = x.getOutputTableName();
                // A ScanOp is left out of the input operator list, though its output table name is
                // still recorded for that input.
                if (! (x instanceof ScanOp)) {
                    inputOperatorList.add(x);
                }
                // The columns read are those of the input plan node's row type, so they line up
                // with the final projection list by position.
                currentProjectList = EndpointOpUtil.getColumnNames(setNode.getInputs().get(i).getRowType().getFieldList());
            }

            tableNames.add(tableName);
            projectionsList.add(currentProjectList);
        }

        // The output columns of the set operation are named from the set node's own row type.
        List<String> finalProjectionList = EndpointOpUtil.getColumnNames(setNode.getRowType().getFieldList());
        Map<String, String> optionsMap = new HashMap<>();

        if (kind.equals(SqlKind.UNION)) {
            if (((Union) setNode).all) {
                optionsMap.put("mode", "union_all");
                // Virtual union needs the planner setting on, no ki_hint_no_virtual_union hint
                // (the name is matched ignoring case), and at least one input table other than
                // SYSTEM.ITER.
                if (this.plannerSettings.isVirtualUnionEnabled() &&
                        !((Union) setNode).getHints().stream().anyMatch(x1 -> x1.hintName.equalsIgnoreCase("ki_hint_no_virtual_union")) &&
                        !tableNames.stream().allMatch(x1 -> x1.equals("SYSTEM.ITER"))) {
                    optionsMap.put("virtual_union", "true");
                }
            } else {
                optionsMap.put("mode", "union");
            }
            if (setNode instanceof TalrotixPUnion && ((TalrotixPUnion) setNode).partialDistinct ) {
                optionsMap.put("partial_distinct", "true");
            }
        } else if (kind.equals(SqlKind.INTERSECT)) {
            if (((Intersect) setNode).all) {
                optionsMap.put("mode", "intersect_all");
            } else {
                optionsMap.put("mode", "intersect");
            }
        } else if (kind.equals(SqlKind.EXCEPT)) {
            if (((Minus) setNode).all) {
                optionsMap.put("mode", "except_all");
            } else {
                optionsMap.put("mode", "except");
            }
        }

        // The distribution context stays null for set nodes that are not one of the Talrotix
        // physical set operators.
        TalrotixRelDistributionContext distContext = null;
        if (setNode instanceof TalrotixPUnion) {
            distContext = ((TalrotixPUnion) setNode).relDistCtxt;
        } else if (setNode instanceof TalrotixPIntersect) {
            distContext = ((TalrotixPIntersect) setNode).relDistCtxt;
        } else if (setNode instanceof TalrotixPMinus) {
            distContext = ((TalrotixPMinus) setNode).relDistCtxt;
        }
        // A SqlKind other than union, intersect or except leaves the mode option unset.
        SetOp setOp = new SetOp(getOperatorId(), inputOperatorList, getResultTableId("SetOp_"), tableNames, projectionsList,
                finalProjectionList, optionsMap, isParameterized, distContext, setNode);
        this.relList.add(setOp);
        // Cached under the set node, so a later visit of the same node returns this SetOp.
        this.equivMap.put(setNode, setOp);
        multiTableOpCounter--;
        return setOp;
    }

    /**
     * This function will convert the String that is used to represent a timestamp, date or time of day to its long value.
     *
     * @param rexBuilder environment for creating RexNode expressions
     * @param value       String to represent a timestamp, date or time of day
     * @return the long value of the String passed in, or null if it cannot be parsed
     */
    private Long stringToEpochMillis(RexBuilder rexBuilder, String value) {
        // The three parses are tried in order timestamp, date, time, so a string that parses as a
        // timestamp never reaches the other two. Any exception or assertion error moves on to the
        // next parse, and null is returned when all three fail.
        RelDataTypeFactory typeFactory = rexBuilder.getTypeFactory();

        try {
            // Try converting to a TIMESTAMP
            RelDataType type = typeFactory.createSqlType(SqlTypeName.TIMESTAMP);
            RexLiteral literal = RexLiteral.fromJdbcString(type, SqlTypeName.TIMESTAMP, value);
            // A TIMESTAMP literal's Long value is already milliseconds since the epoch.
            return literal.getValueAs(Long.class);
        } catch (Exception | AssertionError e) {
            try {
                // Try converting to a DATE
                RelDataType type = typeFactory.createSqlType(SqlTypeName.DATE);
                RexLiteral literal = RexLiteral.fromJdbcString(type, SqlTypeName.DATE, value);
                long daysSinceEpoch = literal.getValueAs(Integer.class);
                // A DATE literal holds whole days since the epoch; the multiply is done in long,
                // so large day counts do not overflow int. For example, a date two days after the
                // epoch gives 172800000.
                return daysSinceEpoch * 86400000; // convert days to milliseconds
            } catch (Exception | AssertionError e1) {
                try {
                    // Try converting to TIME OF DAY
                    RelDataType type = typeFactory.createSqlType(SqlTypeName.TIME);
                    RexLiteral literal = RexLiteral.fromJdbcString(type, SqlTypeName.TIME, value);
                    // A TIME literal holds milliseconds since midnight, returned as is; for
                    // example 01:00:00 gives 3600000.
                    long millisOfDay = literal.getValueAs(Integer.class);
                    return millisOfDay;
                } catch (Exception | AssertionError e2) {
                    return null;
                }
            }
        }
    }

}
