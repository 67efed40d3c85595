/*
 * Represents a parsed SHOW GRAPH statement, with an optional describe form and options. There are
 * two constructors. One converts a parsed option node list into a map through
 * PlannerUtils.getMapOptions. The other takes a ready map and replaces null with an empty one.
 * validate stores the root schema and checks the name as a graph object, so a name that fails
 * resolution is caught before planning. getExecutionPlan emits one ShowGraphOp with the flattened
 * name, flag and options, and declares a row type of fourteen graph columns or a single DDL
 * column.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowGraphOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlShowGraph extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier graphName;
    private final boolean is_describe;
    private final Map<String,String> optionsMap;
    TalrotixSchema rootSchema;

    static final Logger log = LoggerFactory.getLogger(SqlShowGraph.class);
    public SqlShowGraph(final SqlParserPos pos, final SqlIdentifier graph_name,boolean is_describe, final SqlNodeList options) {
        super(new SqlSpecialOperator("SHOW GRAPH", SqlKind.OTHER_DDL), pos);
        this.graphName = graph_name;
        // Parsed option nodes are turned into a string map here, so the operator only ever sees a
        // map.
        this.optionsMap = PlannerUtils.getMapOptions(options, true);
        this.is_describe=is_describe;
    }

    public SqlShowGraph(final SqlParserPos pos, final SqlIdentifier graph_name,boolean is_describe, final
        Map<String,String> options
    ) {
        super(new SqlSpecialOperator("SHOW GRAPH", SqlKind.OTHER_DDL), pos);
        this.graphName = graph_name;
        // Null becomes an empty insertion-ordered map, so the operator always receives a map from
        // this constructor.
        this.optionsMap = options !=null?options:new LinkedHashMap<>();
        this.is_describe=is_describe;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(graphName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<EndpointOperator> relList = new ArrayList<>();

        // Id 0 and a null second argument are passed, like the other SHOW statements in this
        // package.
        final ShowGraphOp showGraphOp = new ShowGraphOp(0, null, NameUtils.getIdentifierNameAsString(graphName), is_describe,optionsMap);
        relList.add(showGraphOp);

        RelDataType finalRowtype = null;

    // The fourteen names run from GRAPH_NAME to ORIGINAL_REQUEST; the helper pairs them with DDL
    // and picks the columns using is_describe and the stored schema.
    finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,is_describe,ImmutableList.of(
            "GRAPH_NAME", "GRAPH_SERVER_ID", "DIRECTED", "NUM_NODES", "NUM_EDGES", "NUM_BYTES", "IS_PERSISTED", "IS_SYNC_DB", "GRAPH_OWNER_USER_NAME", "GRAPH_OWNER_RESOURCE_GROUP", "RESOURCE_CAPACITY", "IS_PARTITIONED", "HAS_INSERT_TABLE_MONITOR", "ORIGINAL_REQUEST"
      )
            ,"DDL");
    return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final Planner planner) {
        // The schema is saved before resolution, so it is set even if resolveObject then fails.
        this.rootSchema = rootSchema;
        // The identifier is looked up as a graph; a name of another kind does not satisfy this
        // check.
        NameUtils.resolveObject(graphName, rootSchema, object_info_kind.graph,false);
    }
}
