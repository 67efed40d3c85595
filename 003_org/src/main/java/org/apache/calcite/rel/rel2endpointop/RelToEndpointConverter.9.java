/*
 * Turns a tree of Calcite relational nodes into an ordered list of endpoint operator steps, one
 * visit method per node kind, each visiting its input through visitChild before appending its own
 * steps to relList. The steps emitted for a node are recorded by identity in equivMap, and the
 * stack of frames tells a visit method whether its node is the plan root or what its parent is.
 * Sorts are folded into loads, metadata population steps, aggregates or projections where
 * possible. Runtime-filter sources add key-gathering steps that are tracked by tag in
 * runtimeFilterKeySteps, and orderRuntimeFilterProducers reorders a step list so these producers
 * come before their consumers.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import com.talrotix.planner.rewrite.RuntimeFilterInjector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixRemoteQuerySpool;
import org.apache.calcite.rel.logical.TalrotixRepeatUnion;
import org.apache.calcite.rel.logical.TalrotixRuntimeFilterSource;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.logical.TalrotixSpool;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Visitor class to convert TalrotixRel object tree to EndpointOperator object list.
 **/
public class RelToEndpointConverter implements ReflectiveVisitor  {

    // The plan of the current query in the form of a list of emitted EndpointOperator(s).
    private final List<EndpointOperator> relList;

    // Map of relational nodes to the plan steps emitted for them, keyed by node identity.
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    // Current schema representation (having the schemas and tables referenced in the query)
    private final TalrotixSchema rootSchema;

    // Field containing the settings to be used during query plan construction (e.g. to parallelize
    // or not the query)
    private final PlannerSettings plannerSettings;

    // Field used to convert Rex representation to String
    private final RexToStringConverter rexToStringConverter;

    // Information about the query
    private final RelOptCluster relOptCluster;

    // Field containing information about the output column names, i.e. related with the
    // SELECT clause, needed when this is the root RelToEndpointConverter.visit() method
    private List<String> outputColumnNames = new ArrayList<>();

    // Stack of frames for the nodes being visited
    private final Deque<Frame> stack = new ArrayDeque<>();

    // Runtime-filter tag -> the plan step that publishes that filter's keys.
    private final Map<String, EndpointOperator> runtimeFilterKeySteps = new HashMap<>();

    private static final Logger log = LogManager.getLogger(org.apache.calcite.rel.rel2endpointop.RelToEndpointConverter.class.getName());

