/*
 * Rewrites a relational plan that contains graph pattern matching into plain relational operators
 * built around a registered query_graph table function. As a shuttle it records the graph scan
 * under each LogicalGraphMatch, runs rule passes over the path pattern, and collects the vertex,
 * edge and filter match nodes in input-first order. The collected list then becomes query_graph
 * inputs, the call itself, and either joins back to the vertex and edge tables or placeholder
 * columns, which lay out each path component as its own run of flat columns. A projection directly
 * above the match is scanned first to record which struct members it reads, so components whose
 * needed values already come from query_graph can skip the join. Expressions over vertex, edge and
 * path structs are rewritten into input references on that flat row or into JSON objects; the
 * collected node list and the accessed-field map are shared mutable state, cleared after each
 * conversion.
 */
package org.apache.calcite.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.talrotix.planner.TalrotixGraph;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.QueryRewriteUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalGraphMatch;
import org.apache.calcite.rel.logical.LogicalGraphScan;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.match.EdgeMatch;
import org.apache.calcite.rel.match.IMatchLabel;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rel.match.MatchJoin;
import org.apache.calcite.rel.match.MatchUnion;
import org.apache.calcite.rel.match.VertexMatch;
import org.apache.calcite.rel.rules.FilterMatchNodeTransposeRule;
import org.apache.calcite.rel.rules.MatchFilterMergeRule;
import org.apache.calcite.rel.rules.MatchIdFilterSimplifyRule;
import org.apache.calcite.rel.rules.PathInputReplaceRule;
import org.apache.calcite.rel.type.EdgeRecordType;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.VertexRecordType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlQueryGraphFunction;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.graph.SqlMatchEdge;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

/**
 * The fields below hold state across the walk: graphScan, matchNodesToCombine and fieldsAccessed
 * are filled while nodes are visited and read when a match is converted, so the order in which
 * nodes are visited decides what each conversion sees.
 */
public class GraphNodeReplacer extends RelShuttleImpl {
    /**
     * Shared builder for projections, joins, unions and distinct steps; call sites push inputs and
     * then build, and several call clear() first so nothing left from an earlier step stays on its
     * stack.
     */
    RelBuilder relBuilder;
    /**
     * Input scan of the most recently visited LogicalGraphMatch whose input is a LogicalGraphScan;
     * the graph table behind it supplies the vertex and edge relations and the graph name, and
     * conversion throws when it is still null.
     */
    LogicalGraphScan graphScan;
    /**
     * Vertex, edge and filter match nodes in the order visit(RelNode) appends them, children
     * before parents; getModifiedInput may replace or drop the last entry and empties the list
     * after every conversion.
     */
    List<RelNode> matchNodesToCombine = new ArrayList<>();
    /**
     * Maps a field position of the match row, one path component, to the member positions read
     * from that struct; -1 means the whole struct is read, and an empty set means the component is
     * listed with no member known, which forces a join back to its table.
     */
    Map<Integer, Set<Integer>> fieldsAccessed = new HashMap<>();
    /**
     * Compared with equals against a match or join node to decide whether every component must be
     * fully rebuilt and, for a LogicalGraphMatch, whether the result is projected as JSON columns.
     */
    RelNode rootNode;
    /**
     * Supplies the merge-inputs switch read by the label and id literal builders and the switch
     * that adds MatchIdFilterSimplifyRule to the rule pass.
     */
    PlannerSettings plannerSettings;

    /**
     * graphScan starts null and is only set later, when a LogicalGraphMatch with a
     * LogicalGraphScan input is visited.
     */
    public GraphNodeReplacer(RelBuilder relBuilder, RelNode rootNode, PlannerSettings settings) {
        this.relBuilder = relBuilder;
        this.graphScan = null;
        this.rootNode = rootNode;
        this.plannerSettings = settings;
    }

