/*
 * Builds the parse node for dropping the statistics of one column of a table. validate must run
 * first: it rewrites temp table names, finds the qualified table name and replaces columnName with
 * the resolved column. getExecutionPlan then issues one clearStatistics step using those two
 * values.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code DROP STATISTICS} statement.
 */
public class SqlDropStatistics extends SqlDrop implements DirectSqlNodeExecution {

  /**
   * All Nodes
   */
  public final SqlIdentifier tableName;
  /**
   * Not final because validate replaces it with a resolved single-part identifier.
   */
  public SqlIdentifier columnName;

  /**
   * Properties
   */
  private String qualifiedTableName;


  public SqlDropStatistics(
          SqlParserPos pos,
          SqlIdentifier tableNames,
          SqlIdentifier columnName
  ) {
    super(new SqlSpecialOperator("DROP STATISTICS", SqlKind.OTHER_DDL), pos, false);
    this.tableName = tableNames;
    this.columnName = columnName;

  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(tableName, columnName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // Both arguments come from validate; without it, the table name is null and the column is
    // unresolved.
    EndpointOperator clearStatisticsOp = GenericEndpointOps.clearStatistics(0, qualifiedTableName, columnName.toString());
    relList.add(clearStatisticsOp);

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // Replace temp table names
    List<SqlIdentifier> tableNames = new ArrayList<>();
    // Wraps the single table identifier in a list because the temp-name helper works on lists.
    tableNames.add(tableName);
    NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());

    // May return null, and the branch below covers that case.
    TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, true, true ,true);
    if (table != null) {
      qualifiedTableName = table.getQualifiedTableName();
    } else {
      // Fallback when resolution returns null: [sales, orders] becomes "orders".
      qualifiedTableName = tableName.names.get(tableName.names.size() - 1);
    }

    // Resolve column name case sensitivity
    int size = columnName.names.size();
    // Takes only the last part of the column identifier, so [orders, amount] gives "amount".
    String unResolvedColumn = columnName.names.get(size  - 1);
    // The table can be null here when resolution failed above.
    String resolvedColumn = NameUtils.getResolvedColumn(table, planner, unResolvedColumn);

    // Replaces the parsed column with a one-part identifier at position ZERO, holding the resolved
    // column name.
    columnName = new SqlIdentifier(resolvedColumn, SqlParserPos.ZERO);
  }


}
