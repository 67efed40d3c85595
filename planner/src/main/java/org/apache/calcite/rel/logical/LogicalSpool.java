/*
 * A spool node in the logical convention: create gives it the input's collations and distribution
 * so the spool keeps the order and placement of the rows it stores, and copy rebuilds it from
 * whatever traits, input and read and write types it is given.
 */
package org.apache.calcite.rel.logical;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/** A spool in the logical (NONE) convention: its input's rows, stored once for several readers. */
public class LogicalSpool extends Spool {

    public LogicalSpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, Type readType,
                        Type writeType) {
        super(cluster, traitSet, input, readType, writeType);
    }

    public static LogicalSpool create(RelNode input, Type readType, Type writeType) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        // replaceIfs and replaceIf take suppliers, so the collation and distribution metadata
        // queries run only when the cluster's trait set has those trait definitions.
        final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE)
                .replaceIfs(RelCollationTraitDef.INSTANCE, () -> mq.collations(input))
                .replaceIf(RelDistributionTraitDef.INSTANCE, () -> mq.distribution(input));
        return new LogicalSpool(cluster, traitSet, input, readType, writeType);
    }

    @Override protected Spool copy(RelTraitSet traitSet, RelNode input, Type readType, Type writeType) {
        // The cluster comes from the new input, not from this node.
        return new LogicalSpool(input.getCluster(), traitSet, input, readType, writeType);
    }
}
