package org.apache.calcite.rel.type;

import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The row type of a graph vertex: the columns of its vertex table, one of which is the vertex id
 * (found by PlannerUtils.getVertexIdFieldIndex). Its fields are named through the variable that
 * holds the vertex, "a.city", and a star does not expand them.
 */
public class VertexRecordType extends RelRecordType {

    private VertexRecordType(List<RelDataTypeField> fields) {
        super(StructKind.PEEK_FIELDS_NO_EXPAND, fields);
    }

    /** A vertex type with the given fields, renumbered from 0. */
    public static VertexRecordType createVertexType(List<RelDataTypeField> fields, RelDataTypeFactory typeFactory) {
        return new VertexRecordType(renumber(fields));
    }

    static List<RelDataTypeField> renumber(List<RelDataTypeField> fields) {
        List<RelDataTypeField> renumbered = new ArrayList<>(fields.size());
        for (RelDataTypeField field : fields) {
            renumbered.add(new RelDataTypeFieldImpl(field.getName(), renumbered.size(), field.getType()));
        }
        return renumbered;
    }

    /** The vertex id field, or null when the vertex has none. */
    public RelDataTypeField getIdField() {
        int index = PlannerUtils.getVertexIdFieldIndex(getFieldNames());
        return index < 0 ? null : getFieldList().get(index);
    }

    @Override protected void generateTypeString(StringBuilder sb, boolean withDetail) {
        sb.append("Vertex:");
        super.generateTypeString(sb, withDetail);
    }
}