    /**
     * The input is converted first, and the sort then takes one of several paths: it is pushed
     * into an external load or a metadata population step, dropped, merged into an aggregate, or
     * carried by a projection. The projection is either a private copy of the input's projection
     * or a new one. The returned step is the one the parent consumes.
     */
    public EndpointOperator visit(Sort e) {
        log.trace("Visting TalrotixSort node:" + e.toString());

        // When reuseCached yields a step, it is returned at once, so the input is not visited
        // again and no second step is emitted for this node.
        EndpointOperator reused = reuseCached(e);
        if (reused != null) {
            return reused;
        }

        // The input's steps are emitted before anything this method adds, so x is already present
        // in relList when it is replaced or copied below.
        EndpointOperator x = visitChild(0, e.getInput(), e);

        log.trace("TalrotixSort input node:" + x.toString());

        // A pure limit over an external load is pushed into the load itself
        if (RelOptUtil.isPureLimit(e) && !RelOptUtil.isOffset(e)) {
            // This applies only to a LIMIT with no OFFSET, over a load that has at least one
            // external file path or a datalake_catalog option. For example, LIMIT 10 sets both
            // max_records_to_load and batch_size to "10".
            if (x instanceof InsertRecordsFromFilesOrQueryOp && (((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths !=null && ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths.size() > 0
                                                                 ||
                    x.getOptions().containsKey("datalake_catalog"))) {
                // Merge the load plan
                Map<String , String> externalOptions = new HashMap<>();
                // Copying the options into a fresh map means the two puts below do not write into
                // the map of the load being replaced.
                externalOptions.putAll(x.getOptions());
                externalOptions.put("max_records_to_load", e.fetch.toString());
                externalOptions.put("batch_size", e.fetch.toString());
                EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
                        x.getInput(),
                        x.getOutputTableName(),
                        ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths,
                        ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions,
                        externalOptions,
                        false,
                        ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists);

                //Remove Old Op
                replaceLastRel(x, loadOperator);
                // From here on, the merged load stands in for the input step.
                x = loadOperator;
            } else if (x instanceof CreateProjectionOp && ((CreateProjectionOp) x).canBeFolded(false)
                    && !((CreateProjectionOp) x).hasFilter()
                       && x.getInput() != null
                    && x.getInput() instanceof InsertRecordsFromFilesOrQueryOp
                    && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths !=null && ((InsertRecordsFromFilesOrQueryOp) x.getInput()).externalFilePaths.size() > 0) {
                // Merge the load and project plan
                CreateProjectionOp projectionOp = (CreateProjectionOp) x;
                // In this case the projection is foldable, has no filter and reads an external
                // load directly. The load is rebuilt with the limit, and the projection is rebuilt
                // on top of the new load with its own fields kept.
                InsertRecordsFromFilesOrQueryOp insertRecordsFromFilesOrQueryOp = (InsertRecordsFromFilesOrQueryOp) x.getInput();
                Map<String , String> externalOptions = new HashMap<>();
                externalOptions.putAll(insertRecordsFromFilesOrQueryOp.getOptions());
                externalOptions.put("max_records_to_load", e.fetch.toString());
                externalOptions.put("batch_size", e.fetch.toString());

                EndpointOperator loadOperator = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
                        insertRecordsFromFilesOrQueryOp.getInput(),
                        insertRecordsFromFilesOrQueryOp.getOutputTableName(),
                        insertRecordsFromFilesOrQueryOp.externalFilePaths,
                        insertRecordsFromFilesOrQueryOp.createTableOptions,
                        externalOptions,
                        false,
                        insertRecordsFromFilesOrQueryOp.errorIfExists);

                EndpointOperator projectOperator = new CreateProjectionOp(
                        getOperatorId(),
                        loadOperator,
                        projectionOp.getSsqInputs(),
                        projectionOp.getInputTableName(),
                        projectionOp.getOutputTableName(),
                        projectionOp.getInputRowType(),
                        projectionOp.getProjections() /* projectionsMap */,
                        projectionOp.getFilter() /* projectFilter */,
                        projectionOp.getOutputRowType(),
                        projectionOp.getProgram(),
                        projectionOp.getOptions(),
                        plannerSettings,
                        projectionOp.isParametrized,
                        relOptCluster,
                        true,
                        projectionOp.getOutputRelDistributionContext());

                // The old projection is replaced by the new load, and the new projection is
                // appended after it, so the load precedes its reader in relList.
                replaceLastRel(x, loadOperator);
                relList.add(projectOperator);
                x = projectOperator;
            }
        }
        // These options stay empty and go only to the new projection built further down.
        Map<String, String> options = new HashMap<>();

        // A sort with neither offset nor fetch is a plain ORDER BY, while limitOnly means a fetch
        // with no offset and no collation.
        boolean sortOnly = (e.offset == null) && (e.fetch == null);
        boolean consumedInAggregate = false;
        boolean limitOnly = RelOptUtil.isPureLimit( e );
        // A sort that has an offset or fetch over a metadata population step, either directly or
        // beneath a projection, hands its collation and limit to that step.
        if( !sortOnly && (x instanceof PopulateMDTablesOp
                          || (x instanceof CreateProjectionOp && x.getInput() instanceof PopulateMDTablesOp))) {
            PopulateMDTablesOp metadataOp = null;
            List<RelFieldCollation> relFieldCollations = null;
            List<String> expressions = null;
            // The offset passed on is always empty, because any offset is folded into the limit
            // below.
            String offset = "";
            String limit = "";

            if( x instanceof CreateProjectionOp ) {
                CreateProjectionOp createProjectionOp = (CreateProjectionOp)x;
                if( createProjectionOp.getInput() instanceof PopulateMDTablesOp ) {
                    metadataOp = (PopulateMDTablesOp)createProjectionOp.getInput();
                    relFieldCollations = e.getCollation().getFieldCollations();
                    expressions = createProjectionOp.getExprList();
                }
            }
            else if ( e.getInput() instanceof TableScan ) {
                // This cast holds because, by the enclosing condition, x is the metadata step
                // itself whenever it is not a projection.
                metadataOp = (PopulateMDTablesOp)x;
                relFieldCollations = e.getCollation().getFieldCollations();
                expressions = e.getInput().getRowType().getFieldNames();
            }

            if( e.fetch != null ) {
                if( e.offset != null ) {
                    // Because the offset is added to the fetch, OFFSET 5 FETCH 10 becomes limit
                    // "15". Long.parseLong throws NumberFormatException if either expression's
                    // text is not a plain integer.
                    limit = String.valueOf(Long.parseLong(e.offset.toString()) + Long.parseLong(e.fetch.toString()));
                }
                else {
                    limit = e.fetch.toString();
                }
            }

            // metadataOp stays null only when x is the metadata step but the sort's input is not a
            // table scan; the sort info is then not set.
            if( metadataOp != null )
                metadataOp.setSortInfo( relFieldCollations,
                                        expressions,
                                        offset,
                                        limit );
        }

        // A plain ORDER BY below the outermost node emits nothing and passes the input's step up,
        // unless a paging table is needed outside CTAS.
        if( (sortOnly && !isOutermostRel(e)) && (!plannerSettings.isPagingTableNeeded() || plannerSettings.isCTAS()) ) {
            return x;
        } else if (!stack.isEmpty() && parentOfCurrent() instanceof Calc && isPlanRoot(parentOfCurrent())) {
            if(x instanceof CreateProjectionOp) {
                CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
                if (e.offset == null && createProjectionOp.getSortKey().isEmpty()  &&  (createProjectionOp.getLimit() == null &&  createProjectionOp.getOffset() == null) ) {
                    // SELECT * FROM table1 ORDER BY col1 case
                    createProjectionOp = privateCopy(createProjectionOp);
                    x = createProjectionOp;
                    createProjectionOp.setSortInfo(e.getCollation().getFieldCollations(), e.offset, e.fetch, false);
                }
            }


            if (!(x instanceof AggregateOp)) {
                return x;
            }
        }
        CreateProjectionOp createProjectionOp = null;
        if( x instanceof CreateProjectionOp ) {
            createProjectionOp = (CreateProjectionOp)x;
        }
        else if( (x instanceof AggregateOp) && (e.getInput() instanceof Aggregate || equivMap.get(e.getInput()) instanceof AggregateOp) ) {
            /*
             * Determine if the sort may be merged into the Aggregate
             */
            RelNode inputNode = e.getInput();
            // When the input is matched only through equivMap, the aggregate node is taken to be
            // its first input; the cast below needs a TalrotixAggregate there.
            if (!((e.getInput() instanceof Aggregate))) {
                inputNode = inputNode.getInput(0);
            }

            // These are the defaults used when the sort has no fetch or no offset.
            String limitStr = "-9999";
            String offsetStr = "0";

            if( e.fetch != null ) {
                limitStr = rexToStringConverter.convertExprToStr( null, e.fetch, new HashMap<>() );
            }
            
            if (e.offset != null)
                offsetStr = rexToStringConverter.convertExprToStr(null, e.offset, new HashMap<>());

            // This cast requires the chosen input node to be the aggregate subclass; its
            // distribution context supplies the replicated flag.
            boolean is_replicated_aggr = ((TalrotixAggregate) inputNode).relDistCtxt.isReplicated();

            // setSortInfo is tried on a copy with a new id, so a refused merge leaves the original
            // aggregate untouched.
            AggregateOp aggregateCpy = ((AggregateOp)x).copy( getOperatorId() );
            // Sort keys index the aggregate's aliases, which a KI_REPLICATE_GROUP_BY call
            // leaves one short; such a sort stays a step of its own.
            consumedInAggregate = ((AggregateOp)x).getAliasList().size() == inputNode.getRowType().getFieldCount()
                                  && aggregateCpy.setSortInfo( e.getCollation().getFieldCollations(),
                                                             is_replicated_aggr,
                                                             offsetStr,
                                                             limitStr);
            if( consumedInAggregate ) {
                // For a non-root sort or a root pure limit, the aggregate copy replaces the sort
                // outright and is emitted for e with a fresh id and result table.
                if( limitOnly || !isPlanRoot(e) ) {
                    /*
                     * non-root sort or root-limit (limit-only, not offset)
                     */
                    Integer keptId = getOperatorId();
                    String keptTableName = getResultTableId( getAggregateResultTableName(e) );

                    aggregateCpy.setOperatorId( keptId );
                    aggregateCpy.setResultTableName( keptTableName );

                    emit( e, aggregateCpy );
                    return aggregateCpy;
                }
                else {
                    /*
                     * When the limit/offset are at the root, the sort-only collation is merged into the aggregate,
                     * but the aggregate's, possibly updated, offset/limit, remain in it
                     */
                    AggregateOp origAggr = (AggregateOp)x;
                    origAggr.options = aggregateCpy.options;
                    origAggr.setOffset( aggregateCpy.getOffset() );
                    origAggr.setLimit( aggregateCpy.getLimit() );
                    origAggr.getRelDistributionContext().setReplicated( aggregateCpy.getRelDistributionContext().isReplicated() );
                }
                
            }
        }

        // A projection sorting on a BM25_GLOBAL score is forced to be materialized.
        boolean bm25GlobalSortKey = (x instanceof CreateProjectionOp) && ((CreateProjectionOp)x).sortKeyReferencesBM25Global(e.getCollation().getFieldCollations());
        // Forcing materialization here also changes the fold test below, through the
        // bm25GlobalSortKey term.
        if(bm25GlobalSortKey) {
            ((CreateProjectionOp)x).setForceMaterialization(true);
        }

        // A new projection is built when x is not a projection, or when x cannot be folded and
        // this is not the case of a CTAS without a BM25_GLOBAL sort key. Otherwise x is copied
        // privately.
        if( !(x instanceof CreateProjectionOp)
                || ( !((CreateProjectionOp)x).canBeFolded(true)
                     && !( plannerSettings.isCTAS() && !bm25GlobalSortKey ) )
            ) {

            // The new projection reads x's table into a fresh Projection_ table with identical
            // input and output row types and no projection list. The cast at the end requires e to
            // be the sort subclass.
            createProjectionOp = new CreateProjectionOp( getOperatorId(),
                                                         x,
                                                         null,
                                                         x.getOutputTableName(),
                                                         getResultTableId("Projection_"),
                                                         e.getRowType(),
                                                         null,
                                                         null,
                                                         e.getRowType(),
                                                         null,
                                                         options,
                                                         plannerSettings,
                                                         false,
                                                         relOptCluster,
                                                         true,
                                                         ((TalrotixSort)e).relDistCtxt);
            emit( e, createProjectionOp );
        }
        else {
            // The copy receives this sort's settings, so the input projection, which may be
            // shared, is not modified.
            if( createProjectionOp == x )
                createProjectionOp = privateCopy( createProjectionOp );
        }

        // When the aggregate already applies the root's offset and limit, the projection carries
        // only the collation and the user's column names, and its offset and fetch are left null.
        if( consumedInAggregate && isPlanRoot(e) ) {
            createProjectionOp.setOutputColumnNames( outputColumnNames, false);
            createProjectionOp.setSortInfo( e.getCollation().getFieldCollations(), null, null, false );
        }
        else {
            // For the last RelNode operation object that we are remapping, the output column
            // names should be set to what was specified in the user query
            if( isPlanRoot(e) ) {
                createProjectionOp.setOutputColumnNames( outputColumnNames, false);
            }

            // In every other case the projection takes the collation together with this sort's
            // offset and fetch.
            createProjectionOp.setSortInfo( e.getCollation().getFieldCollations(), e.offset, e.fetch, false );

            createProjectionOp.setTopValuesIndexAccess( e, rootSchema, false );

            // Record the plan step emitted for this sort.
            equivMap.put(e, createProjectionOp);
        }

        return createProjectionOp;
    }

