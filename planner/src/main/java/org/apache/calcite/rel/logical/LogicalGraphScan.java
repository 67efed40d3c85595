/*
 * A leaf relational node that reads a graph table in the NONE (logical) convention; create builds
 * one from a cluster and table, and copy rebuilds it with new traits.
 */
package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

/** A scan of a graph; its row type is the graph's record type of vertex and edge types. */
public class LogicalGraphScan extends TableScan {

    public LogicalGraphScan(RelOptCluster cluster, RelTraitSet traitSet, RelOptTable table) {
        // TableScan takes the empty list as the scan's hints.
        super(cluster, traitSet, ImmutableList.of(), table);
    }

    public static LogicalGraphScan create(RelOptCluster cluster, RelOptTable table) {
        return new LogicalGraphScan(cluster, cluster.traitSetOf(Convention.NONE), table);
    }

    /**
     * The inputs list is ignored, since a scan has none; only the traits can change.
     */
    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new LogicalGraphScan(getCluster(), traitSet, table);
    }
}
