package org.apache.calcite.rel.logical;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.match.IMatchNode;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;

/**
 * The matches of a path pattern in a graph: its input is the graph scan and its rows are the
 * paths (the pattern's path schema) that the pattern finds.
 */
public class LogicalGraphMatch extends SingleRel {
    private final IMatchNode pathPattern;

    public LogicalGraphMatch(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, IMatchNode pathPattern) {
        super(cluster, traitSet, input);
        this.pathPattern = pathPattern;
    }

    public static LogicalGraphMatch create(RelNode input, IMatchNode pathPattern) {
        return new LogicalGraphMatch(input.getCluster(), input.getCluster().traitSetOf(Convention.NONE), input,
                pathPattern);
    }

    /** The same match over another path pattern. */
    public LogicalGraphMatch copy(IMatchNode newPathPattern) {
        return new LogicalGraphMatch(getCluster(), traitSet, input, newPathPattern);
    }

    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new LogicalGraphMatch(getCluster(), traitSet, sole(inputs), pathPattern);
    }

    @Override protected RelDataType deriveRowType() {
        return pathPattern.getPathSchema();
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        return super.explainTerms(pw).item("pathPattern", pathPattern.explain());
    }

    public IMatchNode getPathPattern() {
        return pathPattern;
    }

    public PathRecordType getPathSchema() {
        return pathPattern.getPathSchema();
    }
}