    /**
     * Creates a copy with a fresh operator id and its own Project_ result table and appends it to
     * relList. Callers then change the copy instead of a step that other nodes may read.
     */
    private CreateProjectionOp privateCopy( CreateProjectionOp x ) {
        CreateProjectionOp cpy = x.copy( getOperatorId() );

        cpy.setOutputTableName( getResultTableId("Project_") );

        relList.add( cpy );

        return( cpy );
    }

    /**
     * Emits a repeat-union step for a recursive view. Input 0, the seed, is converted first, and a
     * result table with is_result_table=true is created. The SQL text of the recursive part comes
     * from the planner context, and a RuntimeException is thrown when it is null or empty.
     */
    public EndpointOperator visit(TalrotixRepeatUnion e) {
        log.trace("visiting Union:" + e.toString());
        EndpointOperator x = visitChild(0, e.getInput(0), e);

        Map<String, String> ct_options = new HashMap<>();
        ct_options.put("is_result_table", "true");
        EndpointOperator resultTableOp = createTable(e.getRowType().getFieldList(), ct_options, null);

        // Recursive SQL object associated with e node
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) (e.getCluster().getPlanner().getContext());
        // The lookup key pairs the transient table's qualified name with its row type, so both
        // must match the registered view.
        String qualifiedQuery = plannerContext.getRecursiveViews().get(new Pair<>(e.getTransientTable().getQualifiedName().toString(), e.getTransientTable().getRowType()));

