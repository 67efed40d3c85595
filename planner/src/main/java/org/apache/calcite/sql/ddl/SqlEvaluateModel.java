/*
 * Represents an EVALUATE MODEL statement as a DDL node and turns it straight into an execution
 * plan, without relational planning. The constructor stores the model, source and destination
 * identifiers, the replica count and the deployment mode. getExecutionPlan packs all of these into
 * a single EvaluateModelOp with id 0 and wraps it in a plan whose statement kind is the operator
 * name.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.EvaluateModelOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlEvaluateModel extends SqlDdl implements DirectSqlNodeExecution {
  SqlIdentifier model;
  SqlIdentifier srcTable;
  SqlIdentifier destTable;
  Integer numReplica;
  String deploymentMode;

  public SqlEvaluateModel(SqlParserPos pos, SqlIdentifier modelName, SqlIdentifier srcTable, SqlIdentifier destTable, Integer numReplica, String deploymentMode) {
    super(new SqlSpecialOperator("EVALUATE MODEL", SqlKind.OTHER_DDL), pos);
    this.model = modelName;
    this.srcTable = srcTable;
    this.destTable = destTable;
    this.numReplica = numReplica;
    this.deploymentMode = deploymentMode;
  }

  @Override
  public List<SqlNode> getOperandList() {
    // Only the model identifier is exposed as an operand; the source and destination tables,
    // replica count and mode are left out of the operand list.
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
    Map<String,String> options = new HashMap<>();
    // Identifiers are passed in their toString form, so a qualified name arrives as a dotted
    // string. The second argument is null and the options map is empty.
    EvaluateModelOp evaluateModelOp = new EvaluateModelOp(id, null, model.toString(),
                                                   numReplica, srcTable.toString(), destTable.toString(),
                                                   deploymentMode, options);
    relList.add(evaluateModelOp);
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
  }

}
