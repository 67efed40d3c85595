/*
 * Represents an IMPORT MODEL statement naming a model with an optional registry, container, run
 * function and key options. The constructor turns the options into a map and adds a recreate flag
 * when the statement asked to replace the model. getExecutionPlan builds a plan of exactly one
 * generic import operator with id 0, and validate performs no checks.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlImportModel extends SqlDdl implements DirectSqlNodeExecution {

  // grammar components
  // ------------------
  public final SqlIdentifier model;
  public final SqlIdentifier registry;
  public final SqlNode container;
  public final SqlNode run_function;
  public final Map<String, String> options;

  public SqlImportModel(SqlParserPos pos, boolean replace, SqlIdentifier modelName, SqlIdentifier registry, SqlNode container, SqlNode run_function, SqlNodeList keyOptions) {
      super(new SqlSpecialOperator("IMPORT MODEL", SqlKind.OTHER_DDL), pos);
      this.model = modelName;
      this.registry = registry;
      this.container = container;
      this.run_function = run_function;
      // The put below requires the map returned here to accept additions.
      this.options = PlannerUtils.getMapOptions(keyOptions, true);
      // A replace request is passed on as the option recreate=true, and it overwrites any recreate
      // value given in the options list.
      if(replace)
          this.options.put("recreate", "true");
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(model);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    Integer id = 0;
    EndpointOperator importOp = GenericEndpointOps.importModel(id, model.toString(),
            registry != null ? registry.toString() : "",
            container != null ? ((SqlCharStringLiteral) container).toValue() : "",
            run_function != null ? ((SqlCharStringLiteral) run_function).toValue() : "", options);
    relList.add(importOp);
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
  }
}
