package org.apache.calcite.rel.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The row type of a graph: one field per vertex table (of a VertexRecordType) and per edge table
 * (of an EdgeRecordType).
 */
public class GraphRecordType extends RelRecordType {

    private final String graphName;

    public GraphRecordType(String graphName, List<RelDataTypeField> fields) {
        super(StructKind.FULLY_QUALIFIED, fields);
        this.graphName = graphName;
    }

    public String getGraphName() {
        return graphName;
    }

    /**
     * One vertex type holding the fields of the graph's vertex tables, or of those whose field
     * names are listed (all when the list is empty); a field missing from some table is nullable.
     */
    public VertexRecordType getVertexType(Collection<String> names, RelDataTypeFactory typeFactory) {
        return VertexRecordType.createVertexType(mergeFields(VertexRecordType.class, names, typeFactory), typeFactory);
    }

    /** As getVertexType, for the edge tables. */
    public EdgeRecordType getEdgeType(Collection<String> names, RelDataTypeFactory typeFactory) {
        return EdgeRecordType.createEdgeType(mergeFields(EdgeRecordType.class, names, typeFactory), typeFactory);
    }

    private List<RelDataTypeField> mergeFields(Class<? extends RelDataType> kind, Collection<String> names,
                                               RelDataTypeFactory typeFactory) {
        Map<String, RelDataType> merged = new LinkedHashMap<>();
        Map<String, Integer> occurrences = new LinkedHashMap<>();
        int tables = 0;
        for (RelDataTypeField component : getFieldList()) {
            if (!kind.isInstance(component.getType()) || (!names.isEmpty() && !names.contains(component.getName()))) {
                continue;
            }
            tables++;
            for (RelDataTypeField field : component.getType().getFieldList()) {
                merged.putIfAbsent(field.getName(), field.getType());
                occurrences.merge(field.getName(), 1, Integer::sum);
            }
        }
        List<RelDataTypeField> fields = new ArrayList<>();
        for (Map.Entry<String, RelDataType> entry : merged.entrySet()) {
            RelDataType type = occurrences.get(entry.getKey()) < tables
                    ? typeFactory.createTypeWithNullability(entry.getValue(), true) : entry.getValue();
            fields.add(new RelDataTypeFieldImpl(entry.getKey(), fields.size(), type));
        }
        return fields;
    }

    @Override protected void generateTypeString(StringBuilder sb, boolean withDetail) {
        sb.append("Graph:");
        super.generateTypeString(sb, withDetail);
    }
}