    /**
     * Builds the label value passed to query_graph for a vertex or edge, or null when there are no
     * labels. In merge mode the labels are joined by quote-comma-quote separators without outer
     * quotes, so labels A, B and C give the single string literal A', 'B', 'C. Otherwise one label
     * is a plain literal and several become remove_nullable(string_to_array('A,B', ',')). Label
     * order follows the set's iteration order.
     */
    private RexNode getLabelLiteral(RexBuilder rexBuilder, Set<String> labels) {
        List<String> labelsList = new ArrayList<>(labels);

        if(plannerSettings.isMergeGraphInputs()) {
            if(labels != null && !labels.isEmpty()) {
                StringBuilder combinedString = new StringBuilder();
                for (int i = 0; i < labels.size(); i++) {
                    if (i != 0) {
                        combinedString.append(", '");
                    }
                    combinedString.append(labelsList.get(i));
                    if (i != labels.size() - 1) {
                        combinedString.append("'");
                    }
                }
                return rexBuilder.makeLiteral(combinedString.toString());
            }
            else
                return null;
        } else {
            if (labels != null && !labels.isEmpty()) {
                if (labelsList.size() == 1) {
                    return rexBuilder.makeLiteral(labelsList.get(0));
                }
                else
                return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("remove_nullable"),
                        rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("string_to_array"),
                                rexBuilder.makeLiteral(String.join(",", labelsList)),
                            rexBuilder.makeLiteral(","))
                );
            }
            else
                return null;
        }
    }

    /**
     * Builds the vertex id value for query_graph, or null for an empty set. One id becomes a
     * single literal: a character id by its string value, anything else typed as the vertex id
     * column. Several ids are joined with commas, character ids wrapped in single quotes; without
     * merge mode the list is braced, so ids 1 and 2 give {1,2}, while in merge mode a list
     * starting with a quote loses its first and last character, so 'a','b' becomes a','b. The text
     * is then made a literal of idType.
     */
    private RexNode getIdLiteral(RexBuilder rexBuilder, Set<Object> ids, RelDataType idType) {
        List<Object> labelsList = new ArrayList<>(ids);
        if (ids != null && !ids.isEmpty()) {
            if (ids.size() == 1) {
                if(labelsList.get(0) instanceof NlsString)
                    return rexBuilder.makeLiteral(((NlsString)labelsList.get(0)).getValue());
                else
                    return rexBuilder.makeLiteral(labelsList.get(0),idType);
            } else {
                StringBuilder combinedString = new StringBuilder();
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) {
                        combinedString.append(',');
                    }
                    Object label = labelsList.get(i);
                    String value = (label instanceof NlsString) ? ("'" + ((NlsString)label).getValue() + "'") : String.valueOf(label);
                    combinedString.append(value);
                }
                String finalString = combinedString.toString();
                if(!plannerSettings.isMergeGraphInputs())
                    finalString = "{" + finalString + "}";
                else if (finalString.startsWith("'"))
                    finalString = finalString.substring(1, finalString.length() - 1);
                return rexBuilder.makeLiteral(finalString,idType);
            }
        } else {
            return null;
        }
    }

    // With structsBefore, the fields of the structs ahead of the referenced one come first, as in a join's row.
    private RexNode replaceeStructReferenceinFilter(RexNode condition, RelDataType oldRowType, boolean structsBefore) {
        return condition.accept(new RexShuttle() {
            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                int fieldIndex = -1;
                RexNode refExpr = fieldAccess.getReferenceExpr();
                if (refExpr instanceof RexInputRef) {
                    fieldIndex = ((RexInputRef)refExpr).getIndex();
                }
                int offset = 0;
                // Worked example with structsBefore: if the row holds a 3-field vertex at position
                // 0 and a 5-field edge at position 1, a reference to edge member 2 becomes input 3
                // + 2 = 5; without structsBefore it becomes input 2, the member's own column in
                // the single vertex or edge table the filter is placed on.
                for (int i = 0; structsBefore && i < fieldIndex; i++) {
                    offset += oldRowType.getFieldList().get(i).getType().getFieldCount();
                }
                offset += oldRowType.getFieldList().get(fieldIndex).getType().getFieldNames().indexOf(fieldAccess.getField().getName());
                return new RexInputRef(offset, fieldAccess.getType());
            }
        });
    }

    /** The first operand IN the others (Calcite builds IN as a SEARCH, which makeIn does). */
    private static RexNode in(RexBuilder rexBuilder, List<RexNode> operands) {
        return rexBuilder.makeIn(operands.get(0), operands.subList(1, operands.size()));
    }

    /**
     * Rewrites label tests on column index1 of a vertex or edge table so a row matches when any of
     * its labels is listed. Calls are rebuilt bottom-up through super.visitCall first; then each
     * EQUALS or IN whose first operand is that column becomes one array_contains(labels, value)
     * per remaining operand, ORed when there are several. An ARRAY column is used directly; a text
     * column is split after its delimiter is replaced by a comma, so with delimiter '|' the test
     * col = 'B' becomes array_contains(STRING_TO_ARRAY(REPLACE(col, '|', ','), ','), 'B'). With an
     * empty delimiter on a text column the call is kept as it is.
     */
    private RexNode replaceLabelFilters(RexNode condition, RelDataType oldRowType, int index1, String labelDelimiter) {
        // A label list is a SEARCH; its equalities are rewritten one by one.
        return RexUtil.expandSearch(relBuilder.getRexBuilder(), null, condition).accept(new RexShuttle() {

            @Override
            public RexNode visitCall(RexCall call) {
                RexNode newCall = super.visitCall(call);
                if (!(newCall instanceof RexCall))
                    return newCall;
                RexCall newRexCall = (RexCall) newCall;
                List<RexNode> operands = null;
                RexBuilder rexBuilder = relBuilder.getRexBuilder();
                List<RexNode> newConditions = new ArrayList<>();
                if ((newRexCall.getKind() == SqlKind.IN || newRexCall.getKind() == SqlKind.EQUALS) &&
                        (newRexCall.getOperands().get(0) instanceof RexInputRef) &&
                        (((RexInputRef) newRexCall.getOperands().get(0)).getIndex() == index1)) {

                    operands = newRexCall.operands;
                    RexInputRef fieldRef = (RexInputRef) operands.get(0);
                    RexNode modifiedNode = null;
                    RelDataType charType = relBuilder.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                    RexNode arrayNode = null;
                    if (fieldRef.getType().getSqlTypeName().equals(SqlTypeName.ARRAY))
                        arrayNode = fieldRef;
                    else if (!labelDelimiter.isEmpty()) {
                        RexNode replacedNode = rexBuilder.makeCall(SqlStdOperatorTable.REPLACE, fieldRef,
                                rexBuilder.makeLiteral(labelDelimiter, charType),
                                rexBuilder.makeLiteral(",", charType));
                        arrayNode = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("STRING_TO_ARRAY"), replacedNode, rexBuilder.makeLiteral(",", charType));
                    }
                    if (arrayNode != null) {
                        for (int i = 1; i < operands.size(); i++) {
                            newConditions.add(rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("array_contains"), arrayNode, operands.get(i)));
                        }
                        if (newConditions.size() == 1)
                            modifiedNode = newConditions.get(0);
                        else
                            modifiedNode = rexBuilder.makeCall(SqlStdOperatorTable.OR, newConditions);
                        return modifiedNode;
                    }
                }
                return newCall;
            }
        });
    }

    /**
     * Rebuilds one path component as a JSON object from the flat row in which each component
     * occupies its own run of columns. The start column is the sum of the field counts of all
     * earlier components; each member becomes JSON_MAKE_OBJECT(name, column) and the pieces are
     * merged left to right. For example, a 3-member component after components of 2 and 4 fields
     * starts at column 6 and gives JSON_OBJECT_MERGE(JSON_OBJECT_MERGE(obj(a,$6), obj(b,$7)),
     * obj(c,$8)); a one-member component needs no merge.
     */
    private RexNode getJsonExpressionForGraphComponent(int fieldIndex, RelDataType oldRowType) {
        RexBuilder rexBuilder = relBuilder.getRexBuilder();

        // Determine the offset based on the fieldIndex
        int offset = 0;
        for (int i = 0; i < fieldIndex; i++) {
            offset += oldRowType.getFieldList().get(i).getType().getFieldCount();
        }

        List<RexNode> rexNodes = new ArrayList<>();
        int i = 0;
        for (RelDataTypeField field : oldRowType.getFieldList().get(fieldIndex).getType().getFieldList()) {
            RexNode inputRef = rexBuilder.makeInputRef(field.getType(), offset + i);
            RexNode jsonObject = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"), rexBuilder.makeLiteral(field.getName()), inputRef);
            rexNodes.add(jsonObject);
            i++;
        }
        int j = 0;
        RexNode finalNode = rexNodes.size() == 1 ? rexNodes.get(0) : rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"), rexNodes.get(j), rexNodes.get(j + 1));
        for (j = 2; j < rexNodes.size(); j++) {
            finalNode = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"), finalNode, rexNodes.get(j));
        }
        return finalNode;
    }

    /**
     * Used for projections whose input has a column typed ANY or VARCHAR(2000). Struct-typed input
     * references are retyped to the real input column type so the expression agrees with its
     * input, and each member access r.m becomes JSON_VALUE(JSON(r), '$.' || 'm', a null of the
     * member's type wrapped in the matching cast operator, 0), reading the member out of a JSON
     * form of the value. For a node that is not a LogicalProject, input references stay as they
     * are but member accesses are still rewritten.
     */
    private RelNode replaceStructMemberReferences(RelNode node) {
        // If the node is a LogicalProject, use the row type of its input
        RelDataType inputRowType = node instanceof LogicalProject ? ((LogicalProject) node).getInput().getRowType() : null;

        return node.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                if (inputRowType == null)
                    return inputRef;

                if (inputRef.getType() instanceof VertexRecordType || inputRef.getType() instanceof EdgeRecordType || inputRef.getType() instanceof PathRecordType) {
                    // Replace the struct type with the actual type of the input field
                    return new RexInputRef(inputRef.getIndex(), inputRowType.getFieldList().get(inputRef.getIndex()).getType());
                }
                return inputRef;
            }

            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                RexBuilder rexBuilder = relBuilder.getRexBuilder();
                RexNode refExpr = fieldAccess.getReferenceExpr();
                // Generate JSON expression for the struct/row
                RexNode jsonExpr = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON"), refExpr);
                RexNode jsonValue = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
                        jsonExpr,
                        rexBuilder.makeCall(SqlStdOperatorTable.CONCAT, rexBuilder.makeLiteral("$."), rexBuilder.makeLiteral(fieldAccess.getField().getName())),
                        rexBuilder.makeCall(PlannerUtils.getTalrotixCastOp(fieldAccess.getType().getSqlTypeName(), fieldAccess.getType().getPrecision(), true), rexBuilder.makeNullLiteral(fieldAccess.getType())),
                        rexBuilder.makeLiteral(0, relBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));

                return jsonValue;
            }
        });
    }

    /**
     * Redirects expressions written against the match row, whose fields are vertex, edge and path
     * structs as described by oldRowType, onto the flat row produced by the conversion, where
     * those components lie side by side as runs of columns. A ROW constructor typed as a vertex or
     * edge becomes a merged JSON object keyed by the struct's field names, a whole-component
     * reference becomes getJsonExpressionForGraphComponent, and a member access becomes an input
     * reference at the component's start column plus the member index.
     */
    private RelNode replaceStructTypeReferences(RelNode node, RelDataType oldRowType) {
        return node.accept(new RexShuttle() {
             @Override
            public RexNode visitCall(RexCall call) {
                // ROW constructor producing a vertex or edge struct
                if (call.getOperator() == SqlStdOperatorTable.ROW && ((call.getType() instanceof VertexRecordType) || (call.getType() instanceof EdgeRecordType))) {
                    // Create a JSON expression for the struct fields
                    RexBuilder rexBuilder = relBuilder.getRexBuilder();
                    List<RexNode> rexNodes = new ArrayList<>();
                    int i = 0;
                    for (RexNode oprnd : call.getOperands()) {
                        RexNode jsonObject = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"), rexBuilder.makeLiteral(call.getType().getFieldNames().get(i)), oprnd);
                        rexNodes.add(jsonObject);
                        i++;
                    }
                    // Combine the per-field JSON objects using JSON_OBJECT_MERGE
                    int j = 0;
                    RexNode finalNode = rexNodes.size() == 1 ? rexNodes.get(0) : rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"),
                            rexNodes.get(j), rexNodes.get(j + 1));

                    for (j = 2; j < rexNodes.size(); j++) {
                        finalNode= rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"),
                            finalNode, rexNodes.get(j));
                    }
                    return finalNode;
                }
                return super.visitCall(call); // continue traversal
            }

            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                if (inputRef.getType() instanceof VertexRecordType || inputRef.getType() instanceof EdgeRecordType || inputRef.getType() instanceof PathRecordType) {
                    return getJsonExpressionForGraphComponent(inputRef.getIndex(), oldRowType);
                }
                return inputRef;
            }

            @Override
            public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                int fieldIndex = -1;
                RexNode refExpr = fieldAccess.getReferenceExpr();
                if (refExpr instanceof RexInputRef) {
                    fieldIndex = ((RexInputRef)refExpr).getIndex();
                }
                int offset = 0;
                // Same offset rule as the filter rewrite with structsBefore: member 1 of the
                // component at position 2, after components of 4 and 3 fields, becomes input 4 + 3
                // + 1 = 8.
                for(int i=0; i<fieldIndex; i++)
                {
                    offset += oldRowType.getFieldList().get(i).getType().getFieldCount();
                }
                offset += oldRowType.getFieldList().get(fieldIndex).getType().getFieldNames().indexOf(fieldAccess.getField().getName());
                return new RexInputRef(offset, fieldAccess.getType());
            }
        });
    }

    /**
     * Builds join keys between query_graph columns and vertex or edge table columns, whose types
     * can differ. Equal types compare directly; otherwise both sides are cast to the type
     * factory's least restrictive common type, so an INTEGER id against a BIGINT node column
     * compares as BIGINT = BIGINT.
     */
    private RexNode getEqualityCondition(RexNode leftNode, RexNode rightNode) {
        RexBuilder rexBuilder = relBuilder.getRexBuilder();
        if (leftNode.getType().equals(rightNode.getType()))
            return rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, leftNode,rightNode);
        else
        {
            RelDataType commonType = rexBuilder.getTypeFactory().leastRestrictive(Arrays.asList(leftNode.getType(), rightNode.getType()));
            RexNode leftCasted = rexBuilder.makeCast(commonType, leftNode);
            RexNode rightCasted = rexBuilder.makeCast(commonType, rightNode);
            return rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, leftCasted,rightCasted);
        }
    }

    /**
     * Placeholder value for a vertex or edge member that query_graph does not return, so a
     * component keeps its full column layout without a join; callers wrap it in KI_GRAPH_CONST_OP.
     * Integer types get 0, approximate and decimal types 0.0, text the empty string, temporal
     * types fixed constants and NULL a typed null, and the final makeLiteral may cast the value to
     * the requested type. ARRAY, GEOMETRY and VARIANT values are built from text through a cast or
     * a registered operator. Any other type, such as BINARY, throws IllegalArgumentException and
     * so fails the conversion.
     */
    private RexNode createDummyLiteral(RelDataType type, RexBuilder rexBuilder) {
        SqlTypeName sqlTypeName = type.getSqlTypeName();
        Object value;
        switch (sqlTypeName) {
            case BOOLEAN:
                value = false;
                break;
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case UBIGINT:
                value = 0;  // or another numeric dummy value
                break;
            case FLOAT:
            case REAL:
            case DOUBLE:
            case DECIMAL:
                value = 0.0;  // or another numeric dummy value
                break;
            case CHAR:
            case VARCHAR:
                value = "";  // or another string dummy value
                break;
            case DATE:
                value = new DateString("2001-01-01");  // or another DateString dummy value
                break;
            case TIME:
                value = new TimeString("00:00:00");  // or another TimeString dummy value
                break;
            case TIMESTAMP:
                value = new TimestampString("2001-01-01 00:00:00");  // or another TimestampString dummy value
                break;
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                value = new TimestampString("2001-01-01 00:00:00");  // or another TimestampString dummy value
                break;
            case NULL:
                value = null;
                break;
            case ARRAY:
                return rexBuilder.makeCast(type, rexBuilder.makeLiteral("[]"));
            case GEOMETRY:
                return rexBuilder.makeCall(type, TalrotixSqlOperatorTable.getRegisteredOperator("geometry"), ImmutableList.of(rexBuilder.makeLiteral("POINT(0 0)")));
            case VARIANT:
                return rexBuilder.makeCall(type, TalrotixSqlOperatorTable.getRegisteredOperator("json"), ImmutableList.of(rexBuilder.makeLiteral("{}")));
            // Add other types as needed
            default:
                throw new IllegalArgumentException("Unsupported type: " + sqlTypeName);
        }
        return rexBuilder.makeLiteral(value, type, true);  // The third parameter (true) allows a cast to the requested type.
    }

    /**
     * Turns one ordered list of vertex, edge and filter match nodes into relational operators. The
     * first pass builds a query_graph input for each vertex or edge, either a one-row literal of
     * hop id, labels or ids or a filtered, projected, de-duplicated slice of the vertex or edge
     * table, plus one extra row per variable-length edge; each input is also passed as a CURSOR
     * argument by its position. It then calls query_graph, reshapes its per-hop columns into a
     * path order row, and walks that row appending each component's columns by a join or from
     * query_graph values and placeholders. Only the appended columns are returned.
     */
    private RelNode convertPathPatternToQueryGraph(List<RelNode> matchPathPattern) {
        List<RelNode> inputList = new ArrayList<>(matchPathPattern);
        List<RelNode> queryGraphInputs = new ArrayList<>();
        // Path variable name to the filtered vertex or edge relation built for it, so the later
        // join for that component reads the same filtered rows rather than the whole table.
        Map<String, RelNode> filteredVariables = new HashMap<>();
        RelOptCluster optCluster = matchPathPattern.get(0).getCluster();
        RexBuilder rexBuilder = optCluster.getRexBuilder();
        RelNode vertexRel;
        RelNode edgeRel;
        List<RexNode> cursorInputs = new ArrayList<>();
        TalrotixGraph graphTbl = null;
        boolean isDistributedGraph = false;
        // Everything below depends on the graph table behind the recorded graph scan; without one
        // the method throws at the end.
        if(graphScan != null && graphScan.getTable() != null) {
            graphTbl =  graphScan.getTable().unwrap(TalrotixGraph.class);

            //Path indices grouped by hop number
            List<List<Integer>> hopFieldIndices = new ArrayList<>();

            List<SqlMatchEdge.EdgeDirection> hopDirection = new ArrayList<>(matchPathPattern.size());
            PathRecordType pathRecordType = null;
            // The path schema is taken from the last VertexMatch in the list; its fields are
            // indexed by pathIndex, which advances once per vertex or edge and never for a
            // MatchFilter.
            for(int i=matchPathPattern.size()-1; i>=0; i--) {
                if(matchPathPattern.get(i) instanceof VertexMatch) {
                    pathRecordType =  ((VertexMatch)matchPathPattern.get(i)).getPathSchema();
                    break;
                }
            }

            // hopId counts hops along the path and numbers query_graph's per-hop output columns,
            // while pathIndex walks the path schema.
            int hopId = 1;
            int pathIndex = 0;
            RelDataType hopType = relBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER);

            // Edge directions in path order, so the direction of hop k sits at index k - 1;
            // vertices after the first read it to sign their HOP_ID.
            for (RelNode relNode : inputList) {
                if (relNode instanceof EdgeMatch)
                    hopDirection.add(((EdgeMatch)relNode).getDirection());
            }

            // Marks path positions holding variable-length edges; such edges are later always
            // filled from query_graph output without a join.
            Boolean[] isVariableLengthVar = new Boolean[pathRecordType.getFieldCount()];
            Map<Integer,SqlMatchEdge.EdgeDirection> edgeDirections = new HashMap<>();
            for (int fieldIdx = 0; fieldIdx < pathRecordType.getFieldCount(); fieldIdx++) {
                isVariableLengthVar[fieldIdx] = false;
            }
            for(int i=0; i< inputList.size(); i++) {
                RelDataTypeFactory.Builder builder = optCluster.getTypeFactory().builder();
                // A vertex or edge followed directly by a MatchFilter owns that filter; the filter
                // entry itself is passed over later because it is neither a vertex nor an edge.
                boolean hasFilter = (i+1 < inputList.size())?(((inputList.get(i) instanceof VertexMatch) ||
                        (inputList.get(i) instanceof EdgeMatch))
                        && (inputList.get(i + 1) instanceof MatchFilter)):false;

                //check if filters can be pushed down or not. One of them is because of only one node/edge
                boolean singleNode =  (inputList.size() == 1 || (inputList.size() == 2 && hasFilter));
                boolean hasLabels = ((inputList.get(i) instanceof VertexMatch) || (inputList.get(i) instanceof EdgeMatch))
                        && (!((IMatchLabel)(inputList.get(i))).getTypes().isEmpty());
                boolean hasIds = (inputList.get(i) instanceof VertexMatch) && !((VertexMatch)(inputList.get(i))).getIdSet().isEmpty();
                vertexRel = null;
                edgeRel = null;

                // Each iteration starts from the unfiltered vertex and edge tables; a filtered
                // version is built below only for the current node.
                if (graphTbl != null) {
                    vertexRel = graphTbl.getVertexRel();
                    edgeRel = graphTbl.getEdgeRel();
                }
                if (hasFilter || singleNode || hasIds || hasLabels) {
                    MatchFilter matchFilter = null;
                    RexNode condition = null;
                    if (hasFilter) {
                        matchFilter = (MatchFilter) inputList.get(i + 1);
                        condition = matchFilter.getCondition();
                    }
                    if (inputList.get(i) instanceof VertexMatch) {
                        List<String> fieldNames = vertexRel.getRowType().getFieldNames();
                        VertexMatch vertexMatch = (VertexMatch) inputList.get(i);
                        if (!vertexMatch.getIdSet().isEmpty()) {
                            //Add the vertex ids to the filter condition
                            int index = ((VertexRecordType) pathRecordType.getFieldList().get(pathIndex).getType()).getIdField().getIndex();
                            List<RexNode> rexNodeList = new ArrayList<>();
                            rexNodeList.add(rexBuilder.makeInputRef(vertexRel, index));
                            //ensure the varchar + int mix is taken care of
                            for (Object id : vertexMatch.getIdSet()) {
                                if(id instanceof NlsString)
                                    rexNodeList.add(rexBuilder.makeLiteral(((NlsString) id).getValue()));
                                else {
                                    int index2 =  PlannerUtils.getVertexIdFieldIndex(vertexRel.getRowType().getFieldNames());
                                    rexNodeList.add(rexBuilder.makeLiteral(id,vertexRel.getRowType().getFieldList().get(index2).getType()));
                                }
                            }

                            // The id test goes in front of the filter's own condition; Calcite's
                            // makeIn may produce a SEARCH here, which replaceLabelFilters later
                            // expands.
                            if (condition != null)
                                condition = rexBuilder.makeCall(SqlStdOperatorTable.AND, in(rexBuilder, rexNodeList), condition);
                            else if(!((VertexMatch) inputList.get(i)).getIdSet().isEmpty())
                                condition = in(rexBuilder, rexNodeList);
                        }
                        if (!vertexMatch.getTypes().isEmpty()) {
                            // The label column is found by name in the vertex table, and the label
                            // membership test is ANDed in front of any id and filter conditions
                            // built so far.
                            int index =  PlannerUtils.getLabelFieldIndex(fieldNames);
                            List<RexNode> rexNodeList = new ArrayList<>();
                            rexNodeList.add(rexBuilder.makeInputRef(vertexRel, index));
                            for (String label : vertexMatch.getTypes()) {
                                rexNodeList.add(rexBuilder.makeLiteral(label));
                            }
                            if (condition != null)
                                condition = rexBuilder.makeCall(SqlStdOperatorTable.AND, in(rexBuilder, rexNodeList), condition);
                            else if(!vertexMatch.getTypes().isEmpty())
                                condition = in(rexBuilder, rexNodeList);
                        }

                        if (condition != null) {
                            // Member accesses in the MatchFilter still point into the path struct;
                            // with structsBefore false they become plain column references into
                            // the vertex table that the LogicalFilter below sits on.
                            condition = replaceeStructReferenceinFilter(condition, pathRecordType, false);
                            int index = PlannerUtils.getLabelFieldIndex(fieldNames);
                            if (index != -1 && !vertexMatch.getTypes().isEmpty()) {
                                //fix for label filter. Needs multiple filters for different type of labels
                                condition = replaceLabelFilters(condition, pathRecordType, index, graphTbl.getGraphDelimiter());
                            }
                            //Having multiple IDs in vertex filter can cause problem with query_graph
                            //same for multiple labels also
                            if(hasIds && hasFilter)
                                hasFilter = true;
                            // More than one label or id also marks the vertex as filtered, so it
                            // reaches query_graph as a distinct projection of the filtered table
                            // rather than as a one-row literal.
                            if(vertexMatch.getTypes().size()> 1 || vertexMatch.getIdSet().size() > 1)
                                hasFilter = true;
                            vertexRel = LogicalFilter.create(vertexRel, condition, ImmutableSet.of());
                            // The filtered table is remembered under the variable name so the
                            // later join for this component uses it.
                            filteredVariables.put(pathRecordType.getFieldList().get(pathIndex).getName(), vertexRel);
                        }
                    } else if (inputList.get(i) instanceof EdgeMatch) {
                        List<String> fieldNames = edgeRel.getRowType().getFieldNames();
                        EdgeMatch edgeMatch = (EdgeMatch) inputList.get(i);
                        if (!edgeMatch.getTypes().isEmpty()) {
                            int index =  PlannerUtils.getLabelFieldIndex(fieldNames);
                            List<RexNode> rexNodeList = new ArrayList<>();
                            rexNodeList.add(rexBuilder.makeInputRef(edgeRel, index));
                            for (String label : edgeMatch.getTypes()) {
                                rexNodeList.add(rexBuilder.makeLiteral(label));
                            }
                            if (condition != null)
                                condition = rexBuilder.makeCall(SqlStdOperatorTable.AND, in(rexBuilder, rexNodeList), condition);
                            else if(!edgeMatch.getTypes().isEmpty())
                                condition = in(rexBuilder, rexNodeList);

                        }
                        // Edge filters follow the vertex steps, except that edges carry no ids;
                        // more than one label again marks the edge as filtered.
                        if (condition != null) {
                            condition = replaceeStructReferenceinFilter(condition, pathRecordType, false);
                            int index =  PlannerUtils.getLabelFieldIndex(fieldNames);
                            if (index != -1 && !edgeMatch.getTypes().isEmpty()) {
                                //fix for label filter. Needs multiple filters for different type of labels
                                condition = replaceLabelFilters(condition, pathRecordType, index, graphTbl.getGraphDelimiter());
                            }
                            edgeRel = LogicalFilter.create(edgeRel, condition, ImmutableSet.of());
                            if(edgeMatch.getTypes().size()> 1)
                                hasFilter = true;

                            filteredVariables.put(pathRecordType.getFieldList().get(pathIndex).getName(), edgeRel);
                        }
                    }
                }
                if (inputList.get(i) instanceof VertexMatch) {
                    VertexMatch vertexMatch = (VertexMatch) inputList.get(i);
                    VertexRecordType vertexRecordType = null;
                    // Each vertex must sit on a vertex field of the path schema at the same
                    // position; a mismatch means the node list and the schema disagree, and the
                    // conversion stops.
                    if(pathRecordType.getFieldList().get(pathIndex).getType() instanceof VertexRecordType)
                        vertexRecordType = (VertexRecordType)pathRecordType.getFieldList().get(pathIndex).getType();
                    else
                        throw new RuntimeException("Unexpected error encountered...");
                    List<RexNode> literalList = new ArrayList<>();
                    //Track all the path indices corresponding to the current hop number
                    if(hopId-1 >= hopFieldIndices.size())
                    {
                        //Means a new hopId
                        List<Integer> innerList = new ArrayList<>();
                        hopFieldIndices.add(innerList);
                    }
                    //Collect the index of this vertex against the hopId corresponding to this vertex
                    hopFieldIndices.get(hopId-1).add(pathIndex);
                    //incase there is only one node
                    if(inputList.size() == 1 || (inputList.size() == 2 && hasFilter))
                        return vertexRel;
                    // The grouping is (no labels and no ids and first node) or hasFilter: an
                    // unconstrained start vertex or any filtered vertex is passed as a table of
                    // candidate nodes. For example, a start vertex without labels yields every
                    // vertex id as NODE with the constant KI_DUMMY 1, de-duplicated; a later
                    // filtered vertex also gets a leading HOP_ID column.
                    if (vertexMatch.getTypes().isEmpty() && vertexMatch.getIdSet().isEmpty() && i == 0 || hasFilter) {
                        if (graphTbl == null) {
                            throw new RuntimeException("Cannot derive Vertex source");
                        } else {
                            List<String> newFieldNames = new ArrayList<>();
                            List<RexNode> rexNodes = new ArrayList<>();
                            if(i != 0)
                            {
                                //Add a dummy hop Id is needed because otherwise if we consider following path pattern
                                //(s)-[r]-(n)-[r2]-(e)
                                //if there is no hop id field, then this will create only one union all kind of condition
                                //With hop id, we can have:
                                //edge_1 union all edge_2, where hop = 1
                                //edge_1 union all edge_2, where hop = -1
                                //This is important because of edge may be same, but hopIds may be different
                                //For example if the path pattern is following:
                                //(s)-[r]-(n)-[r2]-(s)-[r]-(n) in twitter graph, then it is possible that
                                //r2.EDGE_ID may be same for e all hops. s.ID can be same for even hops and edge
                                //id can be same for even and odd hops.
                                //In order to capture all these preconditions, hop_id is essential
                                RexNode hopLiteral = rexBuilder.makeLiteral((hopDirection.get(hopId-1) == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType);
                                rexNodes.add(hopLiteral);
                                newFieldNames.add("HOP_ID");
                            }

                            rexNodes.add(new RexInputRef(vertexRecordType.getIdField().getIndex(), vertexRecordType.getIdField().getType()));

                            newFieldNames.add("NODE");
                            rexNodes.add(rexBuilder.makeExactLiteral(BigDecimal.ONE));

                            newFieldNames.add("KI_DUMMY");
                            vertexRel = LogicalProject.create(
                                    vertexRel,
                                    ImmutableList.of(),
                                    rexNodes,
                                    newFieldNames,
                                    ImmutableSet.of()
                            );

                            // distinct leaves each node id once, and clear() drops anything left
                            // on the builder stack.
                            vertexRel = relBuilder.push(vertexRel).distinct().build();
                            relBuilder.clear();
                        }
                    } else {
                        // Any other vertex becomes a one-row literal: HOP_ID for vertices after
                        // the first, then either its ids or its labels, ids taking precedence; a
                        // later vertex with neither leaves literalList empty and produces no input
                        // at all.
                        vertexRel = null;
                        if ((i!=0) &&  (!(vertexMatch.getTypes().isEmpty()) || !(vertexMatch.getIdSet().isEmpty())))
                        {
                            builder.add("HOP_ID", hopType);

                            //for vertex_1--> edge_1-->vertex_2, hopId=2 for edge
                            //if vertex_2-->edge_1-->vertex_1, hopId = -2 for edge
                            RexNode hopLiteral = rexBuilder.makeLiteral((hopDirection.get(hopId-1) == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType);
                            literalList.add(hopLiteral);
                        }
                        if (!vertexMatch.getIdSet().isEmpty()) {
                            //TODO: need to check filter on what fields is allowed. For now, the vertex.id
                            int index2 =  PlannerUtils.getVertexIdFieldIndex(graphTbl.getVertexRel().getRowType().getFieldNames());
                            RexNode idLiteral = getIdLiteral(rexBuilder, vertexMatch.getIdSet(),
                                    graphTbl.getVertexRel().getRowType().getFieldList().get(index2).getType());
                            literalList.add(idLiteral);
                            builder.add("NODE", idLiteral.getType());
                        } else if(!vertexMatch.getTypes().isEmpty()) {
                            RexNode labelLiteral = getLabelLiteral(rexBuilder, vertexMatch.getTypes());
                            builder.add("NODE_LABEL", labelLiteral.getType());
                            literalList.add(labelLiteral);
                        }
                        if (literalList != null && !literalList.isEmpty()) {
                            RelDataType rowType = builder.build();
                            LogicalValues values = LogicalValues.createOneRow(optCluster);

                            vertexRel = LogicalProject.create(values, ImmutableList.of(), literalList, rowType);
                        }
                    }
                    // The cursor argument refers to the input by its position in queryGraphInputs,
                    // so each input and its cursor must be appended together and in the same
                    // order.
                    if(vertexRel != null) {
                        queryGraphInputs.add(vertexRel);
                        cursorInputs.add(rexBuilder.makeCast(optCluster.getTypeFactory().createSqlType(SqlTypeName.CURSOR), rexBuilder.makeInputRef(vertexRel.getRowType(),queryGraphInputs.size()-1)));
                    }
                    pathIndex++;
                } else if (inputList.get(i) instanceof EdgeMatch) {
                    EdgeMatch edgeMatch = (EdgeMatch) inputList.get(i);
                    // The edge at list index 1 keeps hop 1 and each later edge starts a new hop.
                    // For v0 e1 v2 e3 v4, e1 and v2 fall in hop 1, e3 raises hopId to 2 and v4
                    // stays in hop 2, so hopFieldIndices becomes [[0,1,2],[3,4]].
                    if(i > 2) hopId ++;
                    EdgeRecordType edgeRecordType = null;
                    if(pathRecordType.getFieldList().get(pathIndex).getType() instanceof EdgeRecordType)
                        edgeRecordType = (EdgeRecordType)pathRecordType.getFieldList().get(pathIndex).getType();
                    else
                        throw new RuntimeException("Unexpected error encountered...");
                    //Track all the path indices corresponding to the current hop number
                    if(hopId-1 >= hopFieldIndices.size())
                    {
                        //Means a new hopId
                        List<Integer> innerList = new ArrayList<>();
                        hopFieldIndices.add(innerList);
                    }
                    //Collect the index of this edge against the hopId corresponding to this edge
                    hopFieldIndices.get(hopId-1).add(pathIndex);

                    // A filtered edge goes to query_graph as a distinct projection of its filtered
                    // table: signed HOP_ID, then EDGE_ID from an ID or EDGE_ID column or, when the
                    // table has neither, its source and target id columns as NODE1 and NODE2, then
                    // KI_DUMMY 1.
                    if (hasFilter) {
                        List<String> newFieldNames = new ArrayList<>();
                        List<RexNode> rexNodes = new ArrayList<>();

                        if(i != 0)
                        {
                            rexNodes.add(rexBuilder.makeLiteral((edgeMatch.getDirection() == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType));
                            newFieldNames.add("HOP_ID");
                            int index = edgeRel.getRowType().getFieldNames().indexOf("ID");
                            if(index == -1)
                                index = edgeRel.getRowType().getFieldNames().indexOf("EDGE_ID");
                            if(index != -1) {
                                rexNodes.add(new RexInputRef(index, edgeRel.getRowType().getFieldList().get(index).getType()));
                                newFieldNames.add("EDGE_ID");
                            }
                            else
                            {
                                int srcFldId = PlannerUtils.getEdgeSrcIdFieldIndex(edgeRel.getRowType().getFieldNames());
                                int tgtFldId = PlannerUtils.getEdgeTgtIdFieldIndex(edgeRel.getRowType().getFieldNames());
                                rexNodes.add(new RexInputRef(srcFldId, edgeRel.getRowType().getFieldList().get(srcFldId).getType()));
                                newFieldNames.add("NODE1");
                                rexNodes.add(new RexInputRef(tgtFldId, edgeRel.getRowType().getFieldList().get(tgtFldId).getType()));
                                newFieldNames.add("NODE2");
                            }
                            rexNodes.add(rexBuilder.makeExactLiteral(BigDecimal.ONE));
                            newFieldNames.add("KI_DUMMY");

                            edgeRel = LogicalProject.create(
                                    edgeRel,
                                    ImmutableList.of(),
                                    rexNodes,
                                    newFieldNames,
                                    ImmutableSet.of()
                            );

                            edgeRel = relBuilder.push(edgeRel).distinct().build();
                            relBuilder.clear();
                        }
                    } else if(!edgeMatch.getTypes().isEmpty()) {
                        RexNode labelLiteral = getLabelLiteral(rexBuilder, edgeMatch.getTypes());
                        List<RexNode> literalList = new ArrayList<>();
                        literalList.add(rexBuilder.makeLiteral((edgeMatch.getDirection() == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType));
                        literalList.add(labelLiteral);

                        builder.add("HOP_ID", hopType);
                        builder.add("EDGE_LABEL", labelLiteral.getType());

                        RelDataType rowType = builder.build();
                        LogicalValues values = LogicalValues.createOneRow(optCluster);

                        edgeRel = LogicalProject.create(values, ImmutableList.of(), literalList, rowType);
                    }
                    else if(edgeMatch.getDirection() == SqlMatchEdge.EdgeDirection.IN)
                    {
                        List<RexNode> literalList = new ArrayList<>();
                        literalList.add(rexBuilder.makeLiteral((edgeMatch.getDirection() == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType));
                        builder.add("HOP_ID", hopType);
                        RelDataType rowType = builder.build();
                        LogicalValues values = LogicalValues.createOneRow(optCluster);

                        edgeRel = LogicalProject.create(values, ImmutableList.of(), literalList, rowType);
                    }
                    else
                        edgeRel = null; //no edge input; the edge is derived from NODE1 and NODE2
                    if(edgeRel != null) {
                        queryGraphInputs.add(edgeRel);
                        cursorInputs.add(rexBuilder.makeCast(optCluster.getTypeFactory().createSqlType(SqlTypeName.CURSOR), rexBuilder.makeInputRef(edgeRel.getRowType(), queryGraphInputs.size() - 1)));
                    }

                    // A variable-length edge adds one more row: signed HOP_ID, a lower bound and
                    // an upper bound. The lower bound is 0 when both given bounds are equal, 1
                    // when the given minimum is below 1, and the minimum otherwise; bounds 3 and 3
                    // give (0, 3), 0 and 5 give (1, 5), 2 and 5 give (2, 5), and an unbounded
                    // maximum of -1 with minimum 2 gives (2, 50).
                    if(edgeMatch.getMinHop() != 1 || edgeMatch.getMaxHop() != 1)
                    {
                        builder = optCluster.getTypeFactory().builder();
                        List<RexNode> literalList = new ArrayList<>();

                        literalList.add(rexBuilder.makeLiteral((edgeMatch.getDirection() == SqlMatchEdge.EdgeDirection.IN)?-hopId:hopId, hopType));
                        builder.add("HOP_ID", hopType);

                        //Now add min hop and max hops
                        int minHop = edgeMatch.getMinHop();
                        if(edgeMatch.getMinHop() >= 1 && edgeMatch.getMinHop() == edgeMatch.getMaxHop())
                            minHop = 0;
                        else if(edgeMatch.getMinHop() < 1)
                            minHop = 1;
                        literalList.add(rexBuilder.makeLiteral(minHop, hopType));
                        builder.add("HOP_SUB_MINID", hopType);

                        // An unbounded max hop is capped at 50
                        literalList.add(rexBuilder.makeLiteral(edgeMatch.getMaxHop() == -1 ? 50:edgeMatch.getMaxHop(), hopType));
                        builder.add("HOP_SUB_MAXID", hopType);

                        isVariableLengthVar[pathIndex] = true;
                        RelDataType rowType = builder.build();
                        LogicalValues values = LogicalValues.createOneRow(optCluster);

                        RelNode subHopRel = LogicalProject.create(values, ImmutableList.of(), literalList, rowType);

                        queryGraphInputs.add(subHopRel);
                        cursorInputs.add(rexBuilder.makeCast(optCluster.getTypeFactory().createSqlType(SqlTypeName.CURSOR),
                                rexBuilder.makeInputRef(subHopRel.getRowType(), queryGraphInputs.size() - 1))
                        );
                    }
                    // Directions by path position, read later to pick the join keys for an edge
                    // table that has no id column.
                    edgeDirections.put(pathIndex,edgeMatch.getDirection());
                    pathIndex++;
                }
            }
            // The function's row type is read from a static map on SqlQueryGraphFunction; when it
            // has no "default" entry, queryGraphType stays null.
            Map<String, List<RelDataType>> rowTypes = SqlQueryGraphFunction.rowTypes;
            RelDataType queryGraphType = null;
            //Pick up the first query graph created for whole RelNode tree as the first entry is always SqlQueryGraphFunction
            if(rowTypes.get("default") != null) {
                queryGraphType = rowTypes.get("default").get(0);
                if(isDistributedGraph) {
                    RelDataTypeFactory.Builder builder = optCluster.getTypeFactory().builder();
                    VertexRecordType vertexRecordType = VertexRecordType.createVertexType(graphTbl.getVertexRel().getRowType().getFieldList(), optCluster.getTypeFactory());
                    builder.addAll(queryGraphType.getFieldList());
                    builder.add("NODE1", vertexRecordType.getIdField().getType());
                    builder.add("NODE2", vertexRecordType.getIdField().getType());
                    queryGraphType = builder.build();
                }
                else {
                    RelDataTypeFactory.Builder builder = optCluster.getTypeFactory().builder();
                    VertexRecordType vertexRecordType = VertexRecordType.createVertexType(graphTbl.getVertexRel().getRowType().getFieldList(), optCluster.getTypeFactory());
                    EdgeRecordType.createEdgeType(graphTbl.getVertexRel().getRowType().getFieldList(), optCluster.getTypeFactory());
                    // Node id columns are normalized: a numeric vertex id becomes BIGINT NOT NULL
                    // and a character id VARCHAR(64) NOT NULL, while other types keep the vertex
                    // id type.
                    RelDataType idFieldtype = vertexRecordType.getIdField().getType();
                    if (idFieldtype.getFamily().equals(SqlTypeFamily.NUMERIC)) {
                        idFieldtype = optCluster.getTypeFactory().createTypeWithNullability(optCluster.getTypeFactory().createSqlType(SqlTypeName.BIGINT), false);
                    } else if (idFieldtype.getFamily().equals(SqlTypeFamily.CHARACTER) ||
                            idFieldtype.getFamily().equals(SqlTypeFamily.STRING)) {
                        idFieldtype = optCluster.getTypeFactory().createTypeWithNullability(optCluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 64), false);
                    }

                    // Eight columns per hop, suffixed _HOP_1 up to _HOP_n for the n hops counted
                    // above: edge id, both end nodes, path and ring ids, and three label columns.
                    for (int i = 1; i <= hopId; i++) {
                        builder.add("QUERY_EDGE_ID_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.BIGINT));
                        builder.add("NODE1_HOP_" + i, idFieldtype);
                        builder.add("NODE2_HOP_" + i, idFieldtype);

                        builder.add("PATH_ID_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.BIGINT));
                        builder.add("RING_ID_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                        builder.add("NODE1_LABELS_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR));
                        builder.add("NODE2_LABELS_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR));
                        builder.add("EDGE_LABELS_HOP_" + i, optCluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR));
                    }
                    queryGraphType = builder.build();
                }
            }

            // query_graph receives the graph as the last two parts of the scan's qualified name
            // joined by a dot, then the cursors, two DEFAULT arguments, the hop count and option
            // pairs; the same inputs are also attached to the table function scan in cursor order.
            List<String> qualifiedName = Objects.requireNonNull(Objects.requireNonNull(graphScan).getTable()).getQualifiedName();
            int size = qualifiedName.size();
            RexNode operatorCall =
                    rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("query_graph"),
                            rexBuilder.makeLiteral( qualifiedName.get(size-2) + "." + qualifiedName.get(size-1)),
                            rexBuilder.makeCall(TalrotixSqlOperatorTable.INPUT_TABLES, cursorInputs),
                            rexBuilder.makeCall(SqlStdOperatorTable.DEFAULT),
                            rexBuilder.makeCall(SqlStdOperatorTable.DEFAULT),
                            rexBuilder.makeLiteral(hopId, relBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)),
                            rexBuilder.makeCall(TalrotixSqlOperatorTable.OPTIONS,
                                    rexBuilder.makeLiteral("use_cypher"), rexBuilder.makeLiteral("true"),
                                    rexBuilder.makeLiteral("is_result_table"),rexBuilder.makeLiteral("true"),
                                    rexBuilder.makeLiteral("is_replicated"),rexBuilder.makeLiteral("true")));
            RelNode queryGraph = LogicalTableFunctionScan.create(optCluster, queryGraphInputs, operatorCall, null, queryGraphType, null);
            RelNode pathOrderInput = null;

            edgeRel = graphTbl.getEdgeRel();
            vertexRel = graphTbl.getVertexRel();

            // Per-hop column order of the path order row. The first hop has 9 columns forming
            // three slots: the start vertex (NODE1 and its labels), the edge (QUERY_EDGE_ID,
            // NODE1, NODE2, EDGE_LABELS, PATH_ID) and the end vertex (NODE2 and its labels). Later
            // hops have 7, without a start vertex slot because the previous hop's end vertex
            // serves; NODE1 and NODE2 repeat so each slot holds its own copy.
            List<String> firstHopNames = new ArrayList<>();
            List<String> otherHopNames = new ArrayList<>();
            firstHopNames.add("NODE1");
            firstHopNames.add("NODE1_LABELS");
            firstHopNames.add("QUERY_EDGE_ID");
            firstHopNames.add("NODE1");
            firstHopNames.add("NODE2");
            firstHopNames.add("EDGE_LABELS");
            firstHopNames.add("PATH_ID");
            firstHopNames.add("NODE2");
            firstHopNames.add("NODE2_LABELS");

            otherHopNames.add("QUERY_EDGE_ID");
            otherHopNames.add("NODE1");
            otherHopNames.add("NODE2");
            otherHopNames.add("EDGE_LABELS");
            otherHopNames.add("PATH_ID");
            otherHopNames.add("NODE2");
            otherHopNames.add("NODE2_LABELS");

            if(!isDistributedGraph)
            {
                // Each name is looked up with its _HOP_i suffix in the query_graph row type, so a
                // two-hop path gives 9 + 7 = 16 columns.
                List<RexNode> projectList = new ArrayList<>();
                List<String> allNames = new ArrayList<>();
                for(int i=1; i<=hopId; i++)
                {
                    if(i == 1) {
                        for(String fieldName: firstHopNames)
                        projectList.add(rexBuilder.makeInputRef(queryGraph,queryGraphType.getFieldNames().indexOf(fieldName + "_HOP_" + i)));
                        allNames.addAll(firstHopNames);
                    }
                    else {
                        for(String fieldName: otherHopNames)
                            projectList.add(rexBuilder.makeInputRef(queryGraph,queryGraphType.getFieldNames().indexOf(fieldName + "_HOP_" + i)));
                        allNames.addAll(otherHopNames);
                    }
                }
                pathOrderInput = LogicalProject.create(
                queryGraph,
                ImmutableList.of(),
                projectList,
                allNames
                );
            }
            else {
                List<RelNode> hopInputs = new ArrayList<>();

                for(int i=1; i<=hopId; i++)
                {
                    RelDataTypeFactory.Builder builder = optCluster.getTypeFactory().builder();
                    List<Integer> typeIndices = hopFieldIndices.get(i-1);
                    List<RexNode> projectList = new ArrayList<>();
                    RelNode input = queryGraph;
                    RexNode hopCondition = rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
                            rexBuilder.makeInputRef(input, queryGraphType.getFieldNames().indexOf("RING_ID")),
                            rexBuilder.makeLiteral(i, relBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER))
                    );
                    input = LogicalFilter.create(queryGraph, hopCondition);
                    List<String> aliasNames = new ArrayList<>();
                    //Remap the column names expected
                    for(int j=0; j<typeIndices.size(); j++)
                    {
                        builder.addAll( pathRecordType.getFieldList().get(typeIndices.get(j)).getType().getFieldList());
                    }
                    RelNode hopInput = null;
                    if(i == 1)
                        aliasNames = firstHopNames;
                    else
                        aliasNames = otherHopNames;
                    for(String fieldName: aliasNames)
                        projectList.add(rexBuilder.makeInputRef(input,queryGraphType.getFieldNames().indexOf(fieldName)));
                    hopInput = LogicalProject.create(
                            input,
                             ImmutableList.of(),
                            projectList,
                            aliasNames
                    );
                    hopInputs.add(hopInput);
                }

                RelNode leftInput = hopInputs.get(0);
                RelNode rightInput = null;

                for (int i = 1; i < hopInputs.size(); i++) {
                    rightInput = hopInputs.get(i);
                    RexNode trueCondition = rexBuilder.makeLiteral(true);

                    int leftFieldCnt = leftInput.getRowType().getFieldCount();
                    int leftFld = -1;
                    int rightFld = -1;
                    leftInput = LogicalJoin.create(leftInput, rightInput,
                            ImmutableList.of(), trueCondition, new HashSet<>(), JoinRelType.INNER);
                    RexNode filterCondition = null;

                    //TODO: fix this leftfld / rightfld issue() with non-distributed setup
                    leftFld = leftFieldCnt - 3;
                    rightFld = leftFieldCnt + 4;

                    filterCondition = rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
                            rexBuilder.makeInputRef(leftInput, leftFld),
                            rexBuilder.makeInputRef(leftInput, rightFld)
                    );
                    //TODO: fix this leftfld / rightfld issue() with non-distributed setup
                    leftFld = leftFieldCnt - 2;
                    rightFld = leftFieldCnt + 1;

                    filterCondition = rexBuilder.makeCall(SqlStdOperatorTable.AND, filterCondition,
                            rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
                                    rexBuilder.makeInputRef(leftInput, leftFld),
                                    rexBuilder.makeInputRef(leftInput, rightFld)
                            )
                    );
                    leftInput = LogicalFilter.create(leftInput, filterCondition);

                }
                pathOrderInput = leftInput;
            }

            // Walks the path order row slot by slot: i is the column where the current slot starts
            // and pathIndex the matching path schema field. For two hops the vertex slots start at
            // 0, 7 and 14 and the edge slots at 2 and 9 (edge id at 2, ends at 3 and 4), and the
            // walk stops at 16. Each step only appends columns after the existing ones, so these
            // positions never move.
            boolean isVertex = true;
            int originalCount = pathOrderInput.getRowType().getFieldCount();
            pathIndex = 0;
            for(int i=0; i<originalCount; pathIndex++)
            {
                if(isVertex) {
                    VertexRecordType vertexRecordType = null;
                    vertexRecordType = VertexRecordType.createVertexType(vertexRel.getRowType().getFieldList(), optCluster.getTypeFactory());
                    relBuilder.clear();
                    boolean isCoveredByQueryGraph = false;
                    // A vertex is covered when nothing is recorded for it, or when exactly its id
                    // member and nothing else is read; an empty set, as recorded for the root
                    // node, is not covered.
                    isCoveredByQueryGraph = (!fieldsAccessed.containsKey(pathIndex)) ||
                            //Let's omit the ID field in the check so we can eliminate many joins to the original vertex table
                            (fieldsAccessed.containsKey(pathIndex) &&
                            !fieldsAccessed.get(pathIndex).contains(-1) &&
                            (fieldsAccessed.get(pathIndex).size() == 1) &&
                            (fieldsAccessed.get(pathIndex).contains(vertexRecordType.getIdField().getIndex())));
                    //override the check to avoid joins if possible
                    if(!fieldsAccessed.isEmpty() && isCoveredByQueryGraph)  {
                        relBuilder.push(pathOrderInput);
                        List<RexNode> rexNodes = new ArrayList<>(relBuilder.fields());
                        for(RelDataTypeField field: vertexRecordType.getFieldList() )
                            if(vertexRecordType.getIdField().getName().equals(field.getName()))
                                //in distributed graph, the type of the node1/node2 may not be same as vertex id type
                                //So need cast to ensure the type consistency
                                rexNodes.add(rexBuilder.makeCast(field.getType(), rexBuilder.makeInputRef(pathOrderInput.getRowType().getFieldList().get(i).getType(), i), true));
                            else
                                rexNodes.add(rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("KI_GRAPH_CONST_OP"), createDummyLiteral(field.getType(), rexBuilder)));
                        pathOrderInput = relBuilder.project(rexNodes).build();
                    } else {
                        relBuilder.push(pathOrderInput);

                        // Otherwise the vertex table, or the filtered version built for this
                        // variable, is inner-joined on its id column equal to the slot's node
                        // column; the join appends all of that table's columns.
                        relBuilder.push(filteredVariables.getOrDefault(pathRecordType.getFieldList().get(pathIndex).getName(), vertexRel));
                        relBuilder.join(JoinRelType.INNER,
                                getEqualityCondition(relBuilder.field(2, 1, vertexRecordType.getIdField().getName()),
                                        relBuilder.field(2, 0, i)));
                        pathOrderInput = relBuilder.build();
                    }

                    isVertex = false;
                    i+=2; //skip a field entry which is a hop and go to the EDGE_ID
                } else {
                    EdgeRecordType edgeRecordType = null;
                    edgeRecordType = EdgeRecordType.createEdgeType(edgeRel.getRowType().getFieldList(), optCluster.getTypeFactory());
                    boolean isCoveredByQueryGraph = false;
                    int edgeIndex = -1;
                    // The edge id column is found by name, EDGE_ID first and ID second; -1 means
                    // the edge table has neither.
                    if (edgeRecordType.getFieldNames().contains("EDGE_ID") || edgeRecordType.getFieldNames().contains("ID") )
                    {
                        edgeIndex = edgeRecordType.getFieldNames().indexOf("EDGE_ID");
                        if(edgeIndex == -1)
                            edgeIndex = edgeRecordType.getFieldNames().indexOf("ID");
                    }
                    // An edge is covered when it is variable length, when nothing is recorded for
                    // it, or when only its source, target or id members are read; a whole-struct
                    // read or an empty set forces a join.
                    if(isVariableLengthVar[pathIndex] || fieldsAccessed.get(pathIndex) == null)
                    {
                        isCoveredByQueryGraph = true;
                    }
                    else if(fieldsAccessed.get(pathIndex) != null && !fieldsAccessed.get(pathIndex).contains(-1)) {
                        List<Integer> edgeFields = new ArrayList<>();
                        edgeFields.add(edgeRecordType.getSrcIdField().getIndex());
                        edgeFields.add(edgeRecordType.getTargetIdField().getIndex());
                        if (edgeIndex != -1)
                            edgeFields.add(edgeIndex);
                        if (!fieldsAccessed.get(pathIndex).isEmpty() && fieldsAccessed.get(pathIndex).stream().allMatch(x -> edgeFields.contains(x)))
                            isCoveredByQueryGraph = true;
                    }

                    if(!isCoveredByQueryGraph) {
                            relBuilder.clear();

                            // With an id column the join matches the table's edge id to
                            // QUERY_EDGE_ID at the slot start.
                            if (edgeIndex != -1) {
                                relBuilder.push(pathOrderInput);

                                relBuilder.push(filteredVariables.getOrDefault(pathRecordType.getFieldList().get(pathIndex).getName(), edgeRel));

                                relBuilder.join(JoinRelType.INNER,
                                        getEqualityCondition(relBuilder.field(2, 1, edgeIndex),
                                                relBuilder.field(2, 0, i)));
                            } else {
                                //assume direction is there
                                SqlMatchEdge.EdgeDirection edgeDirection = edgeDirections.get(pathIndex);
                                //get the direction information...
                                if (edgeDirection == null)
                                    throw new RuntimeException("Could not derive edge directions");
                                RelNode leftOperand = null;
                                RelNode rightOperand = null;
                                // Without an id column the join goes through the end nodes: OUT
                                // matches source to the slot's NODE1 and target to its NODE2, IN
                                // matches them crosswise, and BOTH builds both joins and combines
                                // them with UNION ALL.
                                if (edgeDirection == SqlMatchEdge.EdgeDirection.BOTH || edgeDirection == SqlMatchEdge.EdgeDirection.OUT) {
                                    relBuilder.push(pathOrderInput);
                                    relBuilder.push(filteredVariables.getOrDefault(pathRecordType.getFieldList().get(pathIndex).getName(), edgeRel));
                                    relBuilder.join(JoinRelType.INNER,
                                            relBuilder.and(getEqualityCondition(relBuilder.field(2, 1, edgeRecordType.getSrcIdField().getName()),
                                                            relBuilder.field(2, 0, i + 1)),
                                                    getEqualityCondition(relBuilder.field(2, 1, edgeRecordType.getTargetIdField().getName()),
                                                            relBuilder.field(2, 0, i + 2))));
                                    leftOperand = relBuilder.build();
                                    relBuilder.clear();
                                }

                                if (edgeDirection == SqlMatchEdge.EdgeDirection.IN || edgeDirection == SqlMatchEdge.EdgeDirection.BOTH) {
                                    relBuilder.push(pathOrderInput);
                                    relBuilder.push(filteredVariables.getOrDefault(pathRecordType.getFieldList().get(pathIndex).getName(), edgeRel));

                                    //for both directions, exclude self-loops (source = target) so the union does not return them twice
                                    relBuilder.join(JoinRelType.INNER,
                                            relBuilder.and(relBuilder.and(getEqualityCondition(relBuilder.field(2, 1, edgeRecordType.getTargetIdField().getName()),
                                                            relBuilder.field(2, 0, i + 1)),
                                                    getEqualityCondition(relBuilder.field(2, 1, edgeRecordType.getSrcIdField().getName()),
                                                            relBuilder.field(2, 0, i + 2))),
                                                    edgeDirection != SqlMatchEdge.EdgeDirection.BOTH ? relBuilder.literal(true) : relBuilder.not(getEqualityCondition(relBuilder.field(2, 1, edgeRecordType.getSrcIdField().getName()),
                                                            relBuilder.field(2, 1, edgeRecordType.getTargetIdField().getName()))))
                                    );

                                    rightOperand = relBuilder.build();
                                    relBuilder.clear();

                                }
                                // For OUT or IN only one operand exists, and that single relation
                                // is what build() returns below.
                                if (leftOperand != null)
                                    relBuilder.push(leftOperand);
                                if (rightOperand != null)
                                    relBuilder.push(rightOperand);
                                if (leftOperand != null && rightOperand != null)
                                    relBuilder.union(true);
                            }
                        pathOrderInput = relBuilder.build();
                    }
                    else {
                        //No field is accessed from edge path and also all the needed fields for traversal are already in query graph
                            relBuilder.push(pathOrderInput);
                            List<RexNode> rexNodes = new ArrayList<>(relBuilder.fields());

                            // A covered edge is filled without a join: source and target from the
                            // slot's NODE1 and NODE2 columns, the id member from QUERY_EDGE_ID,
                            // each cast to the struct's type, and placeholders for every other
                            // member.
                            for (RelDataTypeField field : edgeRecordType.getFieldList()) {
                                if(edgeRecordType.getSrcIdField().getName().equals(field.getName()))
                                    rexNodes.add(rexBuilder.makeCast(field.getType(), rexBuilder.makeInputRef(pathOrderInput.getRowType().getFieldList().get(i+1).getType(), i+1), true));
                                else if(edgeRecordType.getTargetIdField().getName().equals(field.getName()))
                                    rexNodes.add(rexBuilder.makeCast(field.getType(), rexBuilder.makeInputRef(pathOrderInput.getRowType().getFieldList().get(i+2).getType(), i+2), true));
                                else if(field.getName().equalsIgnoreCase("EDGE_ID") || field.getName().equalsIgnoreCase("ID"))
                                    rexNodes.add(rexBuilder.makeCast(field.getType(),rexBuilder.makeInputRef(pathOrderInput.getRowType().getFieldList().get(i).getType(), i), true));
                                else
                                    rexNodes.add(rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("KI_GRAPH_CONST_OP"), createDummyLiteral(field.getType(), rexBuilder)));
                            }
                            pathOrderInput = relBuilder.project(rexNodes, edgeRecordType.getFieldNames()).build();
                    }
                    isVertex = true;
                    i+=5; //skip a few field entries including the PATH_ID
                }
            }

            relBuilder.push(pathOrderInput);
            // Drops the path order columns and keeps only the appended ones, so the result is the
            // components' columns side by side in path order, the flat layout that
            // replaceStructTypeReferences and getJsonExpressionForGraphComponent index into; for
            // one hop with originalCount 9 this keeps columns 9 onward.
            pathOrderInput = relBuilder.project(relBuilder.fields(IntStream.rangeClosed(originalCount,pathOrderInput.getRowType().getFieldCount()-1).boxed().collect(Collectors.toList()))).build();

            return pathOrderInput;

        } else {
            throw new RuntimeException("Unexpected planner error");
        }
    }

    /**
     * Before its children are visited, records in fieldsAccessed which components and members this
     * projection reads, because visiting the input converts the match and reads that map. The
     * rewritten projection then has its struct expressions redirected into the flat row, and the
     * map is cleared so the next match starts empty.
     */
    @Override
    public RelNode visit(LogicalProject project) {
        if(project.getInput() instanceof LogicalGraphMatch) {
            //crawl through each expression of the projection
            //identify which fields from dereferences are requested
            //also track if immediate fields are being accessed

            RexVisitor<Void> visitor = new RexVisitorImpl<Void>(true) {

                @Override
                public Void visitInputRef(RexInputRef inputRef) {
                    // collect referenced input ref index; -1 marks access to the whole component
                        int column = inputRef.getIndex();
                        // Reading the whole component rules out filling it from query_graph values
                        // without a join.
                        fieldsAccessed.computeIfAbsent(column, k -> new HashSet<>());
                        fieldsAccessed.get(column).add(-1);
                    return null;
                }

                @Override
                public Void visitFieldAccess(RexFieldAccess fieldAccess) {
                    int fieldIndex = -1;
                    RexNode refExpr = fieldAccess.getReferenceExpr();
                    if (refExpr instanceof RexInputRef) {
                        fieldIndex = ((RexInputRef)refExpr).getIndex();
                        //fieldIndex is the struct field in the project input; offset is the member's position in that struct
                        int offset = project.getInput().getRowType().getFieldList().get(fieldIndex).getType().getFieldNames().indexOf(fieldAccess.getField().getName());
                        fieldsAccessed.computeIfAbsent(fieldIndex, k -> new HashSet<>());
                        // Example: p.name, where name is member 3 of the vertex at position 0,
                        // records 0 -> {3}.
                        fieldsAccessed.get(fieldIndex).add(offset);
                    }
                    return null;
                }
            };
            for(RexNode expr: project.getProjects())
                // start traversal in one of the expression
                expr.accept(visitor);
}

        // super.visit visits the input; for a LogicalGraphMatch input that is where the conversion
        // runs, using the map filled above.
        RelNode modifiedNode = super.visit(project);
        if (project.getInput() instanceof LogicalGraphMatch && modifiedNode instanceof LogicalProject) {
            // The immediate child of this LogicalProject is a LogicalGraphMatch
            RelDataType oldRowType = project.getInput().getRowType();
            modifiedNode = replaceStructTypeReferences(modifiedNode, oldRowType);
            fieldsAccessed.clear();
        }
        else if(modifiedNode instanceof LogicalProject && ((LogicalProject)modifiedNode)
                .getInput().getRowType().getFieldList().stream().
                anyMatch(x -> x.getType().getSqlTypeName().equals(SqlTypeName.ANY) || (x.getType().getSqlTypeName().equals(SqlTypeName.VARCHAR) && x.getType().getPrecision() == 2000))) {
            // The input has ANY or VARCHAR(2000) columns; resolve struct member accesses through JSON
            modifiedNode = replaceStructMemberReferences(modifiedNode);
        }
        return modifiedNode;
    }

    /**
     * Vertex, edge and filter nodes are only collected, after their children, so the list ends in
     * input-first order. A LogicalGraphMatch records its scan, runs two rule passes over its path
     * pattern, visits it to collect nodes and converts them; joins and unions of matches convert
     * each side separately and become a LogicalJoin or LogicalUnion. Any other node is returned as
     * it is, without visiting its children.
     */
    @Override
    public RelNode visit(RelNode other) {
        if (other instanceof LogicalGraphMatch) {
            // Only a LogicalGraphScan input replaces graphScan; otherwise the scan recorded for an
            // earlier match stays.
            if(((LogicalGraphMatch) other).getInput() != null && ((LogicalGraphMatch) other).getInput() instanceof LogicalGraphScan)
            graphScan = (LogicalGraphScan) (((LogicalGraphMatch) other).getInput());
        }
        if ((other instanceof VertexMatch) || (other instanceof EdgeMatch) || (other instanceof MatchFilter)) {
           other = visitChildren(other);
            matchNodesToCombine.add(other);
            return other;
        }
        // The first pass applies only PathInputReplaceRule; the second applies
        // FilterMatchNodeTransposeRule, MatchIdFilterSimplifyRule when match filter push-down is
        // enabled, MatchFilterMergeRule and PathInputReplaceRule again, both passes top-down.
        if (other instanceof LogicalGraphMatch) {
            RelNode oldPathPattern = ((LogicalGraphMatch)other).getPathPattern();
            List<RelOptRule> rules = Lists.newArrayList();
            rules.add(PathInputReplaceRule.INSTANCE);

            oldPathPattern = QueryRewriteUtils.hepPlan(
                    oldPathPattern, true, other.getCluster().getMetadataProvider(), null, HepMatchOrder.TOP_DOWN,
                    other.getTraitSet(), rules.toArray(new RelOptRule[rules.size()]));

            rules.clear();
            rules.add(FilterMatchNodeTransposeRule.Config.DEFAULT.toRule());

            if (plannerSettings.isPushDownMatchFilterEnabled()) {
                rules.add(MatchIdFilterSimplifyRule.INSTANCE);
            }
            rules.add(MatchFilterMergeRule.INSTANCE);

            rules.add(PathInputReplaceRule.INSTANCE);

            oldPathPattern = QueryRewriteUtils.hepPlan(
                    oldPathPattern, true, other.getCluster().getMetadataProvider(), null, HepMatchOrder.TOP_DOWN,
                    other.getTraitSet(), rules.toArray(new RelOptRule[rules.size()]));
            // Visiting the rewritten pattern appends its vertex, edge and filter nodes to
            // matchNodesToCombine; conversion runs only when something was collected.
            RelNode pathPatterns  = visit(oldPathPattern);

            if(!matchNodesToCombine.isEmpty())
                pathPatterns = getModifiedInput(other);
            // At the top of the tree each path component is rebuilt as one JSON column named after
            // its path variable.
            if(other.equals(rootNode)) {

                PathRecordType pathRecordType = ((LogicalGraphMatch) other).getPathPattern().getPathSchema();
                List<RexNode> finalExps = new ArrayList<>();
                for(RelDataTypeField field: pathRecordType.getFieldList())
                {
                    finalExps.add(getJsonExpressionForGraphComponent(field.getIndex(), pathRecordType));
                }
                relBuilder.clear();

                relBuilder.push(pathPatterns);
                pathPatterns =  relBuilder.project(finalExps, pathRecordType.getFieldNames()).build();
            }
            return pathPatterns;
        } else if (other instanceof MatchJoin) {
            List<RelNode> modifiedInputs = new ArrayList<>();
            int i = 0;

            for (RelNode input : other.getInputs()) {
                RelNode modifiedNode = visitChild(other, i, input);
                if(!matchNodesToCombine.isEmpty())
                    modifiedNode = getModifiedInput(other);
                modifiedInputs.add(modifiedNode);
                i++;
            }
            // The join's row is both sides' components concatenated, so member accesses in the
            // condition use structsBefore to count the columns of every earlier component.
            RexNode modifiedCondition = replaceeStructReferenceinFilter(((MatchJoin)other).getCondition(), other.getRowType(), true);
            LogicalJoin join = LogicalJoin.create(
                    modifiedInputs.get(0),
                    modifiedInputs.get(1),
                    ImmutableList.of(),
                    modifiedCondition,
                    other.getVariablesSet(),
                    ((MatchJoin) other).getJoinType()
            );
            return join;
        } else if (other instanceof MatchUnion) {
            List<RelNode> modifiedInputs = new ArrayList<>();
            int i = 0;

            for (RelNode input : other.getInputs()) {
                RelNode modifiedNode = visitChild(other, i, input);
                // For a union each branch's own input supplies the struct layouts.
                if(!matchNodesToCombine.isEmpty())
                    modifiedNode = getModifiedInput(input);
                modifiedInputs.add(modifiedNode);
                i++;
            }
            LogicalUnion union = LogicalUnion.create(
                    modifiedInputs,
                    ((MatchUnion)other).all
            );
            return union;
        } else {
            return other;
        }
    }

    /**
     * Converts the collected nodes of one pattern and returns the result, applying part of a
     * trailing MatchFilter afterwards. That filter is split into conjuncts: those touching a
     * single member access stay in the match filter for the conversion, and the rest are applied
     * on the converted output, with their accesses recorded in fieldsAccessed so the components
     * they need are joined. The row type of other supplies the struct layouts.
     */
    private RelNode getModifiedInput(RelNode other) {
        RelNode finalFilterNode = null;

        // Try to optimize the expression component of the filter stage
        // let's find out which fields of the query graph contain both struct and its expression access or only struct fields
        if(matchNodesToCombine.get(matchNodesToCombine.size() - 1) instanceof MatchFilter)
        {
            MatchFilter filter = (MatchFilter)matchNodesToCombine.get(matchNodesToCombine.size() - 1);

            GQLRexUtil.collect(filter.getCondition(), (node) ->
                    (node instanceof RexFieldAccess));

            List<RexNode> rexNodes = new ArrayList<>();
            List<RexNode> innerFilters = new ArrayList<>();
            List<RexNode> outerFilters = new ArrayList<>();

            RelOptUtil.decomposeConjunction(filter.getCondition(), rexNodes);

            // Conjunct classes: one that reads a whole path-typed value is marked -1 and goes
            // outside; one with exactly one distinct member access stays inside; any other, with
            // several or no member accesses, records its members and goes outside. For a.x > 1 AND
            // a.y = b.y the first stays inside, and the second records a.y and b.y and goes
            // outside.
            for(RexNode cond: rexNodes) {
                List<RexFieldAccess> fieldAccesses2 = GQLRexUtil.collect(cond, (node) ->
                        (node instanceof RexFieldAccess));

                List<RexFieldAccess> distinctList = fieldAccesses2.stream().distinct().collect(Collectors.toList());
                List<RexInputRef> componentFieldAccesses = GQLRexUtil.collect(cond, (node) ->
                        (node instanceof RexInputRef && node.getType() instanceof PathRecordType));

                List<RexInputRef> distinctComponentFieldList = componentFieldAccesses.stream().distinct().collect(Collectors.toList());

                if(!distinctComponentFieldList.isEmpty())
                {
                    for(RexInputRef rexInputRef: distinctComponentFieldList)
                    {
                        fieldsAccessed.computeIfAbsent(rexInputRef.getIndex(), k -> new HashSet<>());
                        fieldsAccessed.get(rexInputRef.getIndex()).add(-1);// the whole component is accessed
                    }
                    //If any field is accessed from the struct, then component filters cannot be pushed down
                    //to avoid redundant join, so might as well push both the filters in outer queries..
                    outerFilters.add(cond);
                }
                else if(distinctList.size() == 1) {
                    innerFilters.add(cond);
                } else {
                    for(RexFieldAccess fieldAccess: distinctList) {
                        int fieldIndex = -1;
                        RexNode refExpr = fieldAccess.getReferenceExpr();
                        if (refExpr instanceof RexInputRef) {
                            fieldIndex = ((RexInputRef) refExpr).getIndex();
                            //fieldIndex is the struct field; offset is the member's position in that struct
                            int offset = other.getRowType().getFieldList().get(fieldIndex).getType().getFieldNames().indexOf(fieldAccess.getField().getName());
                            fieldsAccessed.computeIfAbsent(fieldIndex, k -> new HashSet<>());
                            fieldsAccessed.get(fieldIndex).add(offset);
                        }
                    }
                    outerFilters.add(cond);
                }
            }

            // Nothing changes when every conjunct stays inside. Otherwise the trailing node
            // becomes a filter with just the inner conjuncts, or is removed when none remain, and
            // the outer conjuncts form a separate filter applied after conversion.
            if(!outerFilters.isEmpty()) {
                RexNode innerFinalCond = null;
                if(!innerFilters.isEmpty())
                    innerFinalCond = innerFilters.size() == 1 ? innerFilters.get(0) : relBuilder.getRexBuilder().makeCall(SqlStdOperatorTable.AND, innerFilters);
                if (innerFinalCond != null) {
                    RelNode modifiedNode = filter.copy(filter.getTraitSet(), filter.getInput(), innerFinalCond);
                    matchNodesToCombine.set(matchNodesToCombine.size() - 1, modifiedNode);
                }
                if (outerFilters != null) {
                    RexNode outerFinalCond = outerFilters.size() == 1 ? outerFilters.get(0) : relBuilder.getRexBuilder().makeCall(SqlStdOperatorTable.AND, outerFilters);
                    finalFilterNode = filter.copy(filter.getTraitSet(), filter.getInput(), outerFinalCond);
                    if (innerFinalCond == null) //no inner filter remains, so drop the match filter
                        matchNodesToCombine.remove(matchNodesToCombine.size() - 1);
                }
            }
        }
        // For the root every position gets at least an empty set, which makes each vertex and
        // fixed-length edge count as not covered, so they are joined back to their tables.
        if(other.equals(rootNode)) {
            //when projection is not defined in the query ( * is used in projection)
            for(int i=0; i<other.getRowType().getFieldCount(); i++)
            {
                fieldsAccessed.computeIfAbsent(i, k -> new HashSet<>());
            }
        }
        RelNode queryGraphNode = convertPathPatternToQueryGraph(matchNodesToCombine);

        if(finalFilterNode != null) {
            matchNodesToCombine.clear();
            // The outer condition still references structs of the match row; it is redirected into
            // the converted flat row and then placed on the converted node as a LogicalFilter.
            finalFilterNode = replaceStructTypeReferences(finalFilterNode, other.getRowType());
            finalFilterNode = LogicalFilter.create(
                    queryGraphNode,
                    ((MatchFilter)finalFilterNode).getCondition(),
                    ImmutableSet.copyOf(finalFilterNode.getVariablesSet())
            );
            return finalFilterNode;
        } else {
            matchNodesToCombine.clear();
            return queryGraphNode;
        }
    }
}
