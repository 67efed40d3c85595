/*
 * A table spool built directly in the Talrotix convention, with collation and distribution traits
 * taken from its input when the cluster tracks them. It carries a mutable distribution context
 * that copy passes on by reference, so a spool rebuilt with new traits or a new input keeps what
 * was recorded on the original. accept routes it to the Talrotix shuttle's visit overload for this
 * class.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.core.TableSpool;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

/** A table spool (the working table of a recursive query) in the Talrotix convention. */
public class TalrotixTableSpool extends TableSpool implements TalrotixRel {
    /**
     * Public and mutable; starts with both flags false and an empty distribution list, and is
     * replaced on a copy by the original's object.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false,
            new ArrayList<>());

    /**
     * Private, so other classes build one through create and its traits always start in the
     * Talrotix convention.
     */
    private TalrotixTableSpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, Type readType,
                               Type writeType, RelOptTable table) {
        super(cluster, traitSet, input, readType, writeType, table);
    }

    public static TalrotixTableSpool create(RelNode input, Type readType, Type writeType, RelOptTable table) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
                .replaceIfs(RelCollationTraitDef.INSTANCE, () -> mq.collations(input))
                .replaceIf(RelDistributionTraitDef.INSTANCE, () -> mq.distribution(input));
        return new TalrotixTableSpool(cluster, traitSet, input, readType, writeType, table);
    }

    @Override protected Spool copy(RelTraitSet traitSet, RelNode input, Type readType, Type writeType) {
        TalrotixTableSpool spool = new TalrotixTableSpool(input.getCluster(), traitSet, input, readType, writeType,
                table);
        // The context is shared, not cloned, so a change made through either spool is seen by
        // both.
        spool.relDistCtxt = this.relDistCtxt;
        return spool;
    }

    @Override public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
