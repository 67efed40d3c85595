/*
 * A union step of a path pattern built on Union, whose row type is taken from the first input
 * instead of being derived from all inputs, so the inputs are expected to share that path schema.
 * create takes cluster and traits from the first input, and accept dispatches to visitUnion.
 */
package org.apache.calcite.rel.match;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;

/** The union of path patterns with the same path schema (that of the first input). */
public class MatchUnion extends Union implements IMatchNode {

    public MatchUnion(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
        super(cluster, traitSet, inputs, all);
    }

    public static MatchUnion create(List<RelNode> inputs, boolean all) {
        // An empty input list throws IndexOutOfBoundsException here.
        return new MatchUnion(inputs.get(0).getCluster(), inputs.get(0).getTraitSet(), inputs, all);
    }

    @Override public SetOp copy(RelTraitSet traitSet, List<RelNode> inputs, boolean all) {
        return new MatchUnion(getCluster(), traitSet, inputs, all);
    }

    @Override protected RelDataType deriveRowType() {
        // The other inputs' row types are not consulted.
        return inputs.get(0).getRowType();
    }

    @Override public PathRecordType getPathSchema() {
        return (PathRecordType) getRowType();
    }

    @Override public <T> T accept(MatchNodeVisitor<T> visitor) {
        return visitor.visitUnion(this);
    }
}
