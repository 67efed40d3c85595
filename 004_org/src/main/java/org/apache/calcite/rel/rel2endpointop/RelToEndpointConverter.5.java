/*
 * Turns a Calcite plan into an ordered list of endpoint operators. visit(Calc) first converts the
 * child node. It then either passes the child through, pushes a filter over window outputs into an
 * inner projection, folds the projection into an aggregate, or builds a new projection operator.
 * getLogicalExternalTableOperators builds the load operator for an external table, narrowing it by
 * the columns and filter of its parent node. Converted nodes are cached by identity in equivMap
 * and each new operator is appended to relList. rootNode, multiTableOpCounter and
 * processingTblFuncScanInputs steer these choices.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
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
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexToIcebergFilter;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ReflectiveVisitor, so the visit method used is chosen by the runtime type of the
 * node; each visit returns the operator whose output table the parent reads.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
  private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

  /**
   * Operators emitted so far, in order; visit(Calc) converts the child before appending its own
   * operator, so children come before parents.
   */
  private final List<EndpointOperator> relList;
  /**
   * Maps each converted plan node, compared by identity rather than equals, to its operator, so a
   * node reached from several parents is converted once.
   */
  private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
  private final PlannerSettings plannerSettings;
  private final RexToStringConverter rexToStringConverter;
  private final TalrotixSchema rootSchema;
  private final RelOptCluster relOptCluster;

  /**
   * Top node of the plan; visit(Calc) compares against it to decide whether a Sort directly under
   * the root projection is applied by that projection.
   */
  private RelNode rootNode;

  /**
   * Read by visit(Calc): while it is zero, a projection may be merged into an aggregate child even
   * with distributed operators on.
   */
  private int multiTableOpCounter = 0;
  /**
   * Set while inputs of a table function scan are converted; projections created then may be given
   * a shard key column.
   */
  private boolean processingTblFuncScanInputs = false;

  // Helper method to convert Talrotix table to external table operator
  private EndpointOperator getLogicalExternalTableOperators(String tableName,
      TalrotixTable table, RelNode parentRel) {
    // Builds the load operator for an external table, narrowed by what the parent needs. A parent
    // Calc supplies the columns to load and a filter, and a parent count(*) with no groups needs
    // no real columns. These lists and maps are filled in place by
    // table.getExternalTableParameters below.
    List<String> externalFilePaths = new ArrayList<>();
    Map<String, String> createTableOptions = new HashMap<>();
    Map<String, String> externalTableOptions = new HashMap<>();

    // detect presence of parent ProjectionPrune/CountStar and get column list
    boolean columnsPruned = false;
    List<String> columnsLoadList = new ArrayList<>();
    // Both filters stay empty unless a parent Calc has a condition; an empty expression means no
    // filter options are set later.
    String expression = "";
    String datalake_expression = "";

    // Pruning happens only for a Calc with a non-empty project list; any other parent loads every
    // column.
    if (parentRel != null && parentRel instanceof Calc) {
      if (!((Calc) parentRel).getProgram().getProjectList().isEmpty()) {
        columnsPruned = true;
        // get unique projected input ref column indices
        RexProgram program = ((Calc) parentRel).getProgram();
        List<String> fieldNames = parentRel.getInput(0).getRowType().getFieldNames();
        // Reference counts are indexed like the program's expression list, so counter i in the
        // loop below lines up with each expression. An input ref counted zero is used by no
        // project or condition and is not loaded.
        int[] ref_cntr = program.getReferenceCounts();

        // get a list of columns to be loaded from external file
        int i = 0;
        // A set drops duplicates, so a column referenced twice, e.g. $2 in two projects, is loaded
        // once; the set's iteration order decides the load order.
        Set<Integer> indices = new HashSet<>();
        for (RexNode expr : program.getExprList()) {
          if ((expr instanceof RexInputRef) && ref_cntr[i] > 0) {
            indices.add(((RexInputRef) expr).getIndex());
          }
          i++;
        }
        for (Integer index : indices) {
          columnsLoadList.add(fieldNames.get(index));
        }

        // get filter expression
        if (program.getCondition() != null) {
          // The condition is rendered against the input row's field names, so the string names
          // table columns directly.
          expression = rexToStringConverter.convertExprToStr(program, program.getCondition(),
              getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
          // filter expression for datalake metadata query
          RexNode expr = program.getCondition();
          datalake_expression = "";
          // If translation throws, datalake_expression stays empty while expression still holds
          // the filter string.
          try {
            datalake_expression = new RexToIcebergFilter(parentRel.getCluster(), program,
                 getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null)).toJson(expr);
          } catch (Exception ex) {
            // datalake filter is optional; keep the empty expression
          }
        }
      }
    }
    else if (parentRel != null && parentRel instanceof TalrotixAggregate) {
      // metadata only count(*)
      TalrotixAggregate aggregate = (TalrotixAggregate)parentRel;
      // Matches only one grouping set with no group keys and a single COUNT call without
      // arguments, as in SELECT COUNT(*); COUNT(col) has one argument and does not match.
      if (aggregate.getGroupSets().size() == 1 && aggregate.getGroupSet().isEmpty() &&
          aggregate.getAggCallList().size() == 1  &&
          aggregate.getAggCallList().get(0).getAggregation().kind == SqlKind.COUNT &&
          aggregate.getAggCallList().get(0).getArgList().size() == 0 ) {
        columnsPruned = true;
      }
    }

    // Any failure below, including from the table's parameter lookup, is rethrown unchecked.
    try {
      List<RelDataTypeField> fieldTypes = table.getRowType(relOptCluster.getTypeFactory()).getFieldList();
      List<String> fieldNames = table.getRowType(relOptCluster.getTypeFactory()).getFieldNames();
      List<RelDataTypeField> fieldList = new ArrayList<>();

      table.getExternalTableParameters(externalFilePaths,
          createTableOptions,
          externalTableOptions);

      // With no file paths the data comes from a remote query. If its generated SQL has a WHERE,
      // the text from WHERE on replaces the filter; for "SELECT a FROM t WHERE a > 1" the
      // expression becomes "WHERE a > 1".
      if (externalFilePaths == null || externalFilePaths.isEmpty()) {
        String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, parentRel, rootSchema, false);
        if (!sqlStr.isEmpty() && sqlStr.indexOf("WHERE") >=0) {
          expression = sqlStr.substring(sqlStr.indexOf("WHERE"));
        }
      }

      if (columnsPruned) {
        if (columnsLoadList.isEmpty()) {
          // Covers the count(*) case and a Calc that referenced no input column: the first field
          // of the parent's input is still loaded, so rows are produced.
          fieldList.add(parentRel.getInput(0).getRowType().getFieldList().get(0));
        } else {
          for (String name : columnsLoadList) {
            // Each pruned name is looked up in the full table row type so the loaded column keeps
            // its data type.
            fieldList.add(fieldTypes.get(fieldNames.indexOf(name)));
          }
        }
      }

      // Nothing was pruned, so every table column is loaded.
      if (fieldList.isEmpty()) {
        fieldList = fieldTypes;
      }

      if (!expression.isEmpty()) {
        // Both filter forms are stored under fixed option keys whenever a filter exists;
        // datalake_expression may be empty.
        externalTableOptions.put("expression", expression);
        externalTableOptions.put("datalake_expression", datalake_expression);
      }

      // The remote query is rewritten only when a remote_query option exists, splitting is not
      // disabled, and there are pruned columns or a filter to push.
      boolean remoteQueryNoSplit = externalTableOptions.containsKey("remote_query_no_split");
      if (!remoteQueryNoSplit && externalTableOptions.get("remote_query") !=null &&
          (columnsPruned || !expression.isEmpty())) {
        List<String> finalColumnNames =
            fieldList.stream().map(x -> x.getName()).collect(Collectors.toList());

        String finalList = String.join(",", finalColumnNames);
        // add current filter expression (if it exists) to existing inner sub query
        String originalRemoteQuery = externalTableOptions.get("remote_query");
        if (!expression.isEmpty()) {
          // The filter text is appended after a space with no keyword added.
          originalRemoteQuery += " " + expression;
        }

        if (columnsPruned) {
          // add project columns to existing sub query (after filter expression is added)
          List<String> originalColumnNames =
              fieldTypes.stream().map(x -> x.getName()).collect(Collectors.toList());
          String finalOriginalColumnNames = String.join(",", originalColumnNames);

          // Wraps the query so its columns are renamed to the full table column list, then selects
          // only the loaded ones. With columns a,b,c and loaded c,a this gives SELECT c,a FROM (
          // SELECT * FROM (q ) AS dt1(a,b,c)).
          originalRemoteQuery = "SELECT " + finalList + " FROM "
              + " ( SELECT * FROM (" + originalRemoteQuery
              + " ) AS dt1(" + finalOriginalColumnNames + "))";
        }

        externalTableOptions.put("remote_query", originalRemoteQuery);
      }

      EndpointOperator insertRecordsFromFilesOp =
          createLogicalExternalTable(
              tableName,
              fieldList,
              externalFilePaths,
              createTableOptions,
              externalTableOptions
          );
      // The operator is appended to relList here before being returned.
      relList.add(insertRecordsFromFilesOp);
      return insertRecordsFromFilesOp;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts a Calc (projection plus optional filter) into an operator. A node seen before returns
   * its cached operator, which is re-added to relList if absent.
   */
  public EndpointOperator visit(Calc calc)  {
    if (equivMap.get(calc) != null) {
      EndpointOperator cachedOp = equivMap.get(calc);
      if (!relList.contains(cachedOp)) {
        // make sure the cached operator is part of the plan
        relList.add(cachedOp);
      }
      return cachedOp;
    }

    // Options for the projection operator, starting from the planner's projection hints.
    Map<String, String> options = new HashMap<>();

    List<RexNode> convertedList;
    Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> projectsFilterList;
    List<RexNode> combinedList = new ArrayList<>();
    boolean handleParentSort = false;
    boolean filterConsumed = false;

    // Project entries are RexLocalRefs into the program's expression list; they are kept as
    // RexNode and expanded later where needed.
    convertedList = calc.getProgram().getProjectList().stream()
        .map(x -> (RexNode) x)
        .collect(Collectors.toList());
    // split() yields the expanded project expressions and condition expressions; together they
    // build the field map used to find subquery inputs.
    projectsFilterList = calc.getProgram().split();
    combinedList.addAll(projectsFilterList.getKey());
    combinedList.addAll(projectsFilterList.getValue());

    if (!plannerSettings.getProjectionHintOptions().isEmpty()) {
      options.putAll(plannerSettings.getProjectionHintOptions());
    }

    // A Sort under the projection is applied by the projection itself (keys, offset, fetch) only
    // when this Calc is the root.
    if (calc.getInput() instanceof Sort) {
      // get sort and indices info
      if (calc.equals(rootNode)) {
        handleParentSort = true;
      }
    }

    // Operators for subquery inputs used by the program's expressions; a non-empty list blocks
    // several shortcuts below.
    List<EndpointOperator> ssqInputs =
        getInputsList(calc.getProgram().getExprList(),
            calc.getProgram(), EndpointOpUtil.getFieldMap(combinedList, calc.getInput().getRowType()),
            calc.getCluster().getPlanner());

    if (calc.getInput() instanceof Values) {
      TalrotixValues input = (TalrotixValues) calc.getInput();
      // A one-row Values with a single field named ZERO is a dummy source. It is replaced by a
      // scan of the one-row system table rather than converting the Values node.
      if (input.getTuples().size() == 1 && input.getRowType().getFieldNames().size() == 1 &&
          input.getRowType().getFieldNames().get(0).equals("ZERO")) {
        // Since there is one record, use "SYSTEM.ITER" table
        EndpointOperator scanOp =
            new ScanOp(getOperatorId(), "SYSTEM.ITER", calc.getInput().getRowType(),
                true, new HashMap<>());
        CreateProjectionOp projectOperator =
            new CreateProjectionOp(getOperatorId(), scanOp, ssqInputs, scanOp.getOutputTableName(),
                getResultTableId("Project_"), calc.getInput().getRowType(), convertedList,
                calc.getProgram().getCondition(), calc.getRowType(), calc.getProgram(),
                options, plannerSettings, EndpointOpUtil.containsDynamicParam(calc.getProgram().getExprList())
                || EndpointOpUtil.containsDynamicParam(calc.getProgram().getCondition()), relOptCluster, true, input.relDistCtxt);

        // inputs of a table function scan get a shard key
        if (processingTblFuncScanInputs) {
          // A null pick leaves the projection without a shard key.
          String shardCol = pickShardKeyColumn(calc.getRowType());
          if (shardCol != null) {
            projectOperator.setShardKey(shardCol);
          }
        }

        relList.add(projectOperator);
        equivMap.put(calc, projectOperator);
        return projectOperator;
      }
    }
    // The child is converted first, so its operator precedes this one in relList.
    EndpointOperator childOp = visitChild(0, calc.getInput(), calc);
    log.trace("Project node's child: " + childOp.toString());

    /*
    Qualify filter pushdown: when the filter of this projection references only
    window function outputs of the inner projection, the filter is handed to the
    inner projection as "qualify_filter", so it is applied after the window
    functions have been computed there.
    */
    if (plannerSettings.isQualifyFilterPushDown() && !filterConsumed && !handleParentSort &&
        ssqInputs.isEmpty() && calc.getProgram().getCondition() != null &&
        !RexOver.containsOver(calc.getProgram()) &&
        calc.getInput() instanceof Calc &&
        childOp instanceof CreateProjectionOp &&
        ((CreateProjectionOp) childOp).hasWindowExpressions()) {

      // Analyze child projection to identify window output columns
      Calc childCalc = (Calc) calc.getInput();
      // Marks inner project positions whose expanded expression is a window call; only these
      // columns may be read by a pushed filter.
      RexProgram innerProg = childCalc.getProgram();
      List<org.apache.calcite.rex.RexLocalRef> innerProjects = innerProg.getProjectList();

      Set<Integer> windowOutputs = new HashSet<>();
      for (int i = 0; i < innerProjects.size(); i++) {
        org.apache.calcite.rex.RexNode expandedProj = innerProg.expandLocalRef(innerProjects.get(i));
        if (expandedProj instanceof RexOver) {
          windowOutputs.add(i);
        }
      }

      // Check if filter references only window columns
      RexProgram outerProg = calc.getProgram();
      // Expanding the condition turns local refs into input refs whose indices are positions in
      // the inner projection's output.
      org.apache.calcite.rex.RexNode expandedCond = outerProg.expandLocalRef(outerProg.getCondition());
      Set<Integer> filterRefs = new HashSet<>();
      expandedCond.accept(new org.apache.calcite.rex.RexVisitorImpl<Void>(true) {
        @Override public Void visitInputRef(org.apache.calcite.rex.RexInputRef inputRef) {
          filterRefs.add(inputRef.getIndex());
          return null;
        }
      });

      // Pushdown needs at least one window output and a filter reading only such columns. E.g.
      // window outputs {2} and a filter on $2 qualify; a filter on $0 and $2 does not.
      if (!windowOutputs.isEmpty() && !filterRefs.isEmpty() && windowOutputs.containsAll(filterRefs)) {
        // Build field map over the inner projection's columns
        List<String> innerFieldNames = EndpointOpUtil.getColumnNames(
            calc.getInput().getRowType().getFieldList()
        );
        // The filter string is built over the inner projection's own output names, since the inner
        // operator evaluates it.
        java.util.Map<Integer, String> innerFieldMap = getStringFieldMap(innerFieldNames, "", null);
        RexToStringConverter qualifyConv = new RexToStringConverter(relOptCluster);
        String qualifyFilterStr = qualifyConv.convertExprToStr(outerProg, outerProg.getCondition(), innerFieldMap);
        
        if (qualifyFilterStr != null && !qualifyFilterStr.isEmpty()) {
          // Push filter into inner projection
          childOp.getOptions().put("qualify_filter", qualifyFilterStr);
          filterConsumed = true; // the outer projection no longer applies the filter
          log.trace("Pushed qualify_filter into inner projection: " + qualifyFilterStr);
          // The outer projection may be dropped only if it passes every inner column through
          // unchanged: same count, each project an input ref to its own position. E.g. inner a,b,w
          // with outer $0,$1,$2 is identity; $1,$0,$2 is not.
          boolean outerProjectionIsIdentity = innerProjects.size() == outerProg.getInputRowType().getFieldCount();

          if (outerProjectionIsIdentity) {
            List<RexLocalRef> outerProjects = outerProg.getProjectList();
            if (outerProjects.size() != outerProg.getInputRowType().getFieldCount()) {
              outerProjectionIsIdentity = false;
            } else {
              for (int i = 0; i < outerProjects.size(); i++) {
                RexNode expanded = outerProg.expandLocalRef(outerProjects.get(i));
                if (!(expanded instanceof org.apache.calcite.rex.RexInputRef)) {
                  outerProjectionIsIdentity = false;
                  break;
                }
                org.apache.calcite.rex.RexInputRef ref =
                    (org.apache.calcite.rex.RexInputRef) expanded;

                if (ref.getIndex() != i) {
                  outerProjectionIsIdentity = false;
                  break;
                }
              }
            }
          }

          // Row types must also be equal, so names and types are unchanged; the Calc then maps to
          // the child operator and no projection is built.
          if (outerProjectionIsIdentity && calc.getRowType().equals(calc.getInput().getRowType())) {
            equivMap.put(calc, childOp);
            if (!relList.contains(childOp)) {
              relList.add(childOp);
            }
            return childOp;
          }
        }
      }
    }

    // Graph operators and children with no output table cannot feed a projection, so the child
    // itself stands for this Calc.
    if ((childOp instanceof CreateGraphOp) || (childOp instanceof AlterGraphOp)
        || childOp.getOutputTableName() == null
        || childOp.getOutputTableName().isEmpty()) {
      return childOp;
    }

    // A plain selection over a file or query load returns the load itself, which already took its
    // columns and filter from this Calc.
    if (calc.getInput() instanceof TalrotixTableScan
        && childOp instanceof InsertRecordsFromFilesOrQueryOp
        && EndpointOpUtil.isSimpleCalc(calc)
        && !handleParentSort && ssqInputs.isEmpty()) {
      // Return the child if Project has no filter or expressions
      return childOp;
    } else if (calc.getInput() instanceof TalrotixValues
        && EndpointOpUtil.isSimpleCalc(calc) && calc.getRowType().equals(calc.getInput().getRowType())) {
      // simple Project over Values with unchanged row type
      return childOp;
    } else if (calc.getInput() instanceof TalrotixTableScan
        && childOp instanceof PopulateMDTablesOp) {
      // For an unpersisted metadata table under a filtered projection, the subquery inputs go to
      // the metadata operator. The list is cleared so the projection below does not take them too.
      List<String> tableNames = calc.getInput().getTable().getQualifiedName();
      TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
      if (table.isMetadataTable() && !table.isPersistMetadataTable()
          && calc.getProgram().getCondition() != null && !ssqInputs.isEmpty()) {
        ((PopulateMDTablesOp) childOp).setSsqInputs(ssqInputs);
        ssqInputs.clear();   // since it is consumed inside childOp
      }
    }

    // convert to Project expressions
    List<String> columnNames = null;
    List<String> finalColumnNames = null;
    boolean projectHasExprs = false;
    boolean dervivedAggregates = false;

    // With an aggregate child, tries to express the projection as a pick of the aggregate's output
    // columns.
    if (childOp instanceof AggregateOp) {
      columnNames = ((AggregateOp) childOp).getColumn_names();
      // check for expressions within projections, so we can separate out the input and result names
      finalColumnNames = new ArrayList<>();
      for (RexNode currentExpr : convertedList) {
        RexNode rexNode = calc.getProgram().expandLocalRef((RexLocalRef) currentExpr);
        if (!(rexNode instanceof RexInputRef)) {
          projectHasExprs = true;
          break;
        }
        // The input ref indexes the aggregate's output columns; e.g. projecting $1,$0 over columns
        // k,cnt gives cnt,k.
        finalColumnNames.add(columnNames.get(((RexInputRef) rexNode).getIndex()));
      }

      // check if table alias or some duplicates present in Project clause
      if (!projectHasExprs) {
        // A projection with a different column count than the aggregate, e.g. one that drops a
        // column, is treated as having expressions.
        if (columnNames.size() != finalColumnNames.size()) {
          projectHasExprs = true;
        }
      }

      // if there are expression elements present in projection terms,
      // try to apply derived projection columns before applying project term aliasing on top of it.
      if (projectHasExprs) {
        // A null result means no derived column list could be built, so the projection keeps its
        // expressions.
        finalColumnNames = getDerivedAggregateProjectionColumns(calc, (AggregateOp) childOp, convertedList);
        // Set projectHasExprs to false since derived projection is replaced as final column names
        if (finalColumnNames != null) {
          projectHasExprs = false;
          dervivedAggregates = true;
        }
      }
    }

    // Merging is kept when derived columns were found, when the counter is zero, or when
    // distributed operators are off. Otherwise a separate projection is forced.
    boolean enableAggregateCombine = dervivedAggregates || multiTableOpCounter == 0
        || !plannerSettings.isDistributedOpsEnabled();
    if (!enableAggregateCombine) {
      // if aggregate does not have expressions, then create a projection op for applying expression
      projectHasExprs = true;
    }

    // Combine the projection into the aggregate where possible
    if (childOp instanceof AggregateOp && (calc.getInput() == null ||
        !(calc.getInput() instanceof TalrotixTableSpool)) &&
        !handleParentSort && (!projectHasExprs || calc.getProgram().getCondition() != null)
        && ssqInputs.isEmpty() && !childOp.getOptions().containsKey("having")
        && !childOp.getOptions().containsKey("grouping_sets")) {
      // filterStr stays empty unless the condition can move into the aggregate as a
      // post-aggregation filter.
      String filterStr = "";
      boolean projectHasOrderedKeys = true;
      // A constant or nondeterministic condition, or having pushdown turned off, leaves the filter
      // for a separate projection.
      if (calc.getProgram().getCondition() != null
          && !calc.getProgram().isConstant(calc.getProgram().getCondition())
          && PlannerUtils.areDeterministicExprs(projectsFilterList.getValue())
          && plannerSettings.isHavingPushDown()) {
        // The field map is built from the group-key aliases followed by the remaining aggregate
        // column names, so the filter string uses the names the aggregate writes.
        int attr_cnt = ((TalrotixAggregate) (((AggregateOp) childOp).getRel())).getGroupCount();
        HashMap<Integer, String> aggregateFieldMap =
            getStringFieldMap(((AggregateOp) childOp).getAliasList().subList(0, attr_cnt), "", null);
        aggregateFieldMap = getStringFieldMap(columnNames.subList(attr_cnt, columnNames.size()), "", aggregateFieldMap);
        RexToStringConverter rexToStringConverter2 = new RexToStringConverter(relOptCluster);
        filterStr =
            rexToStringConverter2.convertExprToStr(calc.getProgram(), calc.getProgram().getCondition(), aggregateFieldMap);
      }

      // In a distributed setup, combine only when the shard keys of aggregate and projection match
      TalrotixRelDistributionContext inputCtxt = ((AggregateOp) childOp).getRelDistributionContext();
      TalrotixRelDistributionContext projCtxt = ((TalrotixCalc) calc).relDistCtxt;
      List<RelDistribution> inputKeyList = inputCtxt.getCandidateShardKeyList();
      List<RelDistribution> projKeyList = projCtxt.getCandidateShardKeyList();
      // With distributed operators on, merging needs both sides replicated, or both hashed on
      // equal first candidate keys. E.g. aggregate hashed on [0] and projection hashed on [1]
      // blocks the merge.
      if (plannerSettings.isDistributedOpsEnabled()) {
        if (!(inputCtxt.isReplicated() && projCtxt.isReplicated())) {
          if (inputKeyList.isEmpty() || projKeyList.isEmpty() || inputKeyList.get(0).getType() !=
              RelDistribution.Type.HASH_DISTRIBUTED || inputKeyList.get(0).getType() !=
              projKeyList.get(0).getType() || !inputKeyList.get(0).getKeys().equals(projKeyList.get(0).getKeys())) {
            projectHasOrderedKeys = false;
          }
        }
      }

      List<String> aggregateAliasList = ((AggregateOp) childOp).getAliasList();
      List<String> projectAliasList = EndpointOpUtil.getColumnNames(calc.getRowType().getFieldList());
      // A merge needs compatible keys and either a plain projection or a condition that became a
      // filter string.
      if (projectHasOrderedKeys && (!projectHasExprs || (!filterStr.isEmpty()
          && filterStr.length() > 0))) {
        // The new aggregate reads the original aggregate's input. A plain projection supplies the
        // picked columns, its aliases and its distribution; otherwise the aggregate's own lists
        // and distribution are kept and the filter is attached.
        AggregateOp aggregateOp =
            new AggregateOp(getOperatorId(), childOp.getInput(),
                childOp.getInput().getOutputTableName(),
                getResultTableId(getAggregateResultTableName(calc.getInput())),  // handle intermediate and
                // last table naming
                !projectHasExprs ? finalColumnNames : columnNames,
                !projectHasExprs ? projectAliasList : aggregateAliasList,
                childOp.getOptions(),
                ((AggregateOp) childOp).getEncoding(),
                ((AggregateOp) childOp).getOffset(),
                ((AggregateOp) childOp).getLimit(),
                childOp.isParametrized(),
                !projectHasExprs ? ((TalrotixCalc) calc).relDistCtxt : ((AggregateOp) childOp).getRelDistributionContext(),
                ((AggregateOp) childOp).getRel(),
                filterStr);
        // The partial-distinct flag is not passed through the constructor, so it is copied
        // separately.
        aggregateOp.setPartialDistinct(((AggregateOp) childOp).isPartialDistinct());
        relList.add(aggregateOp);
        equivMap.put(calc, aggregateOp);
        childOp = aggregateOp;

        if (!filterStr.isEmpty() && filterStr.length() > 0) {
          filterConsumed = true;
        }
        // Returns the merged aggregate only when no projection work is left. With expressions
        // remaining, childOp now points at the merged aggregate and a projection is built on it.
        if (!projectHasExprs && (filterConsumed || calc.getProgram().getCondition() == null)) {
          return aggregateOp;
        }
      }
    }

    if (!plannerSettings.isDistributedOpsEnabled()) {
      RelNode input = calc.getInput();
      if (input != null) {
        TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
      }
    }

    // Separate out shard key from the ProjectExchange op
    boolean isSimpleProjectExchange = false;
    EndpointOperator projectExchange = null;
    // A child that is only a simple project exchange can be skipped: this projection then reads
    // the exchange's input and takes over its shard key or replication. A result column named
    // __KI_FUNC prevents this.
    if (childOp instanceof CreateProjectionOp &&
        ((CreateProjectionOp) childOp).isSimpleProjectExchange() &&
        !calc.getRowType().getFieldNames().contains("__KI_FUNC")) {
      isSimpleProjectExchange = true;

      String shardKeyStr =((CreateProjectionOp) childOp).getShardKeyStr();
      // check whether shard key(s) are analyzed for project operator
      if (shardKeyStr != null && !shardKeyStr.isEmpty()) {
        String[] shardKeysList = shardKeyStr.split(",");
        // Each shard key column must appear among this Calc's output names and, where the count
        // array reaches that index, have a positive reference count; otherwise the exchange is
        // kept.
        int referenceIndexCount[] = calc.getProgram().getReferenceCounts();
        List<String> inputFieldNames = calc.getRowType().getFieldNames();

        // check if all the shard key(s) columns are referenced within project
        for (String shardKeyCol : shardKeysList) {
          int index = inputFieldNames.indexOf(shardKeyCol);
          if (index < 0 || ((referenceIndexCount.length) > index && referenceIndexCount[index] <= 0)) {
            isSimpleProjectExchange = false; // shard key is not part of projection list
            break;
          }
        }
      }

      if (isSimpleProjectExchange) {
        projectExchange = childOp;
        childOp = projectExchange.getInput();
      }
    }

    // The condition is left out when a pushdown already consumed it, so it is not applied twice.
    CreateProjectionOp projectOperator =
        new CreateProjectionOp(getOperatorId(), childOp, ssqInputs, childOp.getOutputTableName(),
            getResultTableId("Project_"), calc.getInput().getRowType(), convertedList,
            !filterConsumed ? calc.getProgram().getCondition() : null,
            calc.getRowType(), calc.getProgram(), options, plannerSettings,
            EndpointOpUtil.containsDynamicParam(calc.getProgram().getExprList())
                || EndpointOpUtil.containsDynamicParam(calc.getProgram().getCondition()), relOptCluster, true, ((TalrotixCalc) calc).relDistCtxt);

    // Sort keys, offset and fetch of the Sort under the root are applied by this projection.
    if (handleParentSort) {
      projectOperator.setSortInfo(((Sort) calc.getInput()).getCollation().getFieldCollations(),
          ((Sort) calc.getInput()).offset, ((Sort) calc.getInput()).fetch, true);
      projectOperator.setTopValuesIndexAccess((Sort) calc.getInput(), rootSchema, true);
    }

    // apply ShardKey on CreateProjection as post-processing
    if (isSimpleProjectExchange) {
      // The skipped exchange's shard key is carried over; if it had none but was replicated, the
      // projection is marked replicated.
      String shardKeyStr =((CreateProjectionOp) projectExchange).getShardKeyStr();
      if (shardKeyStr != null && !shardKeyStr.isEmpty()) {
        projectOperator.setShardKey(shardKeyStr);
      } else if (((CreateProjectionOp) projectExchange).isReplicatedProjection()) {
        projectOperator.setReplicated();
      }
    }

    // For a table function input, a projection of only constants gets a shard key column; an empty
    // project list is never treated as all-constant.
    if (processingTblFuncScanInputs) {
      RexProgram prog = calc.getProgram();
      boolean allProjectsConstant = !prog.getProjectList().isEmpty();
      for (RexLocalRef ref : prog.getProjectList()) {
        if (!org.apache.calcite.rex.RexUtil.isConstant(prog.expandLocalRef(ref))) {
          allProjectsConstant = false;
          break;
        }
      }
      if (allProjectsConstant) {
        String shardCol = pickShardKeyColumn(calc.getRowType());
        if (shardCol != null) {
          projectOperator.setShardKey(shardCol);
        }
      }
    }

    // Registered in both relList and equivMap, so a later visit of the same node returns this
    // operator.
    relList.add(projectOperator);
    equivMap.put(calc, projectOperator);

    return projectOperator;
  }

}
