/*
 * Turns a tree of relational plan nodes into a flat, ordered list of endpoint operator steps, with
 * one visit overload per kind of node. Each visit first converts its input through visitChild,
 * then appends the steps it creates to relList, so a step's inputs come before it in the list.
 * equivMap remembers the step made for a node, and the stack of frames tells a sort whether it is
 * the outermost node or sits directly under the root Calc. Sorts and limits are pushed into an
 * external load, a metadata step, an aggregate or a projection wherever possible, rather than
 * always adding a step. Runtime filter sources add one key-collecting step per tag, and
 * orderRuntimeFilterProducers can reorder a step list so that each producer runs before the steps
 * that reference its tag.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.RuntimeFilterInjector;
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

/**
 * Converts Calcite relational nodes into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

        private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
        /**
         * Frames of the nodes being visited; the sort visit reads the node of the last frame and
         * the parent of the first frame to tell where in the plan it sits.
         */
        private final Deque<Frame> stack = new ArrayDeque<>();
        /**
         * Renders the fetch and offset expressions of a sort as strings when they are pushed into
         * an aggregate.
         */
        private final RexToStringConverter rexToStringConverter;
	private final PlannerSettings plannerSettings;
        /**
         * Keyed by identity, so two plan nodes that are equal but distinct objects get separate
         * entries; a sort stores its final step here, and a repeat visit returns that cached step.
         */
        private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
        /**
         * Steps in execution order; each visit appends its own steps after those of its input.
         */
        private final List<EndpointOperator> relList;

        /**
         * Used to resolve scanned table names to tables in the recursive-view check, and to decide
         * top-values index access for a sort.
         */
        private final TalrotixSchema rootSchema;
        private final RelOptCluster relOptCluster;
        /**
         * Applied as the output column names of the projection that carries the root sort.
         */
        private List<String> outputColumnNames = new ArrayList<>();
        /**
         * Compared against the sort node and its parent Calc to detect a root-level sort.
         */
        private RelNode rootNode; 
        // The GetRecordsByColumnOp producer registered per runtime filter tag, so each
        // tag gets a single key step.
        private final Map<String, EndpointOperator> runtimeFilterKeySteps = new HashMap<>();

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
                metadataOp.setSortInfo(relFieldCollations, expressions, offset, limit);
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
                boolean canPushDownLimit = true;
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
            String qualifiedQuery = (String) plannerContext.getRecursiveViews().get(new Pair<>( e.getTransientTable().getQualifiedName().toString(),e.getTransientTable().getRowType()));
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
               throw new RuntimeException("Internal error while processing recursive view: "+ e.getTable().getQualifiedName());

            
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
		RuntimeFilterInjector.RuntimeFilter filter = (RuntimeFilterInjector.RuntimeFilter) plannerContext.getRuntimeFilters().get(e.tag);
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
				Matcher tags = tagPattern.matcher(new String(op.getAvroEncodedResponse(), StandardCharsets.ISO_8859_1));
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

}
