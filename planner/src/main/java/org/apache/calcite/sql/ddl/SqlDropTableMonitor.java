/*
 * Models a DROP TABLE MONITOR statement as a parse node. validate resolves the name as a monitor
 * object. getExecutionPlan emits one clear-table-monitor operator with an empty options map.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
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
 * A <code>DROP TABLE MONITOR</code> command sent directly to the midadex
 */
public class SqlDropTableMonitor extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier monitorName;

    public SqlDropTableMonitor(SqlParserPos pos, SqlIdentifier monitorName) {
        // The operator is named DROP STREAM, and getStatementKind returns this name, so plans are
        // labelled DROP STREAM.
        super(new SqlSpecialOperator("DROP STREAM", SqlKind.OTHER_DDL), pos, false);
        this.monitorName = monitorName;
    }

    @SuppressWarnings("unchecked")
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
        // The identifier's dotted text is the monitor name. There is no predecessor operator, and
        // the options map is empty.
        EndpointOperator clearTableMonitorOp = GenericEndpointOps.clearTableMonitor(0, null, monitorName.toString(), new HashMap<>());
        relList.add(clearTableMonitorOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The last argument is false, matching the call SqlDropObject makes for contexts.
        NameUtils.resolveObject(monitorName, rootSchema, object_info_kind.monitor, false);
    }

}
