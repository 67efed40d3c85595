/*
 * Models a CREATE CREDENTIAL statement holding a name, type, identity, secret and options, with OR
 * REPLACE folded into the options as "recreate". getExecutionPlan sends these values unchanged as
 * one credential endpoint operator. validate resolves only the credential name as a new object;
 * type, identity and secret are not checked here.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlCreateCredential extends SqlDdl implements DirectSqlNodeExecution {

    static final Logger log = LoggerFactory.getLogger(SqlCreateCredential.class);
    public static final String CREDENTIAL = "CREATE CREDENTIAL";
    private final SqlIdentifier credential_name;
    private final String type;
    private final String identity;
    /**
     * Held as plain text exactly as given and passed to the plan operator without change.
     */
    private final String secret;
    /**
     * Caller-supplied map, not copied; the constructor may add "recreate" to it.
     */
    private final Map<String, String> optionsMap;

    public SqlCreateCredential(SqlParserPos pos, boolean replaceable, SqlIdentifier credential_name, String type, String identity, String secret, Map<String, String> optionsMap) {
        super(new SqlSpecialOperator("CREATE CREDENTIAL", SqlKind.OTHER_DDL), pos);
        this.credential_name = credential_name;
        this.type = type;
        this.identity = identity;
        this.secret = secret;
        this.optionsMap = optionsMap;
        // OR REPLACE is carried as recreate=true in the same map that goes into the plan.
        if (replaceable) {
            this.optionsMap.put("recreate", "true");
        }
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(credential_name);
    }

    @Override
    public String getStatementKind() { return getOperator().getName(); }

    @Override
    public ExecutionPlan getExecutionPlan(){
        List<EndpointOperator> relList = new ArrayList<>();
        EndpointOperator createCredentialOp = GenericEndpointOps.createCredential(
                0,
                null,
                credential_name.toString(),
                type,
                identity,
                secret,
                optionsMap
        );
        relList.add(createCredentialOp);
        // The plan holds one operator and an empty second list.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    };

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Only the name is resolved; the options are not passed to resolveOptions, unlike catalog
        // and data source.
        NameUtils.resolveNewObject(credential_name, rootSchema, false);
    }

}
