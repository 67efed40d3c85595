/*
 * Turns Calcite relational plan nodes into endpoint operators, appending each operator that
 * materializes a result table to a shared list while also recording every base table and periodic
 * view scanned. A table scan is resolved against the root schema and then routed by table kind.
 * Materialized views may be expanded during recursive explains, unpersisted metadata tables become
 * metadata-population requests, logical external tables become load operators, and other tables
 * become plain scans, optionally wrapped in a delta-table creation. The metadata and
 * external-table paths inspect the scan's parent node so that a filter, or the set of needed
 * columns, is pushed down into the load.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexToDatalakeFilter;
import org.apache.calcite.rex.RexToDeltaLakeFilter;
import org.apache.calcite.rex.RexToIcebergFilter;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ReflectiveVisitor contract lets callers dispatch to the matching visit overload by the
 * runtime class of each plan node.
 */
public class RelToEndpointConverter implements ReflectiveVisitor
{
  private static final Logger log = LogManager.getLogger( RelToEndpointConverter.class.getName() );

  /**
   * Operators emitted so far, in creation order; each path in this document that builds a
   * result-table operator appends to it before returning.
   */
  private final List<EndpointOperator> relList;
  private final PlannerSettings plannerSettings;
  // all base tables and views being accessed in the query
  private final List<String> baseTableList = new ArrayList<>();
  /**
   * Subset of baseTableList holding only the scanned tables that report themselves as periodic
   * views.
   */
  private final List<String> baseViewList = new ArrayList<>();
  private final RexToStringConverter rexToStringConverter;
  /**
   * Used to resolve a scan's qualified name into the catalog table that decides which operator
   * path is taken.
   */
  private final TalrotixSchema rootSchema;
  /**
   * Its type factory is used to build an external table's full declared row type, independent of
   * the scan's own row type.
   */
  private final RelOptCluster relOptCluster;

  public EndpointOperator visit( TableScan e)
  {
    // Either hint name, matched case-insensitively, asks for the scan to be wrapped in a
    // delta-table creation operator.
    boolean createDeltaTable = e.getHints().stream().anyMatch(x -> (x.hintName.equalsIgnoreCase("DELTA_TABLE") || x.hintName.equalsIgnoreCase("KI_HINT_DELTA_TABLE")));
    List<String> tableNames = e.getTable().getQualifiedName();
    TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
    String tableName = table.getQualifiedTableName();
    baseTableList.add(tableName);
    if ( table.isPeriodicView() ) {
      baseViewList.add(tableName);
    }
    // Expansion is only tried for recursive explains that are not explain-analyze; a null plan
    // falls through to the ordinary handling below.
    if( table.isMaterializedView() && plannerSettings.isRecursiveExplain() && !plannerSettings.isExplainAnalyze() )
    {
      EndpointOperator operator = getMaterializedViewPlan(tableName);
      if( operator != null ) return operator;
    }
    if( table.isMetadataTable() && !table.isPersistMetadataTable() )
    {
      log.trace("visiting SCAN Operator:" + e);
      // The parent is passed so a filter from an enclosing Calc can be turned into the metadata
      // request's expression.
      EndpointOperator scanOperator = getMDTableOperator(tableName, table, parentOfCurrent());
      return scanOperator;
    }
    if( table.isLogicalExternalTable() )
    {
      log.trace("visiting SCAN Operator:" + e);
      EndpointOperator scanOperator = getLogicalExternalTableOperators(tableName, table, parentOfCurrent());
      return scanOperator;
    }
    // A plain scan gets id -1 and is returned without being added to relList; only the delta
    // wrapper below is registered.
    EndpointOperator scanOp = new ScanOp(-1, tableName, e.getRowType(), table.isMaterialized(), null);
    if ( createDeltaTable )
    {
      EndpointOperator deltaTableOp = new CreateDeltaTableOp(getOperatorId(), scanOp, getResultTableId("DeltaTableOp_"), e.getRowType(), new HashMap<>());
      relList.add(deltaTableOp);
      return deltaTableOp;
    }
    return scanOp;
  }
  
