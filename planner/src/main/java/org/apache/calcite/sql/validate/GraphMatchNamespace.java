/*
 * Resolves the graph named in a MATCH pattern and derives the pattern's row type. The name is
 * looked up through the catalog with the planner's graph-planning flag raised. Every label in the
 * pattern is then checked against the labels the graph's vertex and edge queries yield. The result
 * is a path type with one field per element. Label sets are found by walking Union and Project
 * nodes down to literal labels; a null set means the labels are unknown, and no check is made.
 * getGraph and componentType rely on the graph that validateImpl stores.
 */
package org.apache.calcite.sql.validate;

import static org.apache.calcite.util.Static.RESOURCE;

import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.type.EdgeRecordType;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rel.type.VertexRecordType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlUtil;
import org.apache.calcite.sql.graph.SqlMatchEdge;
import org.apache.calcite.sql.graph.SqlMatchPattern;

/**
 * The namespace of a graph MATCH in FROM: the graph it names, and as row type the path of the
 * pattern's vertices and edges, one field per variable (the graph's vertex or edge type).
 */
public class GraphMatchNamespace extends AbstractNamespace {

    private final SqlMatchPattern pattern;
    private final PlannerSettings plannerSettings;
    /**
     * Set by validateImpl; null before it succeeds.
     */
    private RelOptTable graph;

    GraphMatchNamespace(SqlValidatorImpl validator, SqlMatchPattern pattern, SqlNode enclosingNode,
            PlannerSettings plannerSettings) {
        super(validator, enclosingNode);
        this.pattern = pattern;
        this.plannerSettings = plannerSettings;
    }

    @Override
    protected RelDataType validateImpl(RelDataType targetRowType) {
        SqlIdentifier name = (SqlIdentifier) pattern.getFrom();
        // The schemas answer a name with their graph only while a graph is planned.
        boolean inPlanningGraph = plannerSettings.isInPlanningGraph();
        plannerSettings.setIsInPlanningGraph(true);
        try {
            graph = (RelOptTable) validator.catalogReader.getTable(name.names);
        } finally {
            // Restores the earlier value rather than false, so a lookup nested in other graph
            // planning keeps its flag; the finally restores it even when the lookup throws.
            plannerSettings.setIsInPlanningGraph(inPlanningGraph);
        }
        // A name that resolves to an ordinary table, not a graph, gets the same not-found error as
        // an unknown name.
        if (graph == null || graph.unwrap(TalrotixGraph.class) == null) {
            throw validator.newValidationError(name, RESOURCE.objectNotFound(name.toString()));
        }
        TalrotixGraph talrotixGraph = graph.unwrap(TalrotixGraph.class);
        // Either set may be null, meaning that label is not checked for elements of that kind.
        Set<String> vertexLabels = labels(talrotixGraph.getVertexRel());
        Set<String> edgeLabels = labels(talrotixGraph.getEdgeRel());
        List<RelDataTypeField> path = new ArrayList<>();
        List<SqlNode> elements = pattern.getPathPattern().getList();
        for (int i = 0; i < elements.size(); i++) {
            SqlNode element = elements.get(i);
            boolean edge = element instanceof SqlMatchEdge;
            // Any element that is not a SqlMatchEdge is taken as a VERTEX call, whose operands 0
            // and 1 hold the alias and labels.
            SqlIdentifier alias = edge ? ((SqlMatchEdge) element).getAlias() : ((SqlCall) element).operand(0);
            SqlNodeList labels = edge ? ((SqlMatchEdge) element).getLabels() : ((SqlCall) element).operand(1);
            Set<String> known = edge ? edgeLabels : vertexLabels;
            for (SqlNode label : labels) {
                // An empty known set (no label column) rejects every label, while a null set
                // accepts all.
                if (known != null && !known.contains(((SqlIdentifier) label).getSimple())) {
                    throw validator.newValidationError(label,
                            RESOURCE.objectNotFoundWithin(label.toString(), name.toString()));
                }
            }
            // An element without alias is named from its position, so the third element (i = 2)
            // gets the name SqlUtil derives from ordinal 2.
            String fieldName = alias != null ? alias.getSimple() : SqlUtil.deriveAliasFromOrdinal(i);
            // Every vertex field shares one vertex type and every edge field one edge type,
            // whatever its labels.
            path.add(new RelDataTypeFieldImpl(fieldName, i, componentType(edge)));
        }
        return new PathRecordType(path);
    }

    /** The graph's vertex or edge type. */
    private RelDataType componentType(boolean edge) {
        // The first field of the graph's row type with a matching record type is used; graph must
        // already be set by validateImpl.
        for (RelDataTypeField field : graph.getRowType().getFieldList()) {
            if (edge ? field.getType() instanceof EdgeRecordType : field.getType() instanceof VertexRecordType) {
                return field.getType();
            }
        }
        throw new IllegalStateException("Graph " + graph.getQualifiedName() + " has no " + (edge ? "edges" : "vertices"));
    }

    /**
     * The labels the graph's vertices or edges can have, when the graph's queries give them as
     * literals (none without a label column); null when a query takes them from a column.
     */
    private static Set<String> labels(RelNode rel) {
        // A negative index means the rows have no label column, giving an empty set.
        int field = PlannerUtils.getLabelFieldIndex(rel.getRowType().getFieldNames());
        return field < 0 ? new HashSet<>() : literalLabels(rel, field);
    }

    private static Set<String> literalLabels(RelNode rel, int field) {
        // A Union's labels are those of all inputs, e.g. inputs projecting 'Person' and 'City'
        // give {Person, City}; one input with unknown labels makes the whole set unknown.
        if (rel instanceof Union) {
            Set<String> labels = new HashSet<>();
            for (RelNode input : rel.getInputs()) {
                Set<String> inputLabels = literalLabels(input, field);
                if (inputLabels == null) {
                    return null;
                }
                labels.addAll(inputLabels);
            }
            return labels;
        }
        if (!(rel instanceof Project)) {
            return null;
        }
        RexNode label = ((Project) rel).getProjects().get(field);
        // A plain column reference is followed into the Project's input at the referenced index.
        if (label instanceof RexInputRef) {
            return literalLabels(((Project) rel).getInput(), ((RexInputRef) label).getIndex());
        }
        // Casts are removed so a literal cast to the column's type still counts as a literal.
        label = RexUtil.removeCast(label);
        if (!(label instanceof RexLiteral)) {
            return null;
        }
        Set<String> labels = new HashSet<>();
        // A null label literal adds no label, leaving an empty set.
        if (!((RexLiteral) label).isNull()) {
            labels.add(((RexLiteral) label).getValueAs(String.class));
        }
        return labels;
    }

    /** The graph that is matched. */
    public RelOptTable getGraph() {
        return graph;
    }

    @Override
    public SqlNode getNode() {
        return pattern;
    }
}
