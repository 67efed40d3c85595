/*
 * Wraps an execute-function node so that an ALTER GRAPH statement returns that node's plan.
 * validate must run first, because it stores the root schema and switches on merging of graph
 * inputs in the planner settings reached through that schema. getExecutionPlan then validates the
 * wrapped node against the stored schema, passing no planner, and returns its plan unchanged. The
 * wrapped node must be a SqlExecuteFunction, or the casts fail.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.List;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************
 * Class SqlAlterGraph
 *
 *      Compile to an alter graph plan.
 *      
 *****************************************************************************/

public class SqlAlterGraph extends SqlDdl implements DirectSqlNodeExecution {
    static final Logger log = LoggerFactory.getLogger(SqlAlterGraph.class);

    private final SqlNode executeFunctionNode;
    /**
     * Remains null until validate is called; getExecutionPlan passes it on to the wrapped node.
     */
    private TalrotixSchema rootSchema;


    public SqlAlterGraph(SqlParserPos pos, SqlNode node) {
        super(new SqlSpecialOperator("ALTER GRAPH", SqlKind.OTHER_DDL), pos);
        this.executeFunctionNode = node;
    }
    
	@Override
    public List<SqlNode> getOperandList() {
        // The single operand is the wrapped function node.
        return ImmutableList.of(executeFunctionNode);
    }

    public String getStatementKind() {
        return getOperator().getName();
    }


	@Override
	public ExecutionPlan getExecutionPlan()
			throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException,  MVUnderConstructionException {
		((SqlExecuteFunction)executeFunctionNode).validate(rootSchema, null);
		ExecutionPlan executionPlan = ((SqlExecuteFunction)executeFunctionNode).getExecutionPlan();		
		return executionPlan;
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema = rootSchema;
		// Changes planner settings reached through the root schema rather than this node's own
		// state, so the effect reaches beyond this statement.
		this.rootSchema.getQueryPlanner().getPlannerSettings().setMergeGraphInputs(true);
	}
}
