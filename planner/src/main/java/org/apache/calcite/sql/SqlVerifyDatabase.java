/*
 * Represents a parsed VERIFY DATABASE statement that carries an options map and runs directly.
 * getExecutionPlan wraps the options in an AdminVerifyDbRequest and sends it to the
 * "/admin/verifydb" endpoint through a one-operator plan.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.AdminVerifyDbRequest;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlVerifyDatabase extends SqlCall implements DirectSqlNodeExecution {

  public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("VERIFY DATABASE", SqlKind.OTHER);

  /**
   * Options from the statement, passed to the request as they are.
   */
  private final Map<String, String> options;

  public SqlVerifyDatabase(SqlParserPos pos, Map<String, String> options) {
    super(pos);
    this.options = options;
  }

  @Override
  public SqlOperator getOperator() {
    return OPERATOR;
  }

  @Override
  public List<SqlNode> getOperandList() {
    return null;
  }

  @Override public ExecutionPlan getExecutionPlan() {
    AdminVerifyDbRequest request = new AdminVerifyDbRequest(options);
    ArrayList<EndpointOperator> relList = new ArrayList<>();

     // The operator sends the request to the "/admin/verifydb" endpoint path, with empty lists, an
     // empty map and false for its other arguments.
     GenericEndpointOperator<AdminVerifyDbRequest> operator =
                new GenericEndpointOperator<AdminVerifyDbRequest>
                  (0,request,"/admin/verifydb", ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
     relList.add(operator);
    // The plan has a single operator and an empty second list, and it is tagged with the statement
    // kind "VERIFY DATABASE".
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override public String getStatementKind() {
    return "VERIFY DATABASE";
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
  }
}
