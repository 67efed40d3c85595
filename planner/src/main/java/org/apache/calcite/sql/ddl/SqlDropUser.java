/*
 * Models DROP USER as a parse node that becomes one delete-user operator. validate is empty, so
 * the user name goes into the plan unchecked. The statement kind comes from the operator name,
 * DROP USER.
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
 * A <code>DROP USER</code> command sent directly to the midadex
 */
public class SqlDropUser extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier userName;

    public SqlDropUser(SqlParserPos pos, SqlIdentifier userName) {
        // There is no IF EXISTS form here; the flag is fixed at false.
        super(new SqlSpecialOperator("DROP USER", SqlKind.OTHER_DDL), pos, false);
        this.userName = userName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(userName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // The user name is the identifier's dotted text, sent with null options as the only
        // operator.
        EndpointOperator deleteUserOp = GenericEndpointOps.deleteUser(0, userName.toString(), null);
        relList.add(deleteUserOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * No schema lookup: any identifier passes validation.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }

}
