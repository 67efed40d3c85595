/*
 * Represents EXECUTE ENDPOINT with two operands, an endpoint name and a JSON payload, and builds a
 * one-operator execution plan from them. validate must run before getExecutionPlan, because it
 * stores the schema whose query planner supplies the query text. Without that call rootSchema
 * stays null and building the plan throws a NullPointerException. Both operands are cast to
 * SqlCharStringLiteral, so they must be character string literals or the cast fails.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlExecuteEndpoint extends SqlCall implements DirectSqlNodeExecution {

  public static final String EXECUTE_ENDPOINT = "EXECUTE ENDPOINT";

  private TalrotixSchema rootSchema = null;

  private final SqlNode endpointName;
  private final SqlNode endpointJson;

  public SqlExecuteEndpoint(SqlParserPos pos, SqlNode endpointName, SqlNode endpointJson) {
    super(pos);
    this.endpointName = endpointName;
    this.endpointJson = endpointJson;
  }

  @Nonnull
  @Override
  public SqlOperator getOperator() {
    // A new operator instance is built on every call, and its name also serves as the statement
    // kind.
    return new SqlSpecialOperator(EXECUTE_ENDPOINT, SqlKind.PROCEDURE_CALL);
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(endpointName, endpointJson);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> operatorList = new ArrayList<>();
    List<List<String>> clearTableList = new ArrayList<>();
    List<String> baseTableList = new ArrayList<>();
    List<String> baseViewList = new ArrayList<>();
    List<String> newObjectsList = new ArrayList<>();

    // The operator gets id 0 and an empty options map; toValue yields each literal's string
    // content.
    EndpointOperator execOp = GenericEndpointOps.executeEndpoint(0, 
                                                                 ((SqlCharStringLiteral)endpointName).toValue(), 
                                                                 ((SqlCharStringLiteral)endpointJson).toValue(), 
                                                                 new HashMap<String, String>());
    operatorList.add(execOp);
    // The clear-table, base-table, base-view and new-object lists are all passed empty. The
    // statement kind is written as the literal, which matches what getStatementKind returns.
    ExecutionPlan executionPlan = new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(),
                                                    operatorList, clearTableList, baseTableList, baseViewList, newObjectsList, "EXECUTE ENDPOINT", null, null, null, false);
    return executionPlan;
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    this.rootSchema = rootSchema;
  }

}
