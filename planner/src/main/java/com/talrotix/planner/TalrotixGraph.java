/*
 * Exposes a stored graph as a Calcite table whose row type is rebuilt from the graph's recorded
 * create statement. getRowType reads the first original request JSON from the ShowGraphResponse,
 * reparses its SQL, and converts each NODES and EDGES input query into a RelNode. It then builds a
 * GraphRecordType with one merged vertex field and one merged edge field. When there are several
 * vertex or edge inputs, each is projected onto the merged type and the projections are unioned,
 * so getVertexRel and getEdgeRel return one rel each. Those getters and getGraphDelimiter see data
 * only after getRowType has run, since only it fills vertexRels, edgeRels and delimiter.
 */
package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.midadex.protocol.ShowGraphResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.type.EdgeRecordType;
import org.apache.calcite.rel.type.GraphRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rel.type.VertexRecordType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlInputTablesOperator;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.ddl.SqlCreateGraph;
import org.apache.calcite.sql.ddl.SqlExecuteFunction;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixGraph extends AbstractTable {

    final static Logger log = LoggerFactory.getLogger(TalrotixGraph.class);

    private String graphName = "";
    private final TalrotixQueryPlanner queryPlanner;
    ShowGraphResponse graphResponse;
    /**
     * Filled by getRowType: one rel per vertex input, then replaced by a single projection or
     * union when there were several inputs.
     */
    List<RelNode> vertexRels;
    List<RelNode> edgeRels;
    /**
     * Set from the label_delimiter option of the create statement; stays empty when that option is
     * absent.
     */
    String delimiter;

    public TalrotixGraph(TalrotixQueryPlanner queryPlanner, String graphName, ShowGraphResponse graphResponse) {
        this.graphName = graphName;
        this.queryPlanner = queryPlanner;
        this.graphResponse = graphResponse;
        vertexRels = new ArrayList<>();
        edgeRels = new ArrayList<>();
        delimiter = "";
    }

    /**
     * getGraphNames and getIsPartitioned are read as parallel lists, so the graph's position in
     * the names list picks its flag; false when there is no response or the name is not listed.
     */
    public boolean isDistributedGraph() {
        if (graphResponse != null) {
            int index = graphResponse.getGraphNames().indexOf(graphName);

            if (index > -1) {
                return graphResponse.getIsPartitioned().get(index);
            }
        }
        return false;
    }

    /**
     * Same parallel-list lookup as isDistributedGraph, reading getIsPersisted instead.
     */
    public boolean isPersisted() {
        if (graphResponse != null) {
            int index = graphResponse.getGraphNames().indexOf(graphName);

            if (index > -1) {
                return graphResponse.getIsPersisted().get(index);
            }
        }
        return false;
    }

    public String getGraphDelimiter() {
        return delimiter;
    }

    /**
     * Returns null when there is no graph response; otherwise the returned type always has exactly
     * two fields, whatever the number of vertex and edge inputs.
     */
    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        List<RelDataTypeField> graphFields = new ArrayList<>();
        if (graphResponse != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Only the first original request is read; it is expected to be a JSON object with
                // a "statement" text and an optional "options" object.
                JsonNode jsonNode = mapper.readTree(graphResponse.getOriginalRequest().get(0));
                JsonNode statementsNode = jsonNode.get("statement");
                JsonNode optionsNode = jsonNode.get("options");

                // Without a statement nothing is reparsed, and the type is built from whatever the
                // rel lists already hold.
                if (statementsNode != null) {
                    String sqlRequest = statementsNode.textValue();
                    // Cleared so that repeated calls to getRowType rebuild the lists instead of
                    // appending to them.
                    vertexRels.clear();
                    edgeRels.clear();
                    // Saved so the outer finally can restore it after a current_schema override,
                    // even when parsing fails.
                    String originalSchema = queryPlanner.getPlannerSettings().getDefaultSchema();
                    try {
                    if (optionsNode != null && optionsNode.isObject()) {
                        JsonNode currentSchemaNode = optionsNode.get("current_schema");

                        // A non-empty current_schema replaces the planner's default schema, so
                        // unqualified names in the statement resolve against the schema recorded
                        // with the request.
                        if (currentSchemaNode != null && !currentSchemaNode.asText().isEmpty()) {
                            queryPlanner.getPlannerSettings().setDefaultSchema(currentSchemaNode.asText());
                        }
                    }

                    TalrotixPlannerImpl talrotixPlanner = new TalrotixPlannerImpl(queryPlanner.getCalciteFrameworkConfig(), queryPlanner.getPlannerSettings());

                    // Eliminate ';' from the end of sql request as parser will not parse
                    sqlRequest = sqlRequest.trim();
                    // Trailing semicolons are stripped after trimming; for example "CREATE ... ;;"
                    // becomes "CREATE ... ".
                    while (sqlRequest.endsWith(";")) {
                        sqlRequest = sqlRequest.substring(0, sqlRequest.length() - 1);
                    }

                    // The casts assume the statement parses to a create-graph with a function
                    // node; any other statement throws, and the catch below turns that into a
                    // RuntimeException.
                    SqlCreateGraph createGraphSql = (SqlCreateGraph) talrotixPlanner.parse(sqlRequest);
                    SqlExecuteFunction sqlExecuteFunction = (SqlExecuteFunction) createGraphSql.getFunctionNode();

                    // Extract VERTICES and EDGES from create graph sql tree
                    SqlCall functionCall = sqlExecuteFunction.getFunctionCall();
                    // The first operand of the function call holds the named arguments that the
                    // loop below walks.
                    SqlCall operatorCall = (SqlCall) functionCall.getOperandList().get(0);

                    List<SqlNode> vertexes = new ArrayList<>();
                    List<SqlNode> edges = new ArrayList<>();

                    // First extract vertexes and edges from sql statement
                    for (SqlNode sqlNode : operatorCall.getOperandList()) {
                        if (sqlNode instanceof SqlCall) {
                        } else {
                            continue;
                        }

                        // Only named arguments are handled: operand 0 is the value and operand 1
                        // the argument name.
                        if (((SqlCall) sqlNode).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                            SqlNode aliasName = ((SqlCall) sqlNode).getOperandList().get(1);
                            SqlNode input = ((SqlCall) sqlNode).getOperandList().get(0);

                            if (input instanceof SqlCall && ((SqlCall) input).getOperator() instanceof SqlInputTablesOperator) {

                                // Names are matched case-insensitively, and repeated NODES or
                                // EDGES arguments accumulate their input tables.
                                if (aliasName.toString().equalsIgnoreCase("NODES")) {
                                    vertexes.addAll(((SqlCall) input).getOperandList());
                                }

                                else if (aliasName.toString().equalsIgnoreCase("EDGES")) {
                                    edges.addAll(((SqlCall) input).getOperandList());
                                }
                            } 

                            else if (input instanceof SqlCall && aliasName.toString().equalsIgnoreCase("OPTIONS")) {
                                List<SqlNode> operandList = ((SqlCall) input).getOperandList();
                                // OPTIONS operands become a string map; only label_delimiter is
                                // used here.
                                Map<String, String> options = PlannerUtils.getMapOptions(SqlNodeList.of(SqlParserPos.ZERO, operandList), true);
                                if (options.containsKey("label_delimiter")) {
                                    delimiter = options.get("label_delimiter");
                                }
                            }
                        }
                    }

                    // Now use sql to Rel conversion on each vertex and edge sql node to extract vertex and edge rel

                    // We want to plan all Rels regardless of current planner state(during execution or planning graph)
                    // so change graph planning state to false
                    queryPlanner.getPlannerSettings().setIsInPlanningGraph(false);
                    // The inner finally sets the planning flag back to true even when a conversion
                    // throws.
                    try {
                    for (SqlNode vertex :  vertexes) {
                        // The same planner instance serves every input, so it is put back into
                        // parsed state before each conversion.
                        talrotixPlanner.setParsedState();
                        // The first operand of each input entry is the query that gets converted
                        // to a rel.
                        RelNode rel = queryPlanner.sqlTreeToRel(talrotixPlanner, ((SqlBasicCall)vertex).getOperandList().get(0));
                        vertexRels.add(rel);
                    }

                    for (SqlNode edge :  edges) {
                        talrotixPlanner.setParsedState();
                        RelNode rel = queryPlanner.sqlTreeToRel(talrotixPlanner, ((SqlBasicCall)edge).getOperandList().get(0));
                        edgeRels.add(rel);
                    }

                    } finally {
                    queryPlanner.getPlannerSettings().setIsInPlanningGraph(true);
                    }
                    } finally {
                    // The schema is restored only when a saved value exists and the current
                    // default differs from it.
                    if (originalSchema != null && !originalSchema.equals(queryPlanner.getPlannerSettings().getDefaultSchema())) {
                        queryPlanner.getPlannerSettings().setDefaultSchema(originalSchema);
                    }
                    }
                }
            }
            catch (Exception e) {
                // Any parse or conversion failure surfaces as a RuntimeException carrying only the
                // original message.
                throw new RuntimeException(e.getMessage());
            }

            // The counter is shared by the vertex and edge loops, so names and indexes run on: two
            // vertex rels and one edge rel give vertex_fields_0, vertex_fields_1 and
            // edge_fields_2.
            int i = 0;
            // Extract rowtype from Vertex Rels and create vertex record type
            for (RelNode vertexRel : vertexRels) {
                // A rel without a vertex id field is left out of the type but stays in vertexRels.
                if (PlannerUtils.getVertexIdFieldIndex(vertexRel.getRowType().getFieldNames()) != -1) {
                    VertexRecordType vertexRecordType = VertexRecordType.createVertexType(vertexRel.getRowType().getFieldList(), relDataTypeFactory);
                    graphFields.add(new RelDataTypeFieldImpl("vertex_fields_" + i, i, vertexRecordType));
                    i++;
                }
            }

            // Extract rowtype from Edge Rels and create edge record type
            for (RelNode edgeRel : edgeRels) {
                // An edge needs both a source id and a target id field to enter the type.
                if (PlannerUtils.getEdgeSrcIdFieldIndex(edgeRel.getRowType().getFieldNames()) != -1 &&
                        PlannerUtils.getEdgeTgtIdFieldIndex(edgeRel.getRowType().getFieldNames()) != -1) {
                    List<RelDataTypeField> edgeFields = new ArrayList<>(edgeRel.getRowType().getFieldList());
                    EdgeRecordType edgeRecordType = EdgeRecordType.createEdgeType(edgeFields, relDataTypeFactory);
                    graphFields.add(new RelDataTypeFieldImpl("edge_fields_" + i, i, edgeRecordType));
                    i++;
                }
            }

            // This intermediate type only serves to derive the merged vertex and edge types below.
            GraphRecordType graphRecordType = new GraphRecordType(graphName, graphFields);

            // Now we need to create an equivalent rowtype so:
            // Vertex consists of all the fields it should have and it can be chosen according to RexFieldAccess
            // In case graph has only one type of vertex, just generate its rowtype
            // Edge consists of all the fields it should have and it can be chosen according to RexFieldAccess
            // In case graph has only one type of edge, just generate its rowtype
            List<RelDataTypeField> graphFields2 = new ArrayList<>();
            VertexRecordType vertexRecordType = graphRecordType.getVertexType(ImmutableList.of(), relDataTypeFactory);
            EdgeRecordType edgeRecordType = graphRecordType.getEdgeType(ImmutableList.of(), relDataTypeFactory);
            // The fixed names and positions vertex_fields_0 and edge_fields_1 hold no matter how
            // many inputs the graph has.
            graphFields2.add(new RelDataTypeFieldImpl("vertex_fields_0", 0, vertexRecordType));
            graphFields2.add(new RelDataTypeFieldImpl("edge_fields_1", 1, edgeRecordType));

            GraphRecordType graphRecordType2 = new GraphRecordType(graphName, graphFields2);

            // Now Create Projections for all vertexes and edges such that their rowtypes are same with this created rowtype above
            List<RelNode> projectedRels = new ArrayList<>();
            // A single vertex rel is kept as converted; projection and union only happen with two
            // or more.
            if (vertexRels.size() > 1) {
                final RexBuilder rexBuilder = vertexRels.get(0).getCluster().getRexBuilder();
                for (RelNode vertexRel : vertexRels) {
                    RelDataType currentType = vertexRel.getRowType();

                    if (PlannerUtils.getVertexIdFieldIndex(currentType.getFieldNames()) != -1) {
                        final List<RexNode> rexNodes = new ArrayList<>();
                        for (RelDataTypeField field : vertexRecordType.getFieldList()) {
                            // Fields are matched by name, and a missing column becomes a typed
                            // null: merged fields (id, name, age) against a rel with (id, name)
                            // give $0, $1 and CAST(NULL) of age's type.
                            int index = currentType.getFieldNames().indexOf(field.getName());
                            if (index != -1) {
                                rexNodes.add(rexBuilder.makeInputRef(vertexRel, index));
                            }
                            else {
                                rexNodes.add(rexBuilder.makeCast(field.getType(), rexBuilder.makeNullLiteral(field.getType())));
                            }
                        }
                        // The output names come from the merged type, so every projection shares
                        // one row type, which the union needs.
                        projectedRels.add(LogicalProject.create(vertexRel, ImmutableList.of(), rexNodes, vertexRecordType.getFieldNames(), ImmutableSet.of()));
                    }
                }
                // Reached when several vertex rels exist but none has a vertex id field.
                if (projectedRels.isEmpty()) {
                    throw new RuntimeException("Unexpected planner error");
                }

                if (projectedRels.size() > 1) {
                    vertexRels.clear();
                    // Create a unionall so we can choose vertex according to typecheck
                    vertexRels.add(LogicalUnion.create(projectedRels, false));
                } else {
                    // With exactly one qualifying rel, it replaces the list, dropping rels that
                    // lack an id field.
                    vertexRels.clear();
                    vertexRels.addAll(projectedRels);
                }
            }


            // The list is reused for edges, so the vertex projections must be cleared first.
            projectedRels.clear();
            // Mirrors the vertex handling, except that both source and target id fields are
            // required.
            if (edgeRels.size() > 1) {
                final RexBuilder rexBuilder = edgeRels.get(0).getCluster().getRexBuilder();
                for (RelNode edgeRel : edgeRels) {
                    RelDataType currentType = edgeRel.getRowType();

                    if (PlannerUtils.getEdgeSrcIdFieldIndex(currentType.getFieldNames()) != -1 &&
                            PlannerUtils.getEdgeTgtIdFieldIndex(currentType.getFieldNames()) != -1) {
                        final List<RexNode> rexNodes = new ArrayList<>();
                        for (RelDataTypeField field : edgeRecordType.getFieldList()) {
                            int index = currentType.getFieldNames().indexOf(field.getName());
                            if (index != -1) {
                                rexNodes.add(rexBuilder.makeInputRef(edgeRel, index));
                            }
                            else {
                                rexNodes.add(rexBuilder.makeCast(field.getType(), rexBuilder.makeNullLiteral(field.getType())));
                            }
                        }
                        projectedRels.add(LogicalProject.create(edgeRel, ImmutableList.of(), rexNodes, edgeRecordType.getFieldNames(), ImmutableSet.of()));
                    }
                }
                if (projectedRels.isEmpty()) {
                    throw new RuntimeException("Unexpected planner error");
                }

                if (projectedRels.size() > 1) {
                    // Create a unionall so we can choose edge according to typecheck
                    edgeRels.clear();
                    edgeRels.add(LogicalUnion.create(projectedRels, false));
                } else {
                    edgeRels.clear();
                    edgeRels.addAll(projectedRels);
                }
            }
            return graphRecordType2;
        }
        return null;
    }


    /**
     * Throws IndexOutOfBoundsException when getRowType has not filled the list.
     */
    public RelNode getVertexRel() {
        return vertexRels.get(0);
    }

    public RelNode getEdgeRel() {
        return edgeRels.get(0);
    }

    public String getGraphName() {
        return graphName;
    }
}
