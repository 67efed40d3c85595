/*
 * Represents a SHOW RESOURCE GROUP statement that runs through direct execution instead of normal
 * query planning. The constructor turns the parsed option list into a string map. getExecutionPlan
 * adds display flags to that map and wraps a single showResourceGroup endpoint operator in a plan.
 * validate does nothing, so the plan depends only on what the parser supplied.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowResourceGroup extends SqlDdl implements DirectSqlNodeExecution {

	/**
	 * May be null when no group is named. In that case the operator receives an empty string and
	 * the default group stays listed.
	 */
	public final SqlIdentifier resourceGroupName;
	public final Map<String, String> resourceOptions;
	public final boolean isDescribe;


	public SqlShowResourceGroup(SqlParserPos pos, SqlIdentifier resourceGroupName,
			SqlNodeList resourceOptions, boolean isDescribe) 
	{
		super(new SqlSpecialOperator("SHOW RESOURCE GROUP", SqlKind.OTHER_DDL), pos);
		this.resourceGroupName      = resourceGroupName;
		// The options are held as a map so getExecutionPlan can add its own display flags next to
		// the user's options.
		this.resourceOptions        = PlannerUtils.getMapOptions(resourceOptions, true);
		this.isDescribe             = isDescribe;
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(resourceGroupName);
	}

	@Override
	public String getStatementKind() {
		return "SHOW RESOURCE GROUP";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();

		// Naming a specific group turns off listing of the default group.
		if(resourceGroupName != null)
		{
			resourceOptions.put("show_default_group", "false");
		}

		// A plain SHOW hides default values, and only the DESCRIBE form keeps them.
		if(!isDescribe)
		{
			resourceOptions.put("show_default_values", "false");
		}

		// These puts write into the field's own map, so the flags stay in it after the call and
		// are present again on any later call.
		resourceOptions.put("show_ranking", "true");
		// Operator id 0 is the only operator in the plan. No input operator is given.
		EndpointOperator showResourceGroup = GenericEndpointOps.showResourceGroup(
				0,
				resourceGroupName != null ? resourceGroupName.toString() : "",
						isDescribe,
						resourceOptions);

		relList.add(showResourceGroup);

		// No row type is passed here, unlike the other SHOW statements that build one from the
		// schema.
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}

	// Dummy method, used for Direct Execution
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
	}

	

}
