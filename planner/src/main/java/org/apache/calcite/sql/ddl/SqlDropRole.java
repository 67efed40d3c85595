/*
 * Models DROP ROLE as a parse node that turns into a single delete-role operator. validate does
 * nothing, so the role name reaches the plan unchecked. The plan is labelled with the fixed kind
 * DROP ROLE.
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
 * A <code>DROP ROLE</code> command sent directly to the midadex
 */
public class SqlDropRole extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier roleName;


    public SqlDropRole(SqlParserPos pos, SqlIdentifier roleName) {
        // ifExists is always false; this statement has no IF EXISTS form here.
        super(new SqlSpecialOperator("DROP ROLE", SqlKind.OTHER_DDL), pos, false);
        this.roleName = roleName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(roleName);
    }

    @Override
    public String getStatementKind() {
        return "DROP ROLE";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // Uses the identifier's dotted text as the role name, at index 0 with null options.
        EndpointOperator deleteRoleOp = GenericEndpointOps.deleteRole(0, roleName.toString(), null);
        relList.add(deleteRoleOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * No resolution against the schema: an unknown role is not caught at validation.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }

}
