package org.apache.calcite.rel.type;

import com.talrotix.planner.PlannerUtils;

import java.util.List;

/**
 * The row type of a graph edge: the columns of its edge table, among them the source and the
 * target vertex ids (found by PlannerUtils.getEdgeSrcIdFieldIndex and getEdgeTgtIdFieldIndex).
 * Like a vertex's, its fields are named through its variable, "e.km".
 */
public class EdgeRecordType extends RelRecordType {

    private EdgeRecordType(List<RelDataTypeField> fields) {
        super(StructKind.PEEK_FIELDS_NO_EXPAND, fields);
    }

    /** An edge type with the given fields, renumbered from 0. */
    public static EdgeRecordType createEdgeType(List<RelDataTypeField> fields, RelDataTypeFactory typeFactory) {
        return new EdgeRecordType(VertexRecordType.renumber(fields));
    }

    /** The source vertex id field, or null when the edge has none. */
    public RelDataTypeField getSrcIdField() {
        int index = PlannerUtils.getEdgeSrcIdFieldIndex(getFieldNames());
        return index < 0 ? null : getFieldList().get(index);
    }

    /** The target vertex id field, or null when the edge has none. */
    public RelDataTypeField getTargetIdField() {
        int index = PlannerUtils.getEdgeTgtIdFieldIndex(getFieldNames());
        return index < 0 ? null : getFieldList().get(index);
    }

    @Override protected void generateTypeString(StringBuilder sb, boolean withDetail) {
        sb.append("Edge:");
        super.generateTypeString(sb, withDetail);
    }
}
