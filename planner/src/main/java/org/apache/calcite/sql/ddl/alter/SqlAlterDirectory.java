/*
 * Represents an ALTER DIRECTORY statement whose directory is named by a string literal rather than
 * an identifier. getExecutionPlan unwraps that literal and sends it with the update map and an
 * empty options map as a single endpoint operator. validate does nothing, so the directory is not
 * checked before planning.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterDirectory extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Expected to be a SqlCharStringLiteral; getExecutionPlan casts it without a check, so any
     * other node type throws there.
     */
    private final SqlNode directoryName;
    private final Map<String,String> updatesMap;

    public SqlAlterDirectory(SqlParserPos pos, SqlNode directoryName, Map<String,String> updatesMap) {
        super(new SqlSpecialOperator("ALTER DIRECTORY", SqlKind.OTHER_DDL), pos);
        this.directoryName = directoryName;
        this.updatesMap = updatesMap;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(directoryName);
    }
    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {

        List<EndpointOperator> relList = new ArrayList<>();
        // A fresh empty map on each call; this statement never passes options to the endpoint.
        Map<String, String> optionsMap = new HashMap<>();

        // toValue gives the literal's text without quotes, so '/data/in' is sent as /data/in; the
        // operator has id 0 and a null second argument.
        EndpointOperator alterDirectoryOp = GenericEndpointOps.alterDirectory(0, null, ((SqlCharStringLiteral)directoryName).toValue(), updatesMap, optionsMap);
        relList.add(alterDirectoryOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());

    }
    /**
     * Empty: neither the directory name nor the update keys are checked.
     */
    @Override
    public void validate( TalrotixSchema rootSchema, Planner planner) {
    }
}