        if ((qualifiedQuery == null) || (qualifiedQuery.isEmpty()))
            throw new RuntimeException("Internal error while processing recursive view: " + e.getTransientTable().getQualifiedName());

        List<EndpointOperator> inputs = new ArrayList<EndpointOperator>();
        inputs.add(x);
        inputs.add(resultTableOp);

        Map<String, String> options = new HashMap<>();

        // mode=union is set only for UNION without ALL; for UNION ALL the key is left out.
        if (e.all != true) {
            options.put("mode", "union");
        }
        // Strip the brackets from the transient table's qualified name
        options.put("with_result_table_name", e.getTransientTable().getQualifiedName().toString().replaceAll("\\[", "").replaceAll("\\]", ""));

        final List<String> objectNames = new ArrayList<>();

        // This shuttle collects the qualified names of metadata tables scanned by the subtree it
        // visits; other TableScan kinds are delegated to the default shuttle.
        RelShuttle visitor = new RelShuttleImpl() {
            @Override
            public RelNode visit(TableScan relNode) {
                if (relNode instanceof TalrotixTableScan) {
                    List<String> tableNames = relNode.getTable().getQualifiedName();
                    TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
                    if (table != null && table.isMetadataTable()) {
                        objectNames.add(table.getQualifiedTableName());
                    }
                    return relNode;
                } else {
                    return super.visit(relNode);
                }
            }
        };

