/*
 * Represents a SHOW STREAM statement for a single monitor and runs through direct execution.
 * validate stores the root schema and looks the monitor name up as a monitor object.
 * getExecutionPlan builds one showTableMonitors operator for that name with all fields requested,
 * plus a six-column result row type built from the stored schema. validate must run before
 * getExecutionPlan.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for SQL SHOW STREAM statement.
 */
public class SqlShowTableMonitor extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier monitorName;
    /**
     * Passed to the operator and to the row type builder, so DESCRIBE changes both the operator
     * request and the result metadata.
     */
    boolean isDescribe;
	TalrotixSchema rootSchema;

    /** Creates a SqlShowTableMonitor. */
    public SqlShowTableMonitor(SqlParserPos pos, SqlIdentifier monitorName, boolean isDescribe) {
        super(new SqlSpecialOperator("SHOW STREAM", SqlKind.OTHER_DDL), pos);
        this.monitorName = monitorName;
        this.isDescribe = isDescribe;
    }

    /** Returns the operands to this call. */
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(monitorName);
    }

    @Override
    public ExecutionPlan getExecutionPlan()
    {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();

		// A fresh map is built on every call, so the flag never piles up in shared state.
		Map<String,String> options = new HashMap<>();
		options.put("show_all_fields", "true");
		// Id 0, with no input operator. The name list always holds just the one monitor name, as
		// text.
		EndpointOperator showTableMonitorsOp = GenericEndpointOps.showTableMonitors(
				0,
				null,
				isDescribe,
				ImmutableList.of(NameUtils.getIdentifierNameAsString(monitorName)),
				options);

		relList.add(showTableMonitorsOp);

		// The six monitor columns are reported under the STREAM_DEFINITION category.
		RelDataType finalRowtype = null;

		// Create the result row metadata

		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,
						isDescribe,
						ImmutableList.of(
				 "MONITOR_ID",
				 "TABLE_NAME",
				 "EVENT",
				 "INCREASING_COLUMN",
				 "FILTER_EXPRESSION",
				 "DATASINK_NAME"),
				 "STREAM_DEFINITION");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(),finalRowtype);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema=rootSchema;
		// The lookup result is not kept, and the plan uses the name as written.
		NameUtils.resolveObject(monitorName, rootSchema, object_info_kind.monitor, false);
	}

}
