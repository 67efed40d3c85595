package org.apache.calcite.rel.logical;

import java.util.ArrayList;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

/**
 * A runtime filter source (see {@link LogicalRuntimeFilterSource}) in the Talrotix convention: a
 * lazy spool that passes its input through and saves the values of the key column under the tag,
 * for the probe side of the join to filter on.
 */
public class TalrotixRuntimeFilterSource extends Spool implements TalrotixRel {
    // Unique identifier represented by the filter source
    public final String tag;
    // Key consisting the filter
    public final int key;
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false,
            new ArrayList<>());

    private TalrotixRuntimeFilterSource(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, String tag,
                                        int key) {
        super(cluster, traitSet, input, Type.LAZY, Type.LAZY);
        this.tag = tag;
        this.key = key;
    }

    public static TalrotixRuntimeFilterSource create(RelNode input, String tag, int key) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
                .replaceIfs(RelCollationTraitDef.INSTANCE, () -> mq.collations(input))
                .replaceIf(RelDistributionTraitDef.INSTANCE, () -> mq.distribution(input));
        return new TalrotixRuntimeFilterSource(cluster, traitSet, input, tag, key);
    }

    @Override protected Spool copy(RelTraitSet traitSet, RelNode input, Type readType, Type writeType) {
        TalrotixRuntimeFilterSource source = new TalrotixRuntimeFilterSource(input.getCluster(), traitSet, input,
                tag, key);
        source.relDistCtxt = this.relDistCtxt;
        return source;
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        return super.explainTerms(pw).item("runtimeFilter", tag).item("key", key);
    }

    @Override public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
