package org.apache.calcite.rel.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The row type of a graph path pattern: one field per vertex and edge variable of the path, in
 * path order, each of a VertexRecordType or an EdgeRecordType.
 */
public class PathRecordType extends RelRecordType {

    public PathRecordType(List<RelDataTypeField> fields) {
        super(StructKind.FULLY_QUALIFIED, VertexRecordType.renumber(fields));
    }

    /** This path followed by the fields of another one, as a join of two path patterns gives. */
    public PathRecordType join(PathRecordType other) {
        List<RelDataTypeField> fields = new ArrayList<>(getFieldList());
        fields.addAll(other.getFieldList());
        return new PathRecordType(fields);
    }

    @Override protected void generateTypeString(StringBuilder sb, boolean withDetail) {
        sb.append("Path:");
        super.generateTypeString(sb, withDetail);
    }
}
