/*
 * Represents CREATE FUNCTION ENVIRONMENT with a name and a replace flag. Without replace, the plan
 * is a single create step numbered 0. With replace, it is a drop step 0 that tolerates a missing
 * environment, followed by create step 1, which takes the drop as its input. Validation does
 * nothing.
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
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * CREATE FUNCTION ENVIRONMENT.
 */
public class SqlCreateFunctionEnv extends SqlDdl implements DirectSqlNodeExecution {

  private final SqlIdentifier env_name;
  private final Map<String, String> options;
  boolean replace;

  public SqlCreateFunctionEnv(
      SqlParserPos pos,
      SqlIdentifier env_name,
      boolean replace) {
    super(new SqlSpecialOperator("CREATE FUNCTION ENVIRONMENT", SqlKind.OTHER_DDL), pos);
    this.env_name = env_name;
    this.replace = replace;
    this.options = new HashMap<>();
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(env_name);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // Starts at -1 so that the first increment always yields 0, whichever step comes first. For
    // example, replace=true gives steps 0 and 1, and replace=false gives step 0 only.
    int step_num = -1;
    if( replace )
    {
      HashMap<String, String> clear_env_opts = new HashMap<>();
      // As the option name states, the drop is told not to treat a missing environment as an
      // error, so replacing an environment that does not exist yet does not stop at this step.
      clear_env_opts.put("no_error_if_not_exists", "true");
      step_num++;
      EndpointOperator clea_env_op = GenericEndpointOps.dropFunctionEnv(step_num, null, env_name.toString(), clear_env_opts);
      relList.add(clea_env_op);
    }
    step_num++;
    // relList.get(0) is read only when replace is true, which is exactly when the drop operator
    // sits at that index.
    EndpointOperator create_env_op = GenericEndpointOps.createFunctionEnv(step_num, replace ? relList.get(0) : null, env_name.toString(), options);
    relList.add(create_env_op);
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override public void validate(TalrotixSchema rootSchema, Planner planner) {
  }
}
