/*
 * Builds the parse node for dropping a resource group and turns it into a one-step execution plan.
 * There is no IF EXISTS support, and validate does nothing. The identifier's text is passed to the
 * delete operation as written, without being resolved or checked first.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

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
 * Parse tree for {@code DROP RESOURCE GROUP} statement.
 */
public class SqlDropResourceGroup extends SqlDrop  implements DirectSqlNodeExecution {

  /**
   * All Nodes
   */
  public final SqlIdentifier resourceGroupName;


  public SqlDropResourceGroup(
          SqlParserPos pos,
          SqlIdentifier resourceGroupName
  ) {
    // The if-exists flag is fixed to false because this statement takes no IF EXISTS clause.
    super(new SqlSpecialOperator("DROP RESOURCE GROUP", SqlKind.OTHER_DDL), pos, false);
    this.resourceGroupName = resourceGroupName;

  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(resourceGroupName);
  }

  @Override
  public String getStatementKind() {
    // Returns a literal string that matches the operator name given in the constructor.
    return "DROP RESOURCE GROUP";
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // Uses the raw identifier text as the group name, at index 0 and with a null third argument.
    EndpointOperator deleteResourceGroup = GenericEndpointOps.deleteResourceGroup(0, resourceGroupName.toString(), null);
    relList.add(deleteResourceGroup);

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  /**
   * Empty, so no name check happens before the plan is built.
   */
  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
  }

}
