/*
 * Represents a SHOW or DESCRIBE FUNCTION statement for one named function. validate only stores
 * the root schema, without resolving the function name, and getExecutionPlan needs that schema for
 * the six-column row type, which makes validate a required earlier step. The plan is a single
 * ShowFunctionOp built from the flattened name and the describe flag.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowFunctionOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowFunction extends SqlDdl implements DirectSqlNodeExecution {

	public final SqlIdentifier functionName;
	/**
	 * Starts null and is set by validate; getExecutionPlan passes whatever value it holds at that
	 * time.
	 */
	TalrotixSchema rootSchema = null;
	boolean isDescribe;

	public SqlShowFunction(SqlParserPos pos, SqlIdentifier functionName, boolean isDescribe) {
		super(new SqlSpecialOperator("SHOW FUNCTION", SqlKind.OTHER_DDL), pos);
		this.functionName = functionName;
		this.isDescribe = isDescribe;
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(functionName);
	}
	
	 @Override
	  public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
	    writer.keyword(isDescribe ? "DESCRIBE" : "SHOW");
		writer.keyword("FUNCTION");
	    functionName.unparse(writer, 0, 0);
	  }

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}


	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		// Built directly rather than through GenericEndpointOps, with id 0 and null as the second
		// argument.
		ShowFunctionOp showSqlFunctionOp = new ShowFunctionOp(0, null, NameUtils.getIdentifierNameAsString(functionName), isDescribe);
		relList.add(showSqlFunctionOp);
		RelDataType finalRowtype = null;
		// FUNCTION_DEFINITION is the final argument; the columns cover the run command, its
		// arguments, file paths and WITH options.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, ImmutableList.of("FUNCTION_NAME",
				"MODE", "RUN_COMMAND", "RUN_COMMAND_ARGS", "FILE_PATHS","WITH_OPTIONS"), "FUNCTION_DEFINITION");
		
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema = rootSchema;
	}

}
