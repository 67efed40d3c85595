/*
 * Models CREATE DATABASE. getExecutionPlan builds a create_database_internal_request from the
 * database name and the options map, and wraps it in a GenericEndpointOperator for the
 * "/create/database" path. validate performs no checks, so the name reaches the plan unresolved.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.create_database_internal_request;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateDatabase extends SqlDdl implements DirectSqlNodeExecution {

    public final SqlIdentifier databaseName;
    /**
     * Always starts empty because the constructor takes no options. The field is public and the
     * map is mutable, so entries added before getExecutionPlan are included in the request.
     */
    public final Map<String, String> optionsMap;

    public SqlCreateDatabase(SqlParserPos pos, SqlIdentifier databaseName) {
        super(new SqlSpecialOperator("CREATE DATABASE", SqlKind.OTHER_DDL), pos);
        this.databaseName = databaseName;
        this.optionsMap = new HashMap<>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(databaseName);
    }

    @Override
    public String getStatementKind(){
        return getOperator().getName();
    };

    @Override
    public ExecutionPlan getExecutionPlan(){
        List<EndpointOperator> relList = new ArrayList<>();
        // The name is sent as its identifier text; multi-part names are joined with dots.
        create_database_internal_request crdb = new create_database_internal_request(databaseName.toString(), optionsMap);
        relList.add(new GenericEndpointOperator(
                0,
                crdb, "/create/database",
                new ArrayList<>(),
                new ArrayList<>(),
                new HashMap<String, String>(),
                false)
        );
        // The plan holds this single operator and an empty second list.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    };

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }

}
