/*
 * Models DROP RESOURCE GROUP as a parse node that always yields a one-operator plan. No validation
 * runs, so the name is passed on as written. getExecutionPlan sends the identifier text to a
 * delete-resource-group operator labelled DROP RESOURCE GROUP.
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
 * A <code>DROP RESOURCE GROUP</code> command sent directly to the midadex
 */
public class SqlDropResourceGroup extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier resourceGroupName;

    public SqlDropResourceGroup(SqlParserPos pos, SqlIdentifier resourceGroupName) {
        // IF EXISTS is not supported, so the flag is always false.
        super(new SqlSpecialOperator("DROP RESOURCE GROUP", SqlKind.OTHER_DDL), pos, false);
        this.resourceGroupName = resourceGroupName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(resourceGroupName);
    }

    @Override
    public String getStatementKind() {
        return "DROP RESOURCE GROUP";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // The identifier's toString gives its parts joined by dots, for example "rg1" or "a.b".
        // The third argument is null, so no options accompany the request.
        EndpointOperator deleteResourceGroup = GenericEndpointOps.deleteResourceGroup(0, resourceGroupName.toString(), null);
        relList.add(deleteResourceGroup);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * Intentionally no checks: the name is not looked up in the schema before the plan is built.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }

}
