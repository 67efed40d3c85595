/*
 * An edge step of a graph path pattern as a single-input relational node. Its row type is the path
 * schema passed in, not one derived from the input, so the caller must supply the schema of the
 * path after this edge. Label, type set, direction and hop range are kept as given and drive the
 * plan digest, and accept dispatches to visitEdgeMatch.
 */
package org.apache.calcite.rel.match;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.graph.SqlMatchEdge;

/**
 * An edge of a path pattern: the path of its input extended by an edge of the given labels,
 * followed in the given direction, repeated minHop to maxHop times (-1: unbounded).
 */
public class EdgeMatch extends SingleRel implements IMatchLabel {
    private final String label;
    private final ImmutableSet<String> types;
    private final SqlMatchEdge.EdgeDirection direction;
    private final int minHop;
    private final int maxHop;
    private final PathRecordType pathSchema;

    public EdgeMatch(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, String label,
                     Collection<String> types, SqlMatchEdge.EdgeDirection direction, int minHop, int maxHop,
                     PathRecordType pathSchema) {
        super(cluster, traitSet, input);
        this.label = label;
        // Copied into an immutable set, so later changes to the caller's collection do not reach
        // this node and duplicate types collapse into one.
        this.types = ImmutableSet.copyOf(types);
        this.direction = direction;
        this.minHop = minHop;
        this.maxHop = maxHop;
        this.pathSchema = pathSchema;
    }

    public static EdgeMatch create(RelOptCluster cluster, RelNode input, String label, Collection<String> types,
                                   SqlMatchEdge.EdgeDirection direction, int minHop, int maxHop,
                                   PathRecordType pathSchema) {
        // Uses the cluster's default trait set, not the input's.
        return new EdgeMatch(cluster, cluster.traitSet(), input, label, types, direction, minHop, maxHop, pathSchema);
    }

    /**
     * Every field is kept; only the trait set and the input change.
     */
    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new EdgeMatch(getCluster(), traitSet, sole(inputs), label, types, direction, minHop, maxHop,
                pathSchema);
    }

    @Override protected RelDataType deriveRowType() {
        return pathSchema;
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        // A single hop (1 and 1) prints no hops item; 1 to 3 adds hops=1..3, and an unbounded
        // maximum prints as -1, e.g. 2..-1.
        return super.explainTerms(pw)
                .item("label", label)
                .item("types", types)
                .item("direction", direction)
                .itemIf("hops", minHop + ".." + maxHop, minHop != 1 || maxHop != 1);
    }

    @Override public String getLabel() {
        return label;
    }

    @Override public Set<String> getTypes() {
        return types;
    }

    public SqlMatchEdge.EdgeDirection getDirection() {
        return direction;
    }

    public int getMinHop() {
        return minHop;
    }

    public int getMaxHop() {
        return maxHop;
    }

    @Override public PathRecordType getPathSchema() {
        return pathSchema;
    }

    @Override public <T> T accept(MatchNodeVisitor<T> visitor) {
        return visitor.visitEdgeMatch(this);
    }
}
