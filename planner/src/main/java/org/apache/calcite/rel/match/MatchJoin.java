/*
 * A join step of a path pattern built on Join with an empty variable set. Its row type is the left
 * path schema joined with the right one, so both inputs must produce path schemas; create takes
 * cluster and traits from the left input, and accept dispatches to visitJoin.
 */
package org.apache.calcite.rel.match;

import com.google.common.collect.ImmutableSet;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

/**
 * A join of two path patterns; the joined path is the left path followed by the right one, and the
 * condition references its fields by position.
 */
public class MatchJoin extends Join implements IMatchNode {

    public MatchJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition,
                     JoinRelType joinType) {
        super(cluster, traitSet, left, right, condition, ImmutableSet.of(), joinType);
    }

    public static MatchJoin create(RelNode left, RelNode right, RexNode condition, JoinRelType joinType) {
        return new MatchJoin(left.getCluster(), left.getTraitSet(), left, right, condition, joinType);
    }

    @Override public MatchJoin copy(RelTraitSet traitSet, RexNode condition, RelNode left, RelNode right,
                                    JoinRelType joinType, boolean semiJoinDone) {
        // semiJoinDone is dropped, since this node keeps no such flag.
        return new MatchJoin(getCluster(), traitSet, left, right, condition, joinType);
    }

    @Override protected RelDataType deriveRowType() {
        // Both casts throw ClassCastException when an input's row type is not a PathRecordType;
        // the left path comes first, which fixes the field positions the condition uses.
        return ((PathRecordType) left.getRowType()).join((PathRecordType) right.getRowType());
    }

    @Override public PathRecordType getPathSchema() {
        return (PathRecordType) getRowType();
    }

    @Override public <T> T accept(MatchNodeVisitor<T> visitor) {
        return visitor.visitJoin(this);
    }
}
