/*
 * Represents an ALTER CREDENTIAL statement. validate checks that the name resolves as a credential
 * object; getExecutionPlan sends the name, the new property map and the options as a single
 * alterCredential endpoint operator. No other state is kept, so the plan depends only on what the
 * constructor received.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterCredential extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlIdentifier credentialName;
    /**
     * Holds the properties to set on the credential, passed to the endpoint as given.
     */
    private final Map<String, String> newCredentialProperties;
    private final Map<String, String> options;

    public SqlAlterCredential(SqlParserPos pos, SqlIdentifier credentialName,
            Map<String, String> newCredentialProperties, Map<String, String> options) {
        super(new SqlSpecialOperator("ALTER CREDENTIAL", SqlKind.OTHER_DDL), pos);
        this.credentialName = credentialName;
        this.newCredentialProperties = newCredentialProperties;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The credential name is the only operand; the property and option maps are not exposed as
        // nodes.
        return ImmutableList.of(credentialName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan(){
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        // The only operator in the plan has id 0, and the name is sent in its identifier toString
        // form.
        EndpointOperator alterCredentialOp = GenericEndpointOps.alterCredential(0, credentialName.toString(),
                newCredentialProperties, options);
        relList.add(alterCredentialOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The resolved object is discarded, so this call only checks that the name exists as a
        // credential.
        NameUtils.resolveObject(credentialName, rootSchema, object_info_kind.credential, false);
    }

}
