package org.apache.calcite.sql2rel;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.logical.LogicalGraphMatch;
import org.apache.calcite.rel.logical.LogicalGraphScan;
import org.apache.calcite.rel.type.EdgeRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.VertexRecordType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.tools.RelBuilder;

/**
 * Extends the RelStructuredTypeFlattener so that graph vertex and edge record
 * types are not treated as structs, and graph match and graph scan nodes are
 * kept as they are.
 */
public class TalrotixRelStructuredTypeFlattener extends RelStructuredTypeFlattener {

    public TalrotixRelStructuredTypeFlattener(RelBuilder builder,
            RexBuilder rexBuilder, RelOptTable.ToRelContext toRelContext, boolean restructure) {
        super(builder, rexBuilder, toRelContext, restructure);
    }

    protected boolean isStructType(RelDataType type) {
        // A vertex or edge record that the base class counts as a struct is reported as non-struct
        // here, so its fields stay nested rather than flattened.
        return (type.isStruct()) ? !(type instanceof VertexRecordType
                || type instanceof EdgeRecordType) : false;
    }

    /**
     * The base flattener takes every record for a struct, so a plan that carries a vertex or edge
     * record is kept as it is.
     */
    @Override
    public RelNode rewrite(RelNode root) {
        boolean[] keepsRecords = {false};
        new RelVisitor() {
            @Override public void visit(RelNode node, int ordinal, RelNode parent) {
                for (RelDataTypeField field : node.getRowType().getFieldList()) {
                    keepsRecords[0] |= field.getType() instanceof VertexRecordType
                            || field.getType() instanceof EdgeRecordType;
                }
                if (!keepsRecords[0]) {
                    super.visit(node, ordinal, parent);
                }
            }
        }.go(root);
        return keepsRecords[0] ? root : super.rewrite(root);
    }

    /**
     * Maps the graph match to itself, so the flattener keeps the node and its row type unchanged.
     */
    public void rewriteRel(LogicalGraphMatch rel) {
        setNewForOldRel(rel, rel);
    }

    /**
     * Same as for graph match: the scan is kept as its own replacement.
     */
    public void rewriteRel(LogicalGraphScan rel) {
        setNewForOldRel(rel, rel);
    }

}

// End TalrotixRelStructuredTypeFlattener.java
