/*
 * Models EXPORT DATA, which exports an existing table, the result of a local query, or query
 * metrics. The constructor renames option keys. validate stores the root schema and resolves
 * names, and must run before getExecutionPlan, which reads rootSchema. For a local query, the plan
 * first materializes the query into a temporary table through a generated CREATE TABLE AS. It then
 * appends an export operator fed by the last operator and schedules that table in the clear list.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.CreateProjectionOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExportRecordsOp;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.SetOp;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.SqlCreateTable;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * A SqlExportData is a node of a parse tree that represents
 * a Export Data statement in planner.
 */
public class SqlExportData extends SqlCall implements DirectSqlNodeExecution {

  public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator(
            "EXPORT DATA", SqlKind.OTHER);

  private final SqlIdentifier tableName;
  private final Map<String, String> copyTableOptions;
  private final List<String> externalFilePaths;
  /**
   * Set by validate; getExecutionPlan depends on it for the default schema and the query planner.
   */
  private TalrotixSchema rootSchema;
  private final SqlNode localQuery;
  /**
   * Text of the remote query literal; null when no remote query was given.
   */
  private String remoteQuery;
  private final SqlNode condition;
  /**
   * Chooses between exporting query metrics and exporting records; it also controls which option
   * keys are renamed.
   */
  private final boolean isMetricsExport;

  public SqlExportData(SqlParserPos pos, boolean isMetricsExport, SqlIdentifier table, SqlNode localQuery,  SqlNode remoteQuery, SqlNode condition,
          List<String> externalFilePaths, Map<String, String> copyTableOptions) {
    super(pos);
    this.isMetricsExport = isMetricsExport;
    this.tableName = table;
    this.localQuery = localQuery;
    this.condition = condition;
    this.externalFilePaths = externalFilePaths;
    this.copyTableOptions = copyTableOptions;
    if(remoteQuery != null) {
      this.remoteQuery = ((SqlLiteral)remoteQuery).getValueAs(String.class);
    }

    // Option keys are rewritten to the names the export operators use, e.g. columns_to_load=a,b
    // becomes columns_to_export=a,b; file_type becomes format only for metrics export.
    Map<String, String> keyMap = new HashMap<>();
    keyMap.put("text_header_property_delimiter", "talrotix_header_delimiter");
    keyMap.put("columns_to_load", "columns_to_export");
    if (isMetricsExport) {
      keyMap.put("file_type", "format");
    }
    // Edits copyTableOptions in place, so the map passed in must be mutable; an absent source key
    // leaves the map unchanged.
    for (Map.Entry entry : keyMap.entrySet()) {
      if (copyTableOptions.containsKey(entry.getKey())) {
        copyTableOptions.put(entry.getValue().toString(), copyTableOptions.get(entry.getKey()));
        copyTableOptions.remove(entry.getKey());
      }
    }
  }

  @Override
  public SqlOperator getOperator() {
    return OPERATOR;
  }

  @Override
  public List<SqlNode> getOperandList() {
    return null;
  }

  @Override
  public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {

  }

  @Override
  public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
    ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
    String finalTableName = null;
    String schemaName = null;
    String defaultSchema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
    ExecutionPlan currentExecutionPlan = null;

