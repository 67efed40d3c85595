/*
 * Builds the parse node for dropping a schema, with optional IF EXISTS and CASCADE. The
 * constructor stores both flags and copies IF EXISTS into the options map. validate checks the
 * schema name and, when materialized-view rewriting is on, removes registry entries under that
 * schema. getExecutionPlan then issues one ClearTableOp carrying the cascade flag.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixMvRegistry;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse Tree for DROP SCHEMA statement
 */
public class SqlDropSchema extends SqlDrop implements DirectSqlNodeExecution {

  /**
   * All Nodes
   */
  public final SqlIdentifier schemaName;

  /**
   * Properties
   */
  public final boolean cascade;
  /**
   * Holds only "no_error_if_not_exists"; the cascade flag goes to the operator as an argument
   * instead.
   */
  public final Map<String, String> optionsMap;


  public SqlDropSchema(SqlParserPos pos,
                       SqlIdentifier schemaName,
                       SqlLiteral ifExists,
                       SqlLiteral cascade) {
    super(new SqlSpecialOperator("DROP SCHEMA", SqlKind.OTHER_DDL), pos, ifExists.toString().equalsIgnoreCase("TRUE"));
    this.schemaName = schemaName;
    // A null cascade literal counts as no CASCADE.
    this.cascade = cascade != null && cascade.toString().equalsIgnoreCase("true");

    this.optionsMap = new HashMap<>();
    optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(schemaName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // The fifth argument is true here, while the procedure, table and view drops pass false;
    // cascade is passed through as given.
    EndpointOperator clearTableOp = new ClearTableOp(0, null, schemaName.toString(), optionsMap, true, cascade);
    relList.add(clearTableOp);

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // Passes !ifExists, so how strictly a missing schema is treated follows the IF EXISTS clause.
    NameUtils.resolveSchema(schemaName, 0, rootSchema, !ifExists, true);
    // Registry entries are removed during validation, before the drop plan runs, and only when MV
    // rewriting is enabled.
    if (rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv()) {
      TalrotixMvRegistry.getInstance(
              rootSchema.getQueryPlanner().getEndpointOptions(),
              TalrotixQueryPlanner.getConfigProps(),
              null
              ).removeStartsWith(schemaName.getSimple());
    }
  }
}
