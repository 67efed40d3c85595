/*
 * Handles DROP GRAPH. validate checks that the name resolves to a graph object in the catalog.
 * getExecutionPlan emits one DeleteGraphOp that carries the full graph name and the options parsed
 * in the constructor.
 */
package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.DeleteGraphOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropGraph extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier graphName;
    /**
     * Parsed once from the graph option list and read only when the plan is built.
     */
    private final Map<String, String> optionsMap;

    public SqlDropGraph(SqlParserPos pos, SqlIdentifier graphName, SqlNodeList graphOptions) {
        super(new SqlSpecialOperator("DROP GRAPH", SqlKind.OTHER_DDL), pos, false);
        this.graphName = graphName;
        this.optionsMap = PlannerUtils.getMapOptions(graphOptions, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(graphName);
    }

    @Override
    public String getStatementKind() {
        // A fixed kind string that matches the operator name.
        return "DROP GRAPH";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // toString keeps every part of the identifier, so a qualified name reaches the operator in
        // dotted form.
        DeleteGraphOp deleteGraphOp = new DeleteGraphOp(0, graphName.toString(), optionsMap);
        relList.add(deleteGraphOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(
            TalrotixSchema rootSchema,
            Planner planner) {

        // The graph kind makes resolution look only for graph objects.
        NameUtils.resolveObject(graphName, rootSchema, object_info_kind.graph, false);
    }
}