  private EndpointOperator getMDTableOperator(String tableName, TalrotixTable table, RelNode parentRel)
  {
    String expression = "";
    List<EndpointOperator> ssqInputs = new ArrayList<>();
    // Rejected up front, before any operator is built, when the settings report a CMAS statement.
    if (getPlannerSettings().isCMAS()) {
      throw new RuntimeException( "System catalog tables are not allowed in materialized views" );
    }

    // The filter is pushed down only when the parent is a Calc with a non-empty projection and a
    // condition; otherwise expression stays the empty string.
    if ( parentRel != null && parentRel instanceof Calc && !((Calc)parentRel).getProgram().getProjectList().isEmpty() ) {
      RexProgram program = ((Calc)parentRel).getProgram();
      RexNode modifiedExpr, expr = program.getCondition();

      if ( program.getCondition() != null ) {
        modifiedExpr = null;
        // these tables take the whole condition; the others only its conjunctive terms
        if ( table.getTableName().equals("ki_tiered_objects") || table.getTableName().equals("ki_query_workers") ) {
          modifiedExpr = expr;
        } else {
          ConjPredicateExtractor extractor = new ConjPredicateExtractor(program);
          expr.accept(extractor);

          List<RexNode> exprTerms = extractor.getTerms();
          if (!exprTerms.isEmpty()) {
            // Terms are expanded out of the program's local references before being ANDed into one
            // expression; with no extracted terms, modifiedExpr stays null and nothing is pushed.
            modifiedExpr = RexUtil.composeConjunction(parentRel.getCluster().getRexBuilder(), program.expandList(exprTerms));
          }
        }

        if( modifiedExpr != null )
          expression = rexToStringConverter.convertExprToStr(program, modifiedExpr, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
      }
    }
    EndpointOperator inputOperator = null;
    Map<String, String> options = new HashMap<>();

    EndpointOperator mdRequestOp = new PopulateMDTablesOp(getOperatorId(), inputOperator, ssqInputs, tableName, getResultTableId("Metadata_"), expression, options);
    relList.add(mdRequestOp);
    return mdRequestOp;
  }
  
  private EndpointOperator createLogicalExternalTable( String tableName, List<RelDataTypeField> fieldList, List<String> externalFilePaths,
                                                       Map<String, String> createTableOptions, Map<String, String> externalTableOptions) {
    // The load writes into the table created here when one is returned; otherwise a fresh
    // LoadInto_ result id names its target.
    EndpointOperator inputOperator = createTable(fieldList, createTableOptions, null);
    // These keys are stripped so they are not forwarded to the load operator.
    externalTableOptions.remove("external_table_type");
    externalTableOptions.remove("type_id");
    externalTableOptions.remove("remote_query_filter_column");
    createTableOptions.put("is_result_table", "true");
    externalTableOptions.put("logical_external_table_name",  tableName);
    EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(), inputOperator,
                                                                                    inputOperator != null ? inputOperator.getOutputTableName() : getResultTableId("LoadInto_"),
                                                                                    externalFilePaths, createTableOptions, externalTableOptions, false, false);
    return insertRecordsFromFilesOp;
  }
  
  private RexToDatalakeFilter createDatalakeFilter(TalrotixTable table, RelOptCluster cluster, RexProgram program, Map<Integer, String> fieldMap) throws Exception {
    // Any format other than delta, including an empty one, yields the Iceberg filter.
    String format = getDatalakeTableFormat(table);
    if ("delta".equalsIgnoreCase(format)) {
      return new RexToDeltaLakeFilter(cluster, program, fieldMap);
    }
    return new RexToIcebergFilter(cluster, program, fieldMap);
  }

