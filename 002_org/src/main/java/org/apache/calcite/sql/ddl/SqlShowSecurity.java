/*
 * Represents a SHOW SECURITY statement for direct execution. The constructor converts the optional
 * list of user or role nodes into plain strings. validate only stores the root schema, and
 * getExecutionPlan uses that schema to build a fixed six-column result row type around a single
 * showSecurity operator. validate must therefore run before getExecutionPlan, because rootSchema
 * is null until then.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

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

public class SqlShowSecurity extends SqlDdl implements DirectSqlNodeExecution {

	public final SqlIdentifier userOrRoleName;
	public final List<SqlNode> userOrRoleNamesList;
	public final List<String> namesList;
	/**
	 * Set only by validate, and read when the result row type is built.
	 */
	private TalrotixSchema rootSchema;

	public SqlShowSecurity(SqlParserPos pos, SqlIdentifier userOrRoleName, List<SqlNode> userOrRoleNamesList) {
		super(new SqlSpecialOperator("SHOW SECURITY", SqlKind.OTHER_DDL), pos);
		this.userOrRoleName     = userOrRoleName;
		this.userOrRoleNamesList = userOrRoleNamesList;
		
		// Always non-null. When no name list was parsed it stays empty, and the operator receives
		// an empty list.
		namesList = new ArrayList<String>();
		if (userOrRoleNamesList == null || userOrRoleNamesList.size() <= 0 )
		{
			// Do nothing
		}
		else
		{
			for (int i = 0; i < userOrRoleNamesList.size(); i++)
			{
				// Each node is kept as its toString text, so a qualified identifier is kept in its
				// dotted form.
				namesList.add(userOrRoleNamesList.get(i).toString());
			}
		}
	}

	@Override
	public List<SqlNode> getOperandList() {
		// Only the single name is exposed as an operand, not the entries of userOrRoleNamesList.
		return ImmutableList.of(userOrRoleName);
	}

	@Override
	public String getStatementKind() {
		return "SHOW SECURITY";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();

		// The operator gets id 0 and the converted names, and its last argument is null.
		EndpointOperator showSecurityOp = GenericEndpointOps.showSecurity(
				0,
				namesList,
				null);    

		relList.add(showSecurityOp);

		RelDataType finalRowtype = null;
		
		// The describe flag is true, and the six columns are reported under the "DDL" category.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,
						true,
						ImmutableList.of("ENTITY", "TYPE", "ASSIGNMENT", "TARGET", "COLUMN", "FILTER"),
						"DDL");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	// Only keeps the schema, used for Direct Execution
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema=rootSchema;
	}

}
