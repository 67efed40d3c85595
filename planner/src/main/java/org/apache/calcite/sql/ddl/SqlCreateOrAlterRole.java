/*
 * Builds the plan for CREATE ROLE or ALTER ROLE as a list of operators with consecutive ids. A
 * create adds a create-role operator first. A resource group clause, in either form, adds an
 * alter-role operator that sets the role's resource group. validate does nothing.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateOrAlterRole extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier roleName;
    public final SqlIdentifier resourceGroupName;
    public final boolean isAlter;

    public SqlCreateOrAlterRole(SqlParserPos pos, SqlIdentifier roleName, SqlIdentifier resourceGroupName, boolean isAlter) {
        super(new SqlSpecialOperator(isAlter ? "ALTER ROLE" : "CREATE ROLE", SqlKind.OTHER_DDL), pos);
        this.roleName = roleName;
        this.resourceGroupName = resourceGroupName;
        this.isAlter = isAlter;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(roleName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // Ids follow the order operators are added, e.g. CREATE ROLE with a resource group gives
        // ids 0 and 1, while ALTER ROLE with a group gives a single operator with id 0.
        Integer id = 0;

        if (!isAlter) {
            EndpointOperator createRoleOp = GenericEndpointOps.createRole(id, roleName.toString(), null);
            relList.add(createRoleOp);

            id++;
        }

        // A group identifier whose first part is empty is sent as the empty string instead of its
        // text.
        if (resourceGroupName != null) {
            EndpointOperator alterRoleOp = GenericEndpointOps.alterRole(
                id,
                roleName.toString(),
                "set_resource_group",
                resourceGroupName.names.get(0).length() == 0 ? "" : resourceGroupName.toString(),
                new HashMap<>()
            );
            relList.add(alterRoleOp);

            id++;
        }

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }
}
