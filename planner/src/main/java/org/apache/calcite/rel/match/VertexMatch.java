/*
 * A vertex step of a path pattern with zero or one input: the first vertex has none and a later
 * one has the path built so far. It extends AbstractRelNode directly, so it reports and replaces
 * its own input rather than inheriting that from SingleRel. The row type is the supplied path
 * schema; explainTerms shows the input and the id set only when present, and accept dispatches to
 * visitVertexMatch.
 */
package org.apache.calcite.rel.match;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;

/**
 * A vertex of a path pattern: the path of its input (none for the first vertex) extended by the
 * vertex, restricted to the given labels and, when idSet is not empty, to the given vertex ids.
 */
public class VertexMatch extends AbstractRelNode implements IMatchLabel {
    /**
     * Not final, because replaceInput swaps it in place; null marks the vertex that starts the
     * pattern.
     */
    private RelNode input;
    private final String label;
    private final ImmutableSet<String> types;
    private final ImmutableSet<Object> idSet;
    private final PathRecordType pathSchema;

    public VertexMatch(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, String label,
                       Collection<String> types, Collection<Object> idSet, PathRecordType pathSchema) {
        super(cluster, traitSet);
        this.input = input;
        this.label = label;
        this.types = ImmutableSet.copyOf(types);
        // ImmutableSet.copyOf keeps the first of equal ids and throws NullPointerException for a
        // null element or a null collection.
        this.idSet = ImmutableSet.copyOf(idSet);
        this.pathSchema = pathSchema;
    }

    public static VertexMatch create(RelOptCluster cluster, RelNode input, String label, Collection<String> types,
                                     Collection<Object> idSet, PathRecordType pathSchema) {
        return new VertexMatch(cluster, cluster.traitSet(), input, label, types, idSet, pathSchema);
    }

    /** The same vertex, restricted to other ids. */
    public VertexMatch copy(Collection<Object> newIdSet) {
        // Keeps the current traits and input; only the id restriction changes, and an empty
        // collection lifts it.
        return new VertexMatch(getCluster(), traitSet, input, label, types, newIdSet, pathSchema);
    }

    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // An empty input list gives a starting vertex; otherwise only the first input is used.
        return new VertexMatch(getCluster(), traitSet, inputs.isEmpty() ? null : inputs.get(0), label, types,
                idSet, pathSchema);
    }

    @Override public List<RelNode> getInputs() {
        // Zero or one input, matching the nullable field.
        return input == null ? ImmutableList.of() : ImmutableList.of(input);
    }

    /**
     * The ordinal is not checked because there is at most one input; the digest is recomputed
     * since the input is part of it through explainTerms.
     */
    @Override public void replaceInput(int ordinalInParent, RelNode p) {
        input = p;
        recomputeDigest();
    }

    @Override protected RelDataType deriveRowType() {
        return pathSchema;
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        return super.explainTerms(pw)
                .itemIf("input", input, input != null)
                .item("label", label)
                .item("types", types)
                .itemIf("ids", idSet, !idSet.isEmpty());
    }

    @Override public String getLabel() {
        return label;
    }

    @Override public Set<String> getTypes() {
        return types;
    }

    public Set<Object> getIdSet() {
        return idSet;
    }

    @Override public PathRecordType getPathSchema() {
        return pathSchema;
    }

    @Override public <T> T accept(MatchNodeVisitor<T> visitor) {
        return visitor.visitVertexMatch(this);
    }
}
