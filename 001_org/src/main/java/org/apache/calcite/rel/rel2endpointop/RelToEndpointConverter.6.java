/*
 * Turns relational plan nodes into endpoint operators. Visiting a table scan resolves the table
 * against the root schema and records it as a base table, and as a base view if it is periodic. It
 * then returns one of several operators: a plain scan, a delta-table wrapper, an inlined
 * materialized-view plan, a metadata-population operator, or a load-from-external-source operator.
 * Every operator except the plain scan is appended to the shared relList, children before parents.
 * Filters and column choices are pushed into special scans by reading the parent relation from the
 * top frame of the stack, so a frame must be present when a scan is visited.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.protocol.AggregateGroupByRequest;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.CreateProjectionRequest;
import com.midadex.protocol.CreateUnionRequest;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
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
 * Visit methods are chosen reflectively by node type, and each returns the operator that stands
 * for the visited node.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

  private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

  /**
   * Frames whose parent field is the relation above the node being visited; visit(TableScan) peeks
   * it without checking, so it must not be empty then.
   */
  private final Deque<Frame> stack = new ArrayDeque<>();
  /**
   * Output operator list in creation order; recursive materialized-view expansion appends inputs
   * before the operator that consumes them.
   */
  private final List<EndpointOperator> relList;
  private final PlannerSettings plannerSettings;
  /**
   * Qualified names of every scanned table in visit order; a table scanned twice appears twice.
   */
  private final List<String> baseTableList = new ArrayList<>();
  private final List<String> baseViewList = new ArrayList<>();
  private final RexToStringConverter rexToStringConverter;
  private final TalrotixSchema rootSchema;
  private final RelOptCluster relOptCluster;

  /**
   * Rebuilds a materialized view's plan from its stored request JSON, recursing into its input
   * tables. It returns null for a null or empty name, an unresolved table, a table with no stored
   * request type, or an unrecognised type, so callers fall back to a normal scan.
   */
  private EndpointOperator getMaterializedViewPlan(String tableName) {
    if (tableName == null || tableName.isEmpty()) {
      return null;
    }

    // The dotted name becomes a schema path, e.g. "s.v" resolves as ["s", "v"].
    TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(tableName.split("\\.")), rootSchema);
    String requestAvroType = "";
    String requestAvroJson = "";
    if (table != null) {
      requestAvroType = table.getRequestAvroType();
      requestAvroJson = table.getRequestAvroJson();
    }

    if (requestAvroType.isEmpty()) {
      return null;
    }

    if (requestAvroType.isEmpty()) {
      return null;
    }

    List<EndpointOperator> inputList = new ArrayList<>();
    List<EndpointOperator> ssqInputs = new ArrayList<>();
    Map<String, String> operatorOptions = new HashMap<>();

    EndpointOperator operator = null;

    ObjectMapper mapper = new ObjectMapper();
    try {
      switch (requestAvroType) {
        case "is_group_by":
          // Snake-case keys are renamed to the bean property names the request class binds to with
          // Jackson.
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("column_names", "columnNames");
          AggregateGroupByRequest aggregateGroupByRequest = mapper.readValue(requestAvroJson, AggregateGroupByRequest.class);
          // A group-by is emitted only when its source is itself a rebuildable view; over an
          // ordinary table, operator stays null and null is returned.
          EndpointOperator child = getMaterializedViewPlan(aggregateGroupByRequest.getTableName());
          if (child != null) {
            inputList.add(child);
            String operatorName = "/aggregate/groupby";
            operator = new GenericEndpointOperator<>(getOperatorId(), aggregateGroupByRequest, operatorName, inputList, ssqInputs, operatorOptions, false);
            relList.add(operator);
          }
          break;
        case "is_join":
          requestAvroJson = requestAvroJson.replace("join_table_name", "joinTableName").replace("table_names", "tableNames").replace("column_names", "columnNames");
          CreateJoinTableRequest joinTableRequest = mapper.readValue(requestAvroJson, CreateJoinTableRequest.class);
          List<String> tableNames = joinTableRequest.getTableNames();
          String operatorName = "/create/jointable";
          // Aliases are stripped from each input name before recursing; inputs that do not resolve
          // are skipped, yet the join operator is still built, possibly with no inputs.
          for (String tableName2 : tableNames) {
            tableName2 = getStringBeforeAs(tableName2);
            EndpointOperator child1 = getMaterializedViewPlan(tableName2);
            if (child1 != null) {
              inputList.add(child1);
            }
          }
          operator = new GenericEndpointOperator<>(getOperatorId(), joinTableRequest, operatorName, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        case "is_union":
        case "union_all":
          // Order matters: "table_name" is replaced first, so "table_names" already reads
          // "tableNames" (tableName + s) before the second replace, which then finds nothing.
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("table_names", "tableNames").replace("input_column_names", "inputColumnNames").replace("output_column_names", "outputColumnNames");
          CreateUnionRequest unionRequest = mapper.readValue(requestAvroJson, CreateUnionRequest.class);
          List<String> tableNames1 = unionRequest.getTableNames();
          String operatorName1 = "/create/union";
          for (String tableName2 : tableNames1) {
            tableName2 = getStringBeforeAs(tableName2);
            EndpointOperator child2 = getMaterializedViewPlan(tableName2);
            if (child2 != null) {
              inputList.add(child2);
            }
          }
          operator = new GenericEndpointOperator<>(getOperatorId(), unionRequest, operatorName1, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        // Unlike group-by, a projection is emitted even when its source table does not expand into
        // a plan.
        case "is_projection":
          requestAvroJson = requestAvroJson.replace("table_name", "tableName").replace("projection_name", "projectionName").replace("column_names", "columnNames");
          CreateProjectionRequest projectionRequest = mapper.readValue(requestAvroJson, CreateProjectionRequest.class);
          String tableName2 = projectionRequest.getTableName();
          EndpointOperator child3 = getMaterializedViewPlan(tableName2);
          if (child3 != null) {
            inputList.add(child3);
          }
          String operatorName2 = "/create/projection";
          operator = new GenericEndpointOperator<>(getOperatorId(), projectionRequest, operatorName2, inputList, ssqInputs, operatorOptions, false);
          relList.add(operator);
          break;
        default:
          break;
      }
      return operator;
    } catch (Exception e) {
      // Any parse failure, including one from a nested recursive call, surfaces as this single
      // RuntimeException.
      throw new RuntimeException("Couldn't extract materialized view plan");
    }
  }


  /**
   * Chooses the scan's operator from the table's kind and the planner settings, checking in this
   * order: inlined view, metadata table, logical external table, then plain or delta scan.
   */
  public EndpointOperator visit(TableScan e) {
    // Matches either hint name, ignoring case.
    boolean createDeltaTable = e.getHints().stream().anyMatch(x -> x.hintName.equalsIgnoreCase("DELTA_TABLE") || x.hintName.equalsIgnoreCase("KI_HINT_DELTA_TABLE"));
    List<String> tableNames = e.getTable().getQualifiedName();

    TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
    String tableName = table.getQualifiedTableName();
    baseTableList.add(tableName);
    if (table.isPeriodicView()) {
      baseViewList.add(tableName);
    }

    // a directive for MVWs to inline the MVW definition in the query plan
    if (table.isMaterializedView() && plannerSettings.isRecursiveExplain() && !plannerSettings.isExplainAnalyze()) {
      // If the view has no rebuildable plan, control falls through to the ordinary scan handling
      // below.
      EndpointOperator operator = getMaterializedViewPlan(tableName);
      if (operator != null) {
        return operator;
      }
    }

    // Metadata tables that are not persisted are filled per query, with filters taken from the
    // parent relation.
    if (table.isMetadataTable() && !table.isPersistMetadataTable()) {
      log.trace("visiting SCAN Operator:" + e);
      EndpointOperator scanOperator = getMDTableOperator(tableName, table, stack.peek().parent);
      return scanOperator;
    } else if (table.isLogicalExternalTable()) {
      log.trace("visiting SCAN Operator:" + e);
      EndpointOperator scanOperator = getLogicalExternalTableOperators(tableName, table, stack.peek().parent);
      return scanOperator;
    } else {
      // The plain scan gets id -1 and is not appended to relList; only wrapping operators take ids
      // from getOperatorId.
      EndpointOperator scanOp = new ScanOp(-1, tableName, e.getRowType(), table.isMaterialized(), null);
      if (createDeltaTable) {
        // The delta wrapper consumes the scan and writes to a result table whose id is prefixed
        // "DeltaTableOp_".
        EndpointOperator deltaTableOp = new CreateDeltaTableOp(getOperatorId(), scanOp, getResultTableId("DeltaTableOp_"), e.getRowType(), new HashMap<>());
        relList.add(deltaTableOp);
        return deltaTableOp;
      }
      return scanOp;
    }
  }

  /**
   * Builds the operator that populates a system catalog table, passing a filter string when the
   * parent is a Calc with a non-empty projection and a condition. Use inside materialized-view
   * creation (CMAS) is rejected outright.
   */
  private EndpointOperator getMDTableOperator(String tableName, TalrotixTable table, RelNode parentRel) {
    String expression = "";
    List<EndpointOperator> ssqInputs = new ArrayList<>();

    if (getPlannerSettings().isCMAS()) {
      throw new RuntimeException("System catalog tables are not allowed in materialized views");
    }

    if (parentRel != null && parentRel instanceof Calc && !((Calc) parentRel).getProgram().getProjectList().isEmpty()) {
      RexProgram program = ((Calc) parentRel).getProgram();
      RexNode expr = program.getCondition();
      if (program.getCondition() != null) {
        RexNode modifiedExpr = null;
        // Tiered objects and query workers take the whole condition; other tables only the extracted conjuncts
        if (!table.getTableName().equals("ki_tiered_objects") && !table.getTableName().equals("ki_query_workers")) {
          // For other tables only the conjuncts the extractor accepts are kept and ANDed back
          // together; if it accepts none, modifiedExpr stays null and expression stays empty,
          // meaning no filter.
          ConjPredicateExtractor extractor = new ConjPredicateExtractor(program);
          expr.accept(extractor);
          List<RexNode> exprTerms = extractor.getTerms();
          if (!exprTerms.isEmpty()) {
            modifiedExpr = RexUtil.composeConjunction(parentRel.getCluster().getRexBuilder(), program.expandList(exprTerms));
          }
        } else {
          modifiedExpr = expr;
        }

        if (modifiedExpr != null) {
          // Input references are named from the Calc's input row type, which is this table's row
          // type.
          expression = rexToStringConverter.convertExprToStr(program, modifiedExpr, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
        }
      }
    }
    EndpointOperator inputOperator = null;
    Map<String, String> options = new HashMap<>();
    // No input operator is supplied; the result table id is prefixed "Metadata_".
    EndpointOperator mdRequestOp = new PopulateMDTablesOp(getOperatorId(), inputOperator, ssqInputs, tableName, getResultTableId("Metadata_"), expression, options);
    relList.add(mdRequestOp);

    return mdRequestOp;
  }

  /**
   * Builds a create-table operator for the chosen columns and an insert-from-files-or-query
   * operator that loads into its output table. It mutates the caller's option maps in place.
   */
  private EndpointOperator createLogicalExternalTable(String tableName,
                                                      List<RelDataTypeField> fieldList,
                                                      List<String> externalFilePaths,
                                                      Map<String, String> createTableOptions,
                                                      Map<String, String> externalTableOptions) {
    EndpointOperator inputOperator = createTable(fieldList, createTableOptions, null);
    externalTableOptions.remove("external_table_type");
    externalTableOptions.remove("type_id");
    externalTableOptions.remove("remote_query_filter_column");
    // Added after createTable has already been called with this map.
    createTableOptions.put("is_result_table", "true");
    externalTableOptions.put("logical_external_table_name", tableName);
    // If createTable yields null, the insert targets a fresh id prefixed "LoadInto_".
    EndpointOperator insertRecordsFromFilesOp = new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
        inputOperator,
        inputOperator != null ? inputOperator.getOutputTableName() : getResultTableId("LoadInto_"),
        externalFilePaths,
        createTableOptions,
        externalTableOptions,
        false,
        false);
    return insertRecordsFromFilesOp;
  }

  /**
   * Picks the filter serialiser from the table format: "delta" in any case gives the delta filter,
   * and anything else, including an empty format, gives RexToIcebergFilter.
   */
  private RexToDatalakeFilter createDatalakeFilter(TalrotixTable table,
                                                   RelOptCluster cluster,
                                                   RexProgram program,
                                                   Map<Integer, String> fieldMap) throws Exception {
    String format = getDatalakeTableFormat(table);
    if ("delta".equalsIgnoreCase(format)) {
      return new RexToDeltaLakeFilter(cluster, program, fieldMap);
    }
    return new RexToIcebergFilter(cluster, program, fieldMap);
  }

  /**
   * Reads "table_format" from the table's additional info. If that is empty, it asks for the
   * external parameters into scratch collections and uses "table_format", then "file_format", then
   * "".
   */
  private String getDatalakeTableFormat(TalrotixTable table) throws Exception {
    String format = (String) table.getAdditionalInfo().getOrDefault("table_format", "");
    if (format.isEmpty()) {
      Map<String, String> opts = new HashMap<>();
      table.getExternalTableParameters(new ArrayList<>(), new HashMap<>(), opts);
      format = opts.getOrDefault("table_format", opts.getOrDefault("file_format", ""));
    }
    return format;
  }

  /**
   * Builds the load operator for an external table, narrowing the columns and rows to what the
   * parent relation needs. On any failure it returns null, and in that case nothing is appended by
   * this method.
   */
  private EndpointOperator getLogicalExternalTableOperators(String tableName, TalrotixTable table, RelNode parentRel) {
    List<String> externalFilePaths = new ArrayList<>();
    Map<String, String> createTableOptions = new HashMap<>();
    Map<String, String> externalTableOptions = new HashMap<>();
    boolean columnsPruned = false;
    List<String> columnsLoadList = new ArrayList<>();
    String expression = "";
    String datalake_expression = "";

    // A Calc with a non-empty projection enables column pruning and filter pushdown.
    if (parentRel != null && parentRel instanceof Calc) {
      if (!((Calc) parentRel).getProgram().getProjectList().isEmpty()) {
        columnsPruned = true;
        RexProgram program = ((Calc) parentRel).getProgram();
        List<String> fieldNames = parentRel.getInput(0).getRowType().getFieldNames();
        int[] referenceCounts = program.getReferenceCounts();
        List<RexNode> exprList = program.getExprList();
        // Collect all referenced column indices
        Set<Integer> indices = new LinkedHashSet<>();
        for (RexLocalRef projectRef : program.getProjectList()) {
          RexNode expr = exprList.get(projectRef.getIndex());
          if (expr instanceof RexInputRef) {
            indices.add(((RexInputRef) expr).getIndex());
          }
        }
        int i = 0;
        // This picks up columns used anywhere in the program, such as in the condition or in
        // computed projections, counting only expressions with a non-zero reference count.
        for (RexNode expr : exprList) {
          if (expr instanceof RexInputRef && referenceCounts[i] > 0) {
            indices.add(((RexInputRef) expr).getIndex());
          }
          i++;
        }

        for (Integer index : indices) {
          columnsLoadList.add(fieldNames.get(index));
        }

        // The condition is rendered both as a filter string and as datalake JSON; if building the
        // JSON throws, datalake_expression stays empty.
        if (program.getCondition() != null) {
          expression = rexToStringConverter.convertExprToStr(program, program.getCondition(), getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null));
          RexNode expr = program.getCondition();
          datalake_expression = "";
          try {
            datalake_expression = createDatalakeFilter(table, parentRel.getCluster(), program, getFieldMap(parentRel.getInput(0).getRowType().getFieldList(), "", null)).toJson(expr);
          } catch (Exception e) {
          }
        }
      }
      // check if count star
    } else if (parentRel != null && parentRel instanceof TalrotixAggregate) {
      TalrotixAggregate aggregate = (TalrotixAggregate) parentRel;
      // A single ungrouped COUNT with no arguments needs no column values, so pruning is enabled
      // with an empty load list.
      if (aggregate.getGroupSets().size() == 1 && aggregate.getGroupSet().isEmpty() && aggregate.getAggCallList().size() == 1 && ((AggregateCall) aggregate.getAggCallList().get(0)).getAggregation().kind == SqlKind.COUNT && ((AggregateCall) aggregate.getAggCallList().get(0)).getArgList().size() == 0) {
        columnsPruned = true;
      }
    }

    try {
      List<RelDataTypeField> fieldTypes = table.getRowType(relOptCluster.getTypeFactory()).getFieldList();
      List<String> fieldNames = table.getRowType(relOptCluster.getTypeFactory()).getFieldNames();
      List<RelDataTypeField> fieldList = new ArrayList<>();
      // Fills the file paths and both option maps from the table definition.
      table.getExternalTableParameters(externalFilePaths, createTableOptions, externalTableOptions);

      if ("delta".equalsIgnoreCase(getDatalakeTableFormat(table))) {
        externalTableOptions.put("datalake_table_format", "delta");
      }

      // With no file paths the source is a remote query, and the expression becomes the tail of
      // the generated SQL from its first "WHERE". For example, "SELECT a FROM t WHERE a > 1" gives
      // "WHERE a > 1", and SQL without "WHERE" gives "". This replaces any Calc-derived
      // expression.
      if (externalFilePaths == null || externalFilePaths.isEmpty()) {
        String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, parentRel, rootSchema, false);
        expression = !sqlStr.isEmpty() && sqlStr.indexOf("WHERE") >= 0 ? sqlStr.substring(sqlStr.indexOf("WHERE")) : "";
      }

      // When this option is present, columns are neither pruned nor wrapped, so every declared
      // column is loaded.
      boolean remoteQueryNoSplit = externalTableOptions.containsKey("remote_query_no_split");
      if (columnsPruned && !remoteQueryNoSplit) {
        if (columnsLoadList.isEmpty()) {
          // The COUNT case still loads one column: the first field of the parent's input.
          fieldList.add(parentRel.getInput(0).getRowType().getFieldList().get(0));
        } else {
          for (String name : columnsLoadList) {
            fieldList.add(fieldTypes.get(fieldNames.indexOf(name)));
          }
        }
      }
      // Without pruning, all declared columns are loaded.
      if (fieldList.isEmpty()) {
        fieldList = fieldTypes;
      }

      if (!expression.isEmpty()) {
        externalTableOptions.put("expression", expression);
      }

      if (!datalake_expression.isEmpty()) {
        externalTableOptions.put("datalake_expression", datalake_expression);
      }

      if (!remoteQueryNoSplit
          && externalTableOptions.get("remote_query") != null
          && (columnsPruned || !expression.isEmpty())) {
        // Wrap the remote query only when it is actually narrowed, either by
        // a filter expression or by selecting fewer columns than declared.
        List<String> declaredColumnNames = fieldTypes.stream().map(x -> x.getName()).collect(Collectors.toList());
        List<String> selectedColumnNames = columnsPruned
            ? fieldList.stream().map(x -> x.getName()).collect(Collectors.toList())
            : declaredColumnNames;
        // Nothing is rewritten when the selected columns equal the declared ones in the same order
        // and there is no expression.
        boolean narrows = !expression.isEmpty() || !selectedColumnNames.equals(declaredColumnNames);
        if (narrows) {
          // Example: declared a,b,c, selected a,c, remote query Q and expression "WHERE a > 1"
          // give "SELECT a,c FROM (Q ) AS dt1(a,b,c) WHERE a > 1".
          String rewritten = "SELECT " + String.join(",", selectedColumnNames)
            + " FROM (" + externalTableOptions.get("remote_query") + " ) AS dt1("
            + String.join(",", declaredColumnNames) + ")";
          if (!expression.isEmpty()) {
            rewritten = rewritten + " " + expression;
          }
          externalTableOptions.put("remote_query", rewritten);
        }
      }

      EndpointOperator insertRecordsFromFilesOp = createLogicalExternalTable(tableName,
          fieldList,
          externalFilePaths,
          createTableOptions,
          externalTableOptions);

      // Appended only after every step above succeeds.
      relList.add(insertRecordsFromFilesOp);
      return insertRecordsFromFilesOp;
    } catch (Exception e) {
      return null;
    }
  }
}
