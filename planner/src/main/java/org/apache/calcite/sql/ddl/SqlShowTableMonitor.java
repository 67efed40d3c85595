/*
 * Represents SHOW or DESCRIBE of a single monitor as a directly executed DDL node. validate stores
 * the root schema and resolves the name as a monitor object. getExecutionPlan then asks one
 * endpoint operation for that monitor with all fields shown, and pairs it with a six-column
 * STREAM_DEFINITION row type built from the stored schema. validate must therefore run before the
 * plan is built.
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
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowTableMonitor extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier monitorName;
    boolean isDescribe;
    TalrotixSchema rootSchema; // set in validate()

    public SqlShowTableMonitor(SqlParserPos pos, SqlIdentifier monitorName, boolean isDescribe) {
        // The operator is named SHOW STREAM, so getStatementKind returns that for both SHOW and
        // DESCRIBE, while unparse writes MONITOR.
        super(new SqlSpecialOperator("SHOW STREAM", SqlKind.OTHER_DDL), pos);
        this.monitorName = monitorName;
        this.isDescribe = isDescribe;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(monitorName);
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // A fresh map is built on each call with show_all_fields set to true; the statement takes
        // no user options.
        Map<String, String> options = new HashMap<>();
        options.put("show_all_fields", "true");
        // The monitor name is sent as a one-element list in its string form.
        EndpointOperator showTableMonitorsOp = GenericEndpointOps.showTableMonitors(0, null, isDescribe, 
                                                ImmutableList.of(NameUtils.getIdentifierNameAsString(monitorName)), options);
        relList.add(showTableMonitorsOp);

        RelDataType finalRowtype = null;
        // isDescribe is passed here as well, so the row type follows the same flag the endpoint
        // operation receives.
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, 
                                                ImmutableList.of("MONITOR_ID", "TABLE_NAME", "EVENT", "INCREASING_COLUMN", "FILTER_EXPRESSION", "DATASINK_NAME"),
                                                "STREAM_DEFINITION");

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
    }

    
	@Override
	public void unparse(SqlWriter writer, final int leftPrec, final int rightPrec) {
        writer.keyword(isDescribe ? "DESCRIBE" : "SHOW");
        writer.keyword("MONITOR");
        monitorName.unparse(writer, 0, 0);
	}

	@Override
	public String getStatementKind() {
		return this.getOperator().getName();
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // The returned value is not kept; the plan uses the name as written in the identifier.
        NameUtils.resolveObject(monitorName, rootSchema, object_info_kind.monitor, false);
    }

    

}
