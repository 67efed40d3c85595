/*
 * Turns a Calcite relational plan into an ordered list of endpoint operators. Each RelNode is
 * handed to a reflective dispatcher, and the operators it produces build up in relList. getPlan
 * visits the root and then, depending on the statement kind and the planner settings, appends or
 * swaps in a final operator. For CTAS that is a materialized projection; for queries it is a
 * get-records operator, possibly with query-cache view options or a paging split. While visitChild
 * runs, a stack of frames records the node being visited and its parent, so helpers can ask for
 * the current depth and parent. Other helpers build graph-input strings and output table names for
 * table functions, and pick a default shard key column.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ReflectiveVisitor so the dispatcher can find visit overloads on this class by the
 * RelNode's runtime class; visit(RelNode) is the catch-all.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Calls the visit method that best matches the runtime class of the node passed to dispatch,
     * and returns the EndpointOperator that method produces.
     */
    private final ReflectUtil.MethodDispatcher<EndpointOperator> dispatcher;
    /**
     * Holds one Frame per nested visitChild call: the top is the node being visited now, the last
     * element is the outermost node, and the size is the visit depth.
     */
    private final Deque<Frame> stack = new ArrayDeque<>();
    /**
     * The ordered operator list that getPlan returns; operators are appended as they are produced,
     * and removeLastRel takes final operators back off when they are replaced.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by identity, so two RelNodes that are equal but distinct objects get separate cached
     * operators; reuseCached reads it.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final RexToStringConverter rexToStringConverter;
    private final RelOptCluster relOptCluster;
    /**
     * Column names requested for the final result; getPlan compares them with the final operator's
     * names and renames that operator when they differ.
     */
    private List<String> outputColumnNames = new ArrayList<>();
    /**
     * Set by getPlan: the TableModify operation with quotes removed, or "SELECT" for every other
     * root.
     */
    private String statementKind = "";
    private RelNode rootNode;
    /**
     * When true, getPlan skips CTAS renaming and query caching, and takes column names from the
     * root row type unchanged.
     */
    private boolean processingSSQ;
    /**
     * Used as the output row type of CTAS wrapper projections, and also as their input row type
     * when the final operator is a SetOp.
     */
    private RelDataType outputRowType;

    /**
     * Pairs a visited node with the parent it was reached from; the parent is null for the root
     * visit.
     */
    private static class Frame {
        private final RelNode r;
        private final RelNode parent;

        Frame(RelNode r, RelNode parent) {
            this.r = r;
            this.parent = parent;
        }
    }

    private List<EndpointOperator> getPlan(final RelNode e) {
        log.debug("getPlan called on: " + e.toString());
        // The root is visited with a null parent, so parentOfCurrent returns null while the
        // top-level node is being converted.
        EndpointOperator x = visitChild(0, e, null);
        x = nameFinalMaterializedViewJoin(e, x);
        // A final join that already selected its columns counts as named, and is then not wrapped
        // in a CTAS projection below.
        boolean namedFinalJoin = (x instanceof JoinOp) && ((JoinOp) x).isColumnsSelected();
        if (e instanceof TableModify) {
          // For example, an INSERT operation gives "INSERT"; for modify statements no final
          // projection or get-records operator is appended.
          statementKind = ((TableModify) e).getOperation().toString().replaceAll("'", "");
        } else {
          statementKind = "SELECT";
          // Matches any character other than ASCII letters, digits and underscore, so names such
          // as "total price" or "a-b" count as special and are later double-quoted in aliases.
          Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
          // A null outputColumnNames list counts as having no special names.
          boolean hasSplNames = (outputColumnNames!=null?outputColumnNames.stream().anyMatch(colName -> pattern.matcher(colName).find()):false);
          // For CTAS outside SSQ processing, the requested names are pushed onto a final
          // projection, aggregate or set operator when its names differ; other final operator
          // kinds keep their own names.
          if (!processingSSQ && plannerSettings.isCTAS() && outputColumnNames != null && outputColumnNames.size() > 0) {
            if (x instanceof CreateProjectionOp) {
              CreateProjectionOp projectionOp = (CreateProjectionOp)x;
              List<String> operatorColumnNames = projectionOp.getOutputColumnNames();
              if (operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames)) {
                projectionOp.setOutputColumnNames(outputColumnNames, false);
              }
            } else if (x instanceof AggregateOp) {
              AggregateOp aggregateOp = (AggregateOp)x;
              List<String> operatorColumnNames = aggregateOp.getAliasList();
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
          // For CTAS/CMAS, force a materialized projection of the result, except when the final join
          // has already projected the specific columns requested.
          if (getPlannerSettings().isCTAS() && ((!getPlannerSettings().isCMAS()) || (getPlannerSettings().isCMAS() && getPlannerSettings().isProjectMaterializedView())) && (x instanceof CreateProjectionOp)) {
            CreateProjectionOp projectionOp = (CreateProjectionOp)x;
            projectionOp.setForceMaterialization(true);
          } else if (getPlannerSettings().isCTAS() && (!namedFinalJoin) && ((x instanceof JoinOp) || (x instanceof ScanOp) || (e instanceof TableFunctionScan) || (x instanceof FilterOp) || (x instanceof PopulateMDTablesOp) || ((x instanceof SetOp) && plannerSettings.isCTASReplicated()))) {
            Map<String, String> options = new HashMap<>();
            CreateProjectionOp createProjectionOp = new CreateProjectionOp(getOperatorId(),
                                                      x,
                                                      null,
                                                      x.getOutputTableName(),
                                                      getResultTableId("Projection_"),
                                                      (x instanceof SetOp)?outputRowType:e.getRowType(),
                                                      null,
                                                      null,
                                                      outputRowType,
                                                      null,
                                                      options,
                                                      plannerSettings,
                                                      false,
                                                      relOptCluster,
                                                      true,
                                                      null);
             // Forced materialization always applies to plain CTAS; under CMAS it applies only
             // when project-materialized-view is set and the wrapped operator is a join.
             if ( (!plannerSettings.isCMAS()) || (plannerSettings.isProjectMaterializedView() && plannerSettings.isCMAS() && (x instanceof JoinOp))) {
               createProjectionOp.setForceMaterialization(true);
             }
             relList.add(createProjectionOp);
          } else if (!getPlannerSettings().isCTAS()) {
              // Paging materialization is switched off whenever query results are cacheable, so
              // the cache branch and the paging split below never both run.
              boolean materialize_paging = (!getPlannerSettings().isQueryResultCachable())?this.plannerSettings.isMaterializedPaging():false;
              Map<String, String> options = new HashMap<>();
              CreateViewOp createViewOp = null;
              // The cache path needs a non-empty relList, because it reads the last operator, and
              // is skipped while processing SSQ.
              if (getPlannerSettings().isQueryResultCachable() && !relList.isEmpty() && !processingSSQ) {
                log.debug("Query results are cacheable ");
                Map<String, String> qc_options = new HashMap<>();
                // The cache view is refreshed manually and expires after the configured TTL; for
                // example, a TTL setting of 60 becomes the option string "60".
                qc_options.put("refresh_method", "manual");
                qc_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
                final String finalViewName = getResultTableId("QueryCache_");
                createViewOp = new CreateViewOp(0,
                                                    null,
                                                    finalViewName,
                                                    true,
                                                    qc_options,
                                                    false);
                // Picks the operator that gets the cache view name: the last one in relList, or
                // its input when x is an upgradeable projection that is about to be replaced by
                // get-records.
                EndpointOperator lastEndpointOp = relList.get(relList.size() - 1);
                if ((x instanceof CreateProjectionOp) && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                  lastEndpointOp = lastEndpointOp.getInput();
                }
                if ((lastEndpointOp instanceof CreateProjectionOp) ||
                    (lastEndpointOp instanceof SetOp) ||
                    (lastEndpointOp instanceof AggregateOp) || 
                    (lastEndpointOp instanceof JoinOp)) {
                  // Only a projection, set, aggregate or join can become the cache view; after
                  // that, every operator except inserts and get-records receives the TTL option.
                  EndpointOpUtil.updateViewProperties(lastEndpointOp, finalViewName, "", true, false, false, plannerSettings, new HashMap<>(), true, true);
                  for (EndpointOperator operator : relList) {
                    if (!(operator instanceof InsertRecordsOp) && !(operator instanceof GetRecordsByColumnOp)) {
                      Map<String, String> query_cache_options = new HashMap<>();
                      query_cache_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
                      operator.addOptions(query_cache_options);
                    }
                  }
                }
                // A projection that cannot become get-records but has a sort, offset or limit is
                // split, and an outer projection over it carries the ordering.
                if ((x instanceof CreateProjectionOp) && !((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                  CreateProjectionOp projectionOp = (CreateProjectionOp)x;
                  if (((projectionOp.getOffset() != null) && !projectionOp.getOffset().isEmpty()) || 
                      ((projectionOp.getLimit() != null) && !projectionOp.getLimit().isEmpty()) || 
                      (!projectionOp.getSortKey().isEmpty())) {
                    Map<String, String> outer_project_options = new HashMap<>();
                    String sortKey = projectionOp.getSortKey();
                    String offsetStr = projectionOp.getOffset(); 
                    String limitStr = projectionOp.getLimit(); 
                    // Sort only: the inner projection drops its ordering and the outer one sorts.
                    // Sort with a limit and no offset: the inner keeps its sort and limit, and the
                    // outer sorts again.
                    if (sortKey.length() > 0) {
                      outer_project_options.put("order_by", projectionOp.getSortKey());
                      if ( ((limitStr == null) || limitStr.isEmpty()) && ((offsetStr == null) || offsetStr.isEmpty()))  {
                        projectionOp.options.remove("order_by"); 
                        projectionOp.setSortKey(""); 
                        projectionOp.setSortProjection(false);
                      }
                    }
                    CreateProjectionOp outerProjectOp = new CreateProjectionOp(
                                                            getOperatorId(),
                                                            x,
                                                            null,
                                                            x.getOutputTableName(),
                                                            getResultTableId("Projection_"),
                                                            e.getRowType(),
                                                            null,
                                                            null,
                                                            e.getRowType(),
                                                            null,
                                                            outer_project_options,
                                                            plannerSettings,
                                                            false,
                                                            relOptCluster,
                                                            true,
                                                            projectionOp.getOutputRelDistributionContext());
                    if (sortKey.length() > 0) {
                      outerProjectOp.setSortKey(sortKey);
                    }
                    // Offset and limit move to the outer projection only when an offset is set.
                    // For example, offset 10 with limit 5 both move and the inner loses its sort
                    // key, while a limit alone stays on the inner projection.
                    if ((offsetStr != null) && !offsetStr.isEmpty()) {
                      outerProjectOp.setOffset(offsetStr);
                      projectionOp.setOffset(""); 
                      if ((limitStr != null) && !limitStr.isEmpty()) {
                        outerProjectOp.setLimit(limitStr);
                        projectionOp.setLimit("");
                      }
                      projectionOp.setSortKey("");
                    }
                    relList.add(outerProjectOp);
                    // From here on the outer projection is the final operator, so the get-records
                    // decision below tests it rather than the inner one.
                    x = outerProjectOp;
                  }
                }
                                              
              } else if (materialize_paging && (x instanceof CreateProjectionOp)
                       && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true) && (!e.getInputs().isEmpty())
                       && !getPlannerSettings().isCMAS()) {
                CreateProjectionOp finalOp = (CreateProjectionOp)x;
                removeLastRel(finalOp);
                // Split the final projection into a materialized filter projection and an outer
                // projection over it, and replace the original with this pair.
                CreateProjectionOp materializedProjectionOp = finalOp.filterOnly(getOperatorId(), getResultTableId("Projection_"));
                materializedProjectionOp.setForceMaterialization(true);
                relList.add(materializedProjectionOp);
                CreateProjectionOp outerProjectOp = finalOp.projectOnly(getOperatorId(), materializedProjectionOp, getResultTableId("Projection_"));
                x = outerProjectOp;
                relList.add(x); 
              }
              // An upgradeable final projection is replaced by one get-records operator, which
              // reuses its operator id and carries its filter, sort, limit, offset and projection
              // list as options.
              if ((x instanceof CreateProjectionOp) && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true)) {
                CreateProjectionOp projectionOp = (CreateProjectionOp)x;
                List<EndpointOperator> inputOperatorList = projectionOp.getSsqInputs();
                // Renaming happens only when the name counts match and the names differ or contain
                // special characters; when the counts differ, the projection keeps its own names.
                if ( (!processingSSQ) && (outputColumnNames.size() ==  projectionOp.getOutputColumnNames().size()) && 
                     (!outputColumnNames.equals(projectionOp.getOutputColumnNames()) ||
                      hasSplNames) ) {
                  projectionOp.setOutputColumnNames(outputColumnNames, hasSplNames);
                }
                if (!projectionOp.getSortKey().isEmpty()) {
                  options.put("sort_by", projectionOp.getSortKey());
                }
                if ((projectionOp.getFilterStr() != null) && !projectionOp.getFilterStr().isEmpty()) {
                  // Index filters from the scans may have been pushed down into residual or having filters.
                  if ((projectionOp.getIndexResidualFilter() != null) || (projectionOp.getIndexHavingExpr() != null)) {
                    Map<Integer, String> filedMap = projectionOp.getFieldMap("");
                    RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster); 
                    if (projectionOp.getIndexResidualFilter() != null) {
                      // apply the residual filter of the indexed scan as the expression
                      options.put("expression", rexToStringConverter.convertExprToStr(projectionOp.getProgram(), projectionOp.getIndexResidualFilter(), filedMap));
                    }
                    if (projectionOp.getIndexHavingExpr() != null) {
                      // apply the having filter of the top-values indexed scan as the top_values filter
                      options.put("top_values_index_filter", rexToStringConverter.convertExprToStr(projectionOp.getProgram(), projectionOp.getIndexHavingExpr(), filedMap));
                    }
                  } else {
                    options.put("expression", projectionOp.getFilterStr());
                  }
                }
                // Top-values index access is flagged, and a vector search algorithm is passed on
                // only when the settings name a non-empty one.
                if (projectionOp.isTopValuesIndexAccess()) {
                  options.put("top_values_search_by_index", "true");
                  if (!plannerSettings.getVectorSearchAlgorithm().isEmpty()) {
                    options.put("top_values_sort_algorithm", plannerSettings.getVectorSearchAlgorithm()); // apply a non-default vector search algorithm
                  }
                }
                List<String> projections = projectionOp.getProjectionList();
                // With no input, the read falls back to SYSTEM.ITER; an unset limit becomes -9999
                // and an unset offset becomes 0.
                final GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(
                    x.getEndpointOperatorId(),
                    projectionOp.getInput(),
                    inputOperatorList,
                    ((projectionOp.getInput() != null)?projectionOp.getInput().getOutputTableName():"SYSTEM.ITER"), 
                    projections, 
                    ((projectionOp.getLimit()!=null)?projectionOp.getLimit():"-9999"),
                    ((projectionOp.getOffset()!=null)?projectionOp.getOffset():"0"),
                    plannerSettings.getEncoding(),
                    options,
                    projectionOp.isParametrized()
                    );
                // Remove the activity performed by the endpoint operator and just replace with get-records
                removeLastRel(projectionOp);
                // This extra removal is made only when a cache view operator was built and relList
                // now holds exactly one operator.
                if (createViewOp != null) {
                  if (relList.size() == 1)
                    removeLastRel(createViewOp);
                }
                relList.add(getRecordsByColumnOp);
              } else {
                // Every other final operator gets a get-records reader over its output table, with
                // default limit -9999 and offset 0 and no options.
                List<String> finalColumnNames = null;
                if (processingSSQ) {
                  // SSQ processing reads the root's field names as they are, with no aliasing.
                  finalColumnNames = getColumnNames(e.getRowType().getFieldList());
                } else {
                  List<String> scanColumnNames = getColumnNames(e.getRowType().getFieldList());
                  // Names are paired by position. For example, scan names [a, b] with output names
                  // [x, total price] give ["a AS x", "b AS \"total price\""]. The output list must
                  // not be longer than the scan's field list.
                  if (scanColumnNames.equals(outputColumnNames) && !hasSplNames) {
                    finalColumnNames = outputColumnNames;
                  } else {
                    finalColumnNames = new ArrayList<>();
                    int i = 0;
                    for (String columnName : outputColumnNames) {
                      Matcher matcher = pattern.matcher(columnName);
                      if (matcher.find()) {
                        finalColumnNames.add(scanColumnNames.get(i)+" AS \""+columnName+"\"");
                      } else {
                        finalColumnNames.add(scanColumnNames.get(i)+" AS "+columnName);
                      }
                      i++;
                    }
                  }
                }
                final GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(
                    getOperatorId(),
                    x,
                    null,
                    x.getOutputTableName(),
                    finalColumnNames, 
                    "-9999",
                    "0",
                    plannerSettings.getEncoding(),
                    null,
                    false
                    );
                relList.add(getRecordsByColumnOp);
              }
          }
        }
        // Returns the relList field itself, so the caller gets the same list this converter built
        // and changed.
        return relList;
    }

    private PlannerSettings getPlannerSettings() {
        return plannerSettings;
    }

    /**
     * Which visit method runs depends on the runtime class of e; with no more specific match,
     * visit(RelNode) runs and throws.
     */
    private EndpointOperator dispatch(final RelNode e) {
        return dispatcher.invoke(e);
    }

    /**
     * Returns the operator already built for this exact node object, appending it to relList at
     * most once; when nothing is cached it returns null and relList stays unchanged.
     */
    private EndpointOperator reuseCached(final RelNode rel) {
        final EndpointOperator cachedOp = equivMap.get(rel);
        if (cachedOp != null && !relList.contains(cachedOp)) {
            relList.add(cachedOp);
        }
        return cachedOp;
    }

    /**
     * Visits a particular child of a parent.
     */
    private EndpointOperator visitChild(
        int i,
        RelNode e,
        RelNode parent) {
        // The push and pop sit in try/finally so the stack stays balanced even when a visit
        // throws, keeping depth and parent correct for the caller.
        try {
            stack.push(new Frame(e, parent));
            EndpointOperator x = dispatch(e);
            return x;
        } finally {
            stack.pop();
        }
    }

    /**
   	 * Returns whether the relational expression is the current query root.
   	 */
   	private boolean isPlanRoot(RelNode rel) {
   		// Compares with equals rather than identity; null is never the root.
   		return (rel != null) && rel.equals(rootNode);
   	}

    /**
    * Returns the parent of the current relational expression.
    */
    private RelNode parentOfCurrent() {
        // Meant for use during a visit only: with an empty stack, peek returns null.
        return stack.peek().parent;
    }

    /**
    * Returns whether the relational expression is the outermost one being visited.
    */
    private boolean isOutermostRel(RelNode rel) {
        // getLast is the first frame pushed, which is the node that started the current traversal;
        // it throws when the stack is empty.
        return stack.getLast().r.equals(rel);
    }

    /**
    * Returns the depth of the current relational expression.
    */
    private int visitDepth() {
        // The depth is 1 while the root is visited, 2 for its child, and so on;
        // getOutputTableFromStringLiteral treats depths above 2 as nested.
        return stack.size();
    }

    public EndpointOperator visit(RelNode e) {
        throw new AssertionError("Need to implement " + e.getClass().getName());
    }

    /**
     * Builds graph-input strings for one cursor operand. The operand's input index picks matching
     * entries in the parallel lists tableNames, relNodes and inputOperatorList.
     */
    private List<String> convertCursorOperandToGraphInput(List<EndpointOperator> inputOperatorList, List<String> tableNames, List<RelNode> relNodes, RexNode cursorOperand, List<List<String>> projectionsList) {
        List<String> graphInputs = new ArrayList<>();
        // A DEFAULT operand marks an empty INPUT_TABLE and yields no entries.
        if (((RexCall) cursorOperand).getOperator().getKind() == SqlKind.DEFAULT) { // empty INPUT_TABLE operand
            return graphInputs;
        }

        // Nested INPUT_TABLES operands may have been flattened, simply recurse to handle such a case
        if (((RexCall) cursorOperand).getOperator().getName().equalsIgnoreCase("INPUT_TABLES")) {
           // The groups of nested operands are joined with an empty-string separator, added only
           // once something is already collected; for example, tables t1(a) and t2(b) give ["t1.a
           // AS a", "", "t2.b AS b"].
           for (RexNode inputTablesOperand : ((RexCall) cursorOperand).getOperands()) {
              List<String> input = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relNodes, inputTablesOperand, projectionsList);
              if (!graphInputs.isEmpty()) {
                 graphInputs.add("");
              }
              graphInputs.addAll(input);
           }
        } else {
           // Lookahead to handle possible cast; cursorOperand should be RexInputRef in either case 
           if (cursorOperand.getKind() == SqlKind.CAST) {
              cursorOperand =  ((RexCall) cursorOperand).getOperands().get(0);
           }
           // This index selects the table name, the RelNode and, when one is present, the operator
           // at the same position.
           Integer index = ((RexInputRef) cursorOperand).getIndex();
           if (cursorOperand instanceof RexInputRef) {
              String outputTableName = tableNames.get(index);
              int emptyIndex = -1;
              List<String> outputFieldNames = getColumnNames(relNodes.get(index).getRowType().getFieldList());
              boolean isFolded = false;
              // An input with an empty table name contributes no entries.
              if (!outputTableName.isEmpty()) {
                 List<String> exprlist = null;
                 CreateProjectionOp projectionOp = null;
                 RelNode currentRel = relNodes.get(index);
                 boolean isTableLessInput = false;
                 if (inputOperatorList.size() > 0) {
                     EndpointOperator operator = inputOperatorList.get(index);
                     removeVirtualUnion(operator); // remove a virtual union inserted above the input
                     if (operator instanceof CreateProjectionOp) {
                        projectionOp = (CreateProjectionOp) operator;
                        boolean isTableScan = false;
                        boolean isExternalTableScan = false;
                        // Only a Calc directly over a TableScan counts as a table scan, and a scan
                        // whose table reports isExternalTable is excluded from folding.
                        if (currentRel instanceof Calc) {
                            isTableScan = (((Calc)currentRel).getInput() instanceof TableScan);
                        }
                        if (isTableScan) {
                            isExternalTableScan = ((Calc)currentRel).getInput().getTable().unwrap(TalrotixTable.class).isExternalTable();
                        }
                        // Folding needs the merge-graph-inputs setting plus one of three shapes: a
                        // simple calc over a non-external scan, a table-less constants query, or a
                        // Calc with KI_DUMMY constants over a non-external scan.
                        if (plannerSettings.isMergeGraphInputs() && 
                                 (( EndpointOpUtil.isSimpleCalc(currentRel) && isTableScan && !isExternalTableScan) ||
                                  projectionOp.isTableLessConstantsQuery() ||
                                  ((currentRel instanceof Calc) && projectionOp.isSimpleProjectWithKiDummyConstants() && isTableScan && !isExternalTableScan)
                                 ) ) {
                                 isFolded = true;
                                 if (projectionOp.isTableLessConstantsQuery()) {
                                    isTableLessInput = true;
                                    projectionOp.setCastLiteralToExactType(false); // disable this since we will get the constants directly to merge
                                 }
                                 // Writes into the caller's inputOperatorList, so later users of
                                 // that list see the projection's input rather than the projection
                                 // itself.
                                 outputTableName = ((CreateProjectionOp)inputOperatorList.get(index)).getInputTableName(); // switch referenced table to input of projection
                                 inputOperatorList.set(index, projectionOp.getInput()); // this will be used to resolve the ordinal info to the underlying table name
                        }
                        // The position of the first expression that is exactly '' is remembered so
                        // that column gets an empty slot; this happens whether or not the input
                        // was folded.
                        exprlist = projectionOp.getExprList();
                           for (int  i = 0; i < exprlist.size(); i++) {
                              if (exprlist.get(i).equalsIgnoreCase("''")) {
                                 emptyIndex = i;
                                 break;
                              }
                           }
                     }
                 }
                 // KI_DUMMY columns add nothing. Folded inputs give e.g. "t.x+1 AS c", table-less
                 // ones e.g. "{'it's'} AS c" from 'it''s', and others give "t.c AS c".
                 for (int i  = 0; i < outputFieldNames.size(); i++) {
                    if (i != emptyIndex) {
                       if (outputFieldNames.get(i).equalsIgnoreCase("KI_DUMMY")) { // don't add KI_DUMMY as a graph input
                          continue;
                       }
                       // for simple and table-less projections, simply create inlined graph input definitions corresponding to the expressions in the input projection
                       if (isFolded) { 
                          if (!isTableLessInput) { 
                               graphInputs.add(outputTableName+"."+projectionOp.getExprList().get(i)+" AS "+outputFieldNames.get(i));
                          } else {
                               graphInputs.add("{"+projectionOp.getExprList().get(i).replaceAll("''","'")+"} AS "+outputFieldNames.get(i));
                          }
                       } else {
                          graphInputs.add(outputTableName+"."+outputFieldNames.get(i)+" AS "+outputFieldNames.get(i));
                       }
                    } else { // keep an empty slot at the position of the empty-string expression
                      graphInputs.add("");
                    }
                 }
              }
           }
        }
        return graphInputs;
    }

    /**
     * A string literal gives the table name with quotes removed, DEFAULT gives an empty name, and
     * any other operand throws.
     */
    private String getOutputTableFromStringLiteral(String functionName, String parameterName, String prefixStr, RexNode operand) {
        String outputTable = "";
        if ((operand instanceof RexLiteral) && SqlTypeFamily.STRING.contains(operand.getType())) {
          outputTable = rexToStringConverter.convertExprToStr(null, operand, null).replaceAll("'", "");
        } else if (operand.getKind() != SqlKind.DEFAULT){
            throw new RuntimeException("Invalid operand specified for " + parameterName + " parameter of " + functionName + " function ");
        }

        // The call counts as a table function when functions are not being executed or when it is
        // nested deeper than the root and its child.
        boolean isTableFunction = (!plannerSettings.isExecuteFunction() || (visitDepth() > 2));
        if (!outputTable.isEmpty()) {
            if (isTableFunction) {
                throw new RuntimeException(parameterName + " cannot be passed as a parameter to "+functionName +" table function");
            }
            String[] names = StringUtils.split(outputTable, ".");
            // For executed functions, a one-part name gets the default schema; for example, "out"
            // with schema "s" becomes "s.out", while "a.b" is kept as given.
            if ((names.length == 1) && !plannerSettings.getDefaultSchema().isEmpty()) {
                outputTable = plannerSettings.getDefaultSchema()+"."+outputTable;
            }
        } else if (isTableFunction) { // auto-generate a result table name if not specified
            // A table function with no name gets a generated result table id with the given
            // prefix; an executed function with no name returns the empty string.
            outputTable = getResultTableId(prefixStr);
        }
        return outputTable;
    }

	/**
	 * Picks a default shard key column. Skips the KI_DUMMY column as well as geometry, varchar(2000) and
	 * variant columns. Returns null if no eligible column exists.
	 */
	private static String pickShardKeyColumn(RelDataType rowType) {
		// Returns the first eligible field in row order. For example, [KI_DUMMY, g GEOMETRY, n
		// VARCHAR(2000), id INTEGER] gives "id", and a row with no fields gives null.
		for (RelDataTypeField field : rowType.getFieldList()) {
			if (field.getName().equalsIgnoreCase("KI_DUMMY")) {
				continue;
			}
			SqlTypeName tn = field.getType().getSqlTypeName();
			if (tn == SqlTypeName.GEOMETRY ||
			    (tn == SqlTypeName.VARCHAR && field.getType().getPrecision() == 2000) ||
			    tn == SqlTypeName.VARIANT) {
				continue;
			}
			return field.getName();
		}
		return null;
	}

}
