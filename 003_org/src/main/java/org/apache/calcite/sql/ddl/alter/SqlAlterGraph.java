/*
 * Represents ALTER GRAPH by wrapping an execute-function node. validate stores the root schema and
 * turns on merging of graph inputs in the shared planner settings. getExecutionPlan then validates
 * the wrapped node against that stored schema with a null planner and returns the wrapped node's
 * plan as its own. validate must therefore run before getExecutionPlan, or the wrapped node is
 * validated against a null schema.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.List;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.execute.SqlExecuteFunction;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlAlterGraph extends SqlDdl implements DirectSqlNodeExecution{

    final static Logger log = LoggerFactory.getLogger(SqlAlterGraph.class);

    /**
     * Must be a SqlExecuteFunction, since getExecutionPlan casts it without a check.
     */
    private final SqlNode executeFunctionNode;
    /**
     * Set only by validate and read by getExecutionPlan.
     */
    private TalrotixSchema rootSchema;

    public SqlAlterGraph(SqlParserPos pos, SqlNode executeFunctionNode) {
        super((new SqlSpecialOperator("ALTER GRAPH", SqlKind.OTHER_DDL)), pos);
        this.executeFunctionNode = executeFunctionNode;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(this.executeFunctionNode);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException,
            ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        ((SqlExecuteFunction)executeFunctionNode).validate(rootSchema, null);
        // The wrapped node's plan is returned unchanged, so this statement adds no operators of
        // its own.
        ExecutionPlan executionPlan = ((SqlExecuteFunction)executeFunctionNode).getExecutionPlan();
        return executionPlan;
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // The setting is made on the schema's planner settings and is not reset here, so the
        // wrapped function's later validation and planning run with it on.
        this.rootSchema.getQueryPlanner().getPlannerSettings().setMergeGraphInputs(true);
    }
}
