/*
 * A condition step of a path pattern, built as an ordinary Filter whose row type is its input's,
 * so getPathSchema only works when the input produces a PathRecordType; create takes the input's
 * traits and accept dispatches to visitFilter.
 */
package org.apache.calcite.rel.match;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rex.RexNode;

/** A condition on the path matched by its input; it references the path's fields by position. */
public class MatchFilter extends Filter implements IMatchNode {

    public MatchFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RexNode condition) {
        super(cluster, traitSet, input, condition);
    }

    public static MatchFilter create(RelNode input, RexNode condition) {
        return new MatchFilter(input.getCluster(), input.getTraitSet(), input, condition);
    }

    @Override public MatchFilter copy(RelTraitSet traitSet, RelNode input, RexNode condition) {
        return new MatchFilter(getCluster(), traitSet, input, condition);
    }

    @Override public PathRecordType getPathSchema() {
        // Throws ClassCastException when the input's row type is not a PathRecordType.
        return (PathRecordType) getRowType();
    }

    @Override public <T> T accept(MatchNodeVisitor<T> visitor) {
        return visitor.visitFilter(this);
    }
}