  private String getDatalakeTableFormat(TalrotixTable table) throws Exception {
    // The table's additional info wins; only when it has no table_format are the external
    // parameters read into throwaway collections. Example: additional info without the key and
    // parameters {file_format: delta} give "delta", and with neither key present the result is "".
    String format = (String)table.getAdditionalInfo().getOrDefault("table_format", "");
    if (format.isEmpty()) {
      Map<String, String> opts = new HashMap<>();
      table.getExternalTableParameters(new ArrayList<>(), new HashMap<>(), opts);
      format = opts.getOrDefault("table_format", opts.getOrDefault("file_format", ""));
    }
    return format;
  }

  private EndpointOperator getLogicalExternalTableOperators(String tableName, TalrotixTable table, RelNode parentRel)
  {
    List<String> externalFilePaths = new ArrayList<String>();
    Map<String, String> createTableOptions = new HashMap<String, String>();
    Map<String, String> externalTableOptions = new HashMap<String, String>();
    boolean columnsPruned = false;
    List<String> columnsLoadList = new ArrayList<>();
    String expression = "";
    String datalake_expression = "";

    // Two shapes allow pruning: a Calc parent with a projection, and a global COUNT(*) aggregate,
    // which needs no particular column.
    if ( parentRel != null && parentRel instanceof Calc ) {
      if ( !((Calc)parentRel).getProgram().getProjectList().isEmpty() ) {
       columnsPruned = true;
       RexProgram program = ((Calc)parentRel).getProgram();
       List<String> fieldNames = parentRel.getInput(0).getRowType().getFieldNames();
       int [] referenceCounts = program.getReferenceCounts();
       List<RexNode> exprList = program.getExprList();
       // Insertion order is kept and duplicates collapse: projected input columns come first, then
       // any other input referenced elsewhere in the program, such as by the condition. Example:
       // input (a,b,c), projection [c,a] and condition on b give load list [c,a,b].
       Set<Integer> indices = new LinkedHashSet<Integer>();
       for (RexLocalRef projectRef : program.getProjectList()) {
         RexNode expr = exprList.get(projectRef.getIndex());
         if ( expr instanceof RexInputRef ) {
            indices.add(((RexInputRef)expr).getIndex());
         }
       }
       int i = 0;
       for (RexNode expr : exprList) {
         if (expr instanceof RexInputRef && referenceCounts[i] > 0) {
            indices.add(((RexInputRef)expr).getIndex());
         }
         i++;
       }

       for(Integer index : indices) {
          columnsLoadList.add(fieldNames.get(index));
       }
       if ( program.getCondition() != null ) {
         expression = rexToStringConverter.convertExprToStr(program, program.getCondition(), getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));

         RexNode expr = program.getCondition();
         datalake_expression = "";
         // The same condition is also rendered as a JSON filter for the datalake reader, chosen by
         // the table's format.
         try {
           datalake_expression = createDatalakeFilter(table, parentRel.getCluster(), program, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null)).toJson(expr);
         } catch(Exception e) {
           // the datalake filter is optional; leave it empty on failure
         }
       }
    }
    } else if ( parentRel != null && parentRel instanceof TalrotixAggregate &&
                ((TalrotixAggregate)parentRel).getGroupSets().size() == 1 && ((TalrotixAggregate)parentRel).getGroupSet().isEmpty() &&
                ((TalrotixAggregate)parentRel).getAggCallList().size() == 1 &&
                ((AggregateCall)((TalrotixAggregate)parentRel).getAggCallList().get(0)).getAggregation().kind == SqlKind.COUNT &&
                ((AggregateCall)((TalrotixAggregate)parentRel).getAggCallList().get(0)).getArgList().size() == 0 ) {
      // Pruning is set with an empty load list, so later only the first input field is loaded,
      // enough to count rows.
      columnsPruned = true;
    }
    try {
      List<RelDataTypeField> fieldTypes = table.getRowType( relOptCluster.getTypeFactory() ).getFieldList();
      List<String> fieldNames = table.getRowType( relOptCluster.getTypeFactory() ).getFieldNames();
      List<RelDataTypeField> fieldList = new ArrayList<RelDataTypeField>();
      table.getExternalTableParameters( externalFilePaths, createTableOptions, externalTableOptions );
      if ("delta".equalsIgnoreCase(getDatalakeTableFormat(table))) {
        externalTableOptions.put("datalake_table_format", "delta");
      }


      // Without file paths the table is remote-query based, and the expression is replaced by the
      // WHERE suffix of the generated SQL. Example: "SELECT x FROM t WHERE x > 1" yields "WHERE x
      // > 1"; SQL without WHERE yields "".
      if ( externalFilePaths == null || externalFilePaths.isEmpty() ) {
        String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, parentRel, rootSchema, false);
        expression = !sqlStr.isEmpty() && sqlStr.indexOf("WHERE") >= 0 ? sqlStr.substring(sqlStr.indexOf("WHERE")) : "";
      }

      // The key's mere presence, whatever its value, turns off both column pruning and the query
      // rewrite below.
      boolean remoteQueryNoSplit = externalTableOptions.containsKey("remote_query_no_split");
      if( columnsPruned && !remoteQueryNoSplit ) {
         if ( columnsLoadList.isEmpty() ) {
            fieldList.add(parentRel.getInput(0).getRowType().getFieldList().get(0));
         } else {
           for(String name : columnsLoadList) {
             // Each kept name is looked up by position in the declared row type, so the loaded
             // fields follow the load list's order.
             fieldList.add(fieldTypes.get(fieldNames.indexOf(name)));
           }
         }
      }
      // With no pruning, all declared columns are loaded.
      if( fieldList.isEmpty() ) fieldList = fieldTypes;

      if (!expression.isEmpty())
        externalTableOptions.put("expression", expression);
      if (!datalake_expression.isEmpty())
        externalTableOptions.put("datalake_expression", datalake_expression);

      /*
       * Rewrite the remote_query SQL so that only the needed columns (and,
       * with an expression, only the matching rows) are requested:
       *   SELECT c1,c2,... FROM (<original remote_query> ) AS dt1(<declared columns>) <expression>
       *
       * Skipped when remote_query_no_split is set, when remote_query is
       * absent, or when neither columns are pruned nor an expression is
       * present; also skipped when the result would select all declared
       * columns without an expression.
       */
      if (!remoteQueryNoSplit
          && externalTableOptions.get("remote_query") != null
          && (columnsPruned || !expression.isEmpty())) {
        List<String> declaredColumnNames = fieldTypes.stream()
            .map(f -> f.getName()).collect(Collectors.toList());
        List<String> selectedColumnNames = columnsPruned
            ? fieldList.stream().map(f -> f.getName()).collect(Collectors.toList())
            : declaredColumnNames;

        // The comparison is on ordered lists, so selecting all columns in a different order still
        // counts as narrowing and triggers the rewrite.
        boolean narrows = !expression.isEmpty()
            || !selectedColumnNames.equals(declaredColumnNames);
        if (narrows) {
          // Example: declared (a,b,c), selected (c,a), expression "WHERE b > 1" and remote query Q
          // become "SELECT c,a FROM (Q ) AS dt1(a,b,c) WHERE b > 1".
          String rewritten = "SELECT " + String.join(",", selectedColumnNames)
              + " FROM (" + externalTableOptions.get("remote_query") + " )"
              + " AS dt1(" + String.join(",", declaredColumnNames) + ")";
          if (!expression.isEmpty())
            rewritten += " " + expression;
          externalTableOptions.put("remote_query", rewritten);
        }
      }


      // The operator is registered in relList only after all option maps are final.
      EndpointOperator insertRecordsFromFilesOp = createLogicalExternalTable( tableName, fieldList, externalFilePaths, createTableOptions, externalTableOptions);
      relList.add(insertRecordsFromFilesOp);
      return insertRecordsFromFilesOp;
    
    } catch (Exception e){
      // Any failure while reading parameters or building the load is rethrown unchecked with the
      // table name and the original cause attached.
      throw new RuntimeException( "Unable to build scan for logical external table " + tableName, e );
    }
}

}
