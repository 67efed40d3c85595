/*
 * Represents ALTER STREAM for a table monitor, carrying the monitor name and two string maps of
 * updates and options. getExecutionPlan wraps these in one AlterTableMonitorRequest and sends it
 * through a single generic endpoint operator with id 0 to the /alter/tablemonitor endpoint.
 * validate does nothing, so the monitor name is sent exactly as the node renders it.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.AlterTableMonitorRequest;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code ALTER STREAM} statement.
 */
public class SqlAlterTableMonitor extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlNode monitorName;
    /**
     * Passed unchanged into the request alongside options.
     */
    private final Map<String, String> updatesMap;
    private final Map<String, String> options;

    /** Creates a SqlAlterTableMonitor. */
    public SqlAlterTableMonitor(SqlParserPos pos, SqlNode monitorName, Map<String, String> updatesMap, Map<String, String> options) {
        super(new SqlSpecialOperator("ALTER STREAM", SqlKind.OTHER_DDL), pos);
        this.monitorName = monitorName;
        this.updatesMap = updatesMap;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(monitorName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // The monitor name is the node's string form, without any schema resolution.
        AlterTableMonitorRequest request =  new AlterTableMonitorRequest(monitorName.toString(), updatesMap, options);
        GenericEndpointOperator<AlterTableMonitorRequest> operator = new GenericEndpointOperator<>(0, request, "/alter/tablemonitor", ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
        relList.add(operator);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * No resolution or checking is done for this statement.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }
}