    if(this.tableName != null) { //export table
      // Only the last two name parts are used, so db.s.t exports table t from schema s; any
      // earlier parts are ignored.
      if (tableName.names.size() > 1) {
        finalTableName = tableName.names.get(tableName.names.size() - 1);
        schemaName = tableName.names.get(tableName.names.size() - 2);
      } else {
        // A one-part name is taken as a table in the planner's default schema.
        finalTableName = tableName.toString();
        schemaName = defaultSchema;
      }
    } else if (this.localQuery != null) {
      TalrotixQueryPlanner queryPlanner = this.rootSchema.getQueryPlanner();
      schemaName = "sys_sql_temp";
      // A random suffix from 1 to Integer.MAX_VALUE - 2 (nextInt's bound is exclusive) gives each
      // export its own temporary table name in sys_sql_temp.
      finalTableName = "ExportOp_" + ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE - 1) ;
      SqlIdentifier tempTable = new SqlIdentifier(ImmutableList.of(schemaName, finalTableName), SqlParserPos.ZERO);
      // The local query becomes a CREATE TABLE sys_sql_temp.ExportOp_n AS query, planned by the
      // regular DDL handler so its operators can run ahead of the export.
      SqlNode createTable = new SqlCreateTable(SqlParserPos.ZERO, tempTable, null, false, false, new boolean[]{
            false,
            true,
            false,
            false,
            false
    }, SqlNodeList.EMPTY, SqlNodeList.EMPTY, new ArrayList(), new HashMap(), new HashMap(), null, null, SqlNodeList.EMPTY, this.localQuery);
      currentExecutionPlan = queryPlanner.ddlHandler(createTable);
      // The last operator produces the temporary table; projection and set operators have forced
      // materialization turned off so the export can read their output directly.
      EndpointOperator operator = currentExecutionPlan.getRelList().get(currentExecutionPlan.getRelList().size() - 1);
      if(operator instanceof CreateProjectionOp) {
        ((CreateProjectionOp) operator).setForceMaterialization(false);
      }
      else if(operator instanceof SetOp) {
        ((SetOp) operator).setForceMaterialization(false);
      }
      relList.addAll(currentExecutionPlan.getRelList());

    }

    // The export reads from the last operator planned so far, or from no input when an existing
    // table is exported and relList is still empty.
    EndpointOperator exportOp = null;
    if(isMetricsExport) {
      if (!this.externalFilePaths.isEmpty()) {
        this.copyTableOptions.put("filepath", String.join(",", this.externalFilePaths));
      }
      if (this.condition != null) {
        SqlPrettyWriter sqlWriter = new SqlPrettyWriter(SqlWriterConfig.of().withDialect(CalciteSqlDialect.DEFAULT).withQuoteAllIdentifiers(false));
        this.condition.unparse(sqlWriter, 0, 0);
        // The WHERE condition is rendered as SQL with the default Calcite dialect and sent as the
        // "expression" option.
        String whereString = this.condition.toSqlString(CalciteSqlDialect.DEFAULT).toString();
        this.copyTableOptions.put("expression", whereString);
      }
      exportOp =  GenericEndpointOps.exportQueryMetrics(0, relList.size() > 0 ? relList.get(relList.size()-1) : null, this.copyTableOptions, false);
      relList.add(exportOp);
    } else {
      exportOp = new ExportRecordsOp(0, relList.size() > 0 ? relList.get(relList.size()-1) : null, schemaName + "." + finalTableName,this.remoteQuery , this.externalFilePaths, this.copyTableOptions, false);
      relList.add(exportOp);
    }
    if(currentExecutionPlan != null) {
      // The temporary table is added as a new clear-list entry so it is dropped after the plan
      // runs.
      currentExecutionPlan.getClearTableList().add(ImmutableList.of(schemaName + "." + finalTableName));
      // With an unmaterialized input, the entries are copied into mutable lists; the previous
      // entry's tables then move into the last one and the previous entry is emptied, e.g.
      // [[a],[b],[tmp]] becomes [[a],[],[tmp,b]].
      if(exportOp != null && exportOp.getInput() != null && !exportOp.getInput().isMaterialized()) {
        List<List<String>> newClearTableList = new ArrayList<>();
        for(List<String> oldList : currentExecutionPlan.getClearTableList()) {
          newClearTableList.add(new LinkedList<>(oldList));
        }
        int size = newClearTableList.size();
        List<String> prevClearList = newClearTableList.get(size-2);
        newClearTableList.get(size-1).addAll(prevClearList);
        prevClearList.clear();
        currentExecutionPlan.setClearTableList(newClearTableList);
      }
      // The returned plan keeps the CREATE TABLE plan's query text, clear, base table and view
      // lists, logical plan and parametrized flag, with the export operator added at the end.
      return new ExecutionPlan(this.rootSchema.getQueryPlanner().getQuery(), relList, currentExecutionPlan.getClearTableList(), currentExecutionPlan.getBaseTableList(), currentExecutionPlan.getBaseViewList(), new ArrayList(), this.getStatementKind(), currentExecutionPlan.getLogicalPlan(), currentExecutionPlan.getLogicalPlan(), null, currentExecutionPlan.isParametrized());
    }
    // Table exports need no temporary table, so the plan has an empty clear list.
    return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
  }

  @Override
  public String getStatementKind() {
    return "EXPORT DATA";
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    this.rootSchema = rootSchema;
    if(this.tableName != null) {
      // Only a named table is resolved; query and metrics exports skip this, but their options are
      // still resolved against the schema.
      NameUtils.resolveNewObject(this.tableName, rootSchema, false);
    }
    NameUtils.resolveOptions(this.copyTableOptions, rootSchema);
  }
}

// End SqlExportData.java
