/*
 * Represents a SHOW SYSTEM PROPERTIES statement for direct execution. The constructor keeps the
 * parsed options as a string map. validate stores the root schema, and getExecutionPlan passes the
 * options to a single showSystemProperties operator with a one-column result row type built from
 * that schema. Call validate first so the schema is available.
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowSystemProperties extends SqlDdl implements DirectSqlNodeExecution {
	
	/**
	 * Built once in the constructor and handed unchanged to the operator on every plan build.
	 */
	private final Map<String, String> optionsMap;
	/**
	 * Set only by validate.
	 */
	private TalrotixSchema rootSchema;

	public SqlShowSystemProperties(SqlParserPos pos, SqlNodeList optionsNode) {
		super(new SqlSpecialOperator("SHOW SYSTEM PROPERTIES", SqlKind.OTHER_DDL), pos);
		this.optionsMap = PlannerUtils.getMapOptions(optionsNode, true);
	}

	@Override
	public List<SqlNode> getOperandList() {
		// The statement has no identifier operands, and its options live only in optionsMap.
		return ImmutableList.of();
	}

	@Override
	public String getStatementKind() {
		return "SHOW SYSTEM PROPERTIES";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();

		EndpointOperator showPropsOp = GenericEndpointOps.showSystemProperties(
				0,
				optionsMap);    

		relList.add(showPropsOp);

		RelDataType finalRowtype = null;
		
		// The describe flag is false, and the one column is reported under the SYSTEM_PROPERTIES
		// category.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,
						false,
						ImmutableList.of("SYSTEM_PROPERTIES"),
						"SYSTEM_PROPERTIES");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	// Only keeps the schema, used for Direct Execution
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema=rootSchema;
	}

}