        // Collect the metadata tables referenced by the recursive part
        visitor.visit(e.getInput(1).getInput(0));

        // use_mv becomes "false" as soon as any metadata table is found, for example one metadata
        // scan in the recursive part, and "true" otherwise.
        if (!objectNames.isEmpty()) {
            options.put("use_mv", "false");
        } else {
            options.put("use_mv", "true");
        }

        options.put("current_schema", this.plannerSettings.getDefaultSchema());
        // A max-recursion setting other than -1 overrides the node's own limit: a setting of 100
        // gives 100, while -1 keeps e.iterationLimit.
        int iterationLimit = 0;
        if (this.plannerSettings.getMaxRecursion() != -1) {
            iterationLimit = this.plannerSettings.getMaxRecursion(); // Overriding 
        } else {
            iterationLimit = e.iterationLimit;
        }
        // The inputs are, in order, the seed step and the result table step, and the result table
        // is also named explicitly.
        EndpointOperator repeatUnionOp = new RepeatUnionOp(getOperatorId(),
                                                           inputs,
                                                           qualifiedQuery,
                                                           resultTableOp.getOutputTableName(),
                                                           iterationLimit,
                                                           options,
                                                           false);
        relList.add(repeatUnionOp);
        return repeatUnionOp;
    }
    
    /**
     * Creates a table with the node's row type, then a load step with no file paths whose options
     * hold the remote query and data source name. The load step is appended and returned as this
     * node's result.
     */
    public EndpointOperator visit( TalrotixRemoteQuerySpool e ) {
        Map<String, String> externalTableOptions = new HashMap<>();
        externalTableOptions.put("remote_query", e.remoteQuery);
        externalTableOptions.put("datasource_name", e.dataSourceName);
        EndpointOperator createTable = createTable(e.getRowType().getFieldList(), new HashMap<>(), null);
        EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
                createTable,
                createTable.getOutputTableName(),
                new ArrayList<>(),
                new HashMap<>(),
                externalTableOptions,
                false,
                false
        );
        relList.add(insertRecordsFromFilesOp);
        return insertRecordsFromFilesOp;
    }

    /**
     * Materializes the input through an identity projection into a fresh Project_ table, with
     * materialization forced.
     */
    public EndpointOperator visit(TalrotixSpool e) {
        log.trace("visiting Spool:" + e.toString());
        EndpointOperator x = visitChild(0, e.getInput(0), e);
        List<RexNode> inputFields = new ArrayList<>();
        RexBuilder rexBuilder = this.relOptCluster.getRexBuilder();
        // One input reference is made per output field, so 3 fields give $0, $1 and $2. Every
        // index must also be valid in the input's row type.
        for (int i = 0; i < e.getRowType().getFieldCount(); i++) {
            RexInputRef inputRef = rexBuilder.makeInputRef(e.getInput(), i);
            inputFields.add(inputRef);
        }
        CreateProjectionOp projectOp = new CreateProjectionOp(getOperatorId(),
                x,
                new ArrayList<>(),
                x.getOutputTableName(),
                getResultTableId("Project_"),
                e.getRowType(),
                inputFields,
                null,
                e.getRowType(),
                null,
                new HashMap<String, String>(),
                this.plannerSettings,
                false,
                this.relOptCluster,
                true,
                // relDistributionContext
                e.relDistCtxt);
		projectOp.setForceMaterialization(true); // Always materialize the spooled result
        relList.add(projectOp);
        return projectOp;
    }

    // Adds a GetRecordsByColumnOp step that fetches the filter's key column and saves it
    // under the filter's tag; the input step is passed through unchanged.
    public EndpointOperator visit(TalrotixRuntimeFilterSource e) {
        log.trace("Visiting RuntimeFilterSource:" + e.toString());
        // The input is converted first; x is returned unchanged on every path.
        EndpointOperator x = visitChild(0, e.getInput(0), e);
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)e.getCluster().getPlanner().getContext();
        RuntimeFilterInjector.RuntimeFilter filter = plannerContext.getRuntimeFilters().get(e.tag);
        // Without a known filter, or when the tag already has its step, this node is transparent.
        if (filter == null || runtimeFilterKeySteps.containsKey(e.tag)) {
            return x;
        }

        // The key column is named as x outputs it, not as the node's field name.
        String keyColumn = outputColumnName(x, e.getInput(0), e.key);
        GetRecordsByColumnOp filterKeysOp = new GetRecordsByColumnOp(
                getOperatorId(),
                x,
                null,
                x.getOutputTableName(),
                ImmutableList.of(keyColumn),
                // Fetch up to maxValues + 1 keys
                Long.toString(filter.maxValues + 1L),
                "0",
                "binary",
                new HashMap<>(),
                false);

        // These options tell the step which tag to save the keys under and the limit on key count.
        // The cast drops any fractional part of the probe NDV.
        Map<String, String> operatorOptions = new HashMap<>();
        operatorOptions.put("save_rf_by_tag", e.tag);
        operatorOptions.put("rf_max_values", Integer.toString(filter.maxValues));
        // When the runtime filter is forced, the probe NDV is reported as 0.
        operatorOptions.put(
                "rf_probe_ndv",
                Long.toString(plannerSettings.isRuntimeFilterForce() ? 0L : (long)filter.probeKeyNdv));
        filterKeysOp.setOperatorOptions(operatorOptions);

        // The key step is appended but x is still returned, so the parent keeps reading the input.
        // Recording the tag causes later sources with the same tag to be skipped.
        relList.add(filterKeysOp);
        runtimeFilterKeySteps.put(e.tag, filterKeysOp);
        return x;
    }

    // Output column name of an input operator at the given index, with any " AS " alias
    // resolved to the alias.
    private static String outputColumnName(EndpointOperator op, RelNode rel, int index) {
        List<String> names = null;
        // The names come from the list each operator type keeps for its output columns; any other
        // type uses the relational row type.
        if (op instanceof CreateProjectionOp) names = ((CreateProjectionOp) op).getOutputColumnNames();
        else if (op instanceof AggregateOp) names = ((AggregateOp) op).getAliasList();
        else if (op instanceof SetOp) names = ((SetOp) op).getOutputColumnNames();
        else if (op instanceof JoinOp) names = ((JoinOp) op).columnNames;

        // The relational field name is used when no list exists or the index is past its end.
        String name = names != null && index < names.size()
                ? names.get(index) : rel.getRowType().getFieldNames().get(index);
        // Upper-casing makes " as " match as well, and lastIndexOf takes the final alias: "SUM(a)
        // AS total" gives "total", skipping the four characters of " AS ".
        int as = name.toUpperCase().lastIndexOf(" AS ");
        return (as >= 0 ? name.substring(as + 4) : name).trim();
    }

    // Reorders the operator list so that each runtime-filter producer comes before the
    // operators that depend on it (via inputs, SSQ inputs or a $RF_n reference in the
    // encoded request). Returns the list unchanged if no order can be found.
    private List<EndpointOperator> orderRuntimeFilterProducers(List<EndpointOperator> operatorList) {
        // Producers are the steps whose options carry save_rf_by_tag, keyed by that tag; when a
        // tag repeats, the later step wins.
        Map<String, EndpointOperator> producers = new HashMap<>();
        for (EndpointOperator op : operatorList) {
            Map<String, String> options = op.getOperatorOptions();
            String tag = options == null ? null : options.get("save_rf_by_tag");
            if (tag != null) producers.put(tag, op);
        }
        // With no producers, the same list object is returned without any work.
        if (producers.isEmpty()) return operatorList;

        // This matches tags such as "$RF_12". Decoding with ISO-8859-1 maps every byte to one
        // character, so ASCII tags are found whatever the other bytes are.
        Pattern tagPattern = Pattern.compile("\\$RF_\\d+");
        Map<EndpointOperator, List<EndpointOperator>> before = new IdentityHashMap<>();
        for (EndpointOperator op : operatorList) {
            List<EndpointOperator> deps = new ArrayList<>();
            if (op.getInputs() != null) deps.addAll(op.getInputs());
            if (op.getSsqInputs() != null) deps.addAll(op.getSsqInputs());
            try {
                Matcher tags = tagPattern.matcher(new String(
                        op.getAvroEncodedRequest(), StandardCharsets.ISO_8859_1));
                while (tags.find()) {
                    EndpointOperator producer = producers.get(tags.group());
                    // An encoded request that mentions its own tag adds no self-dependency.
                    if (producer != null && producer != op) deps.add(producer);
                }
            } catch (Exception ignored) {
                // Inputs and SSQ dependencies still provide a valid (if less precise) order.
            }
            before.put(op, deps);
        }

        // Keep the original order wherever the dependencies permit.
        Set<EndpointOperator> inList = Collections.newSetFromMap(new IdentityHashMap<>());
        inList.addAll(operatorList);
        List<EndpointOperator> ordered = new ArrayList<>(operatorList.size());
        Set<EndpointOperator> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Each pass places the first ready step in original order and then rescans. For example,
        // [A reads $RF_1, B produces $RF_1] gives B on the first pass and A on the second,
        // producing [B, A].
        while (ordered.size() < operatorList.size()) {
            boolean progress = false;
            for (EndpointOperator op : operatorList) {
                if (placed.contains(op)) continue;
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
            // If a pass places nothing, which happens with a dependency cycle, the original list
            // is returned.
            if (!progress) return operatorList;
        }
        return ordered;
    }

    /**
     * A table spool adds no step; the parent consumes the input's step directly.
     */
    public EndpointOperator visit(TalrotixTableSpool e) {
        log.trace("Visiting TableSpool:" + e.toString());
        EndpointOperator x = visitChild(0, e.getInput(0), e);
        return x;
    }
}
