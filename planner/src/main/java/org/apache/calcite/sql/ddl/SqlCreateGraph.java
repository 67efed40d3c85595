/*
 * Creates a graph by delegating to a wrapped execute-function node, which must be a
 * SqlExecuteFunction. validate stores the root schema and turns on graph-input merging.
 * getExecutionPlan then validates and plans the wrapped node with that schema. When the last
 * operator of the resulting plan is a CreateGraphOp, it adds the current schema, the recreate flag
 * and the directed flag to that operator; otherwise the plan is returned unchanged.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.List;
import java.util.Map;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.CreateGraphOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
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

public class SqlCreateGraph extends SqlDdl implements DirectSqlNodeExecution {
    static final Logger log = LoggerFactory.getLogger(SqlCreateGraph.class);

    private final boolean replaceable;
    private final boolean isDirectedGraph;
    // Set after construction by subclasses that build the call once their keys are known
    private SqlNode executeFunctionNode;
    /**
     * Set by validate and read by getExecutionPlan, so validate has to run first.
     */
    private TalrotixSchema rootSchema;

    public SqlCreateGraph(SqlParserPos pos, boolean replaceable, boolean isDirectedGraph, SqlNode executeFunctionNode) {
        super(new SqlSpecialOperator("CREATE GRAPH", SqlKind.OTHER_DDL), pos);
        this.replaceable = replaceable;
        this.isDirectedGraph = isDirectedGraph;
        this.executeFunctionNode = executeFunctionNode;
    }

    public SqlNode getFunctionNode() {
        return executeFunctionNode;
    }

    protected void setFunctionNode(SqlNode executeFunctionNode) {
        this.executeFunctionNode = executeFunctionNode;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(executeFunctionNode);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        ((SqlExecuteFunction) executeFunctionNode).validate(rootSchema, null);

        ExecutionPlan executionPlan = ((SqlExecuteFunction) executeFunctionNode).getExecutionPlan();
        // Only the last operator is checked, since that is taken to be the graph-creation step.
        EndpointOperator endpointOperator = executionPlan.getRelList().get(executionPlan.getRelList().size() - 1);
        if (endpointOperator instanceof CreateGraphOp) {
            Map<String, String> options = endpointOperator.getOptions();

            options.put("current_schema", rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
            endpointOperator.setOptions(options);

            // recreate mirrors replaceable as the text "true" or "false".
            options.put("recreate", replaceable ? "true" : "false");

            // The directed flag is only ever set to true here; an undirected statement leaves the
            // operator's own setting in place.
            if (isDirectedGraph) {
                ((CreateGraphOp) endpointOperator).setDirectedGraph(true);
            }
        }

        return executionPlan;
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // Merging of graph inputs is enabled on the shared planner settings before the wrapped
        // function is planned.
        this.rootSchema.getQueryPlanner().getPlannerSettings().setMergeGraphInputs(true);
    }
}
