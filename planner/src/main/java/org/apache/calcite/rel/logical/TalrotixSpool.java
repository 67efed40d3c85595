/*
 * A spool in the Talrotix convention, built only through create or copy because the constructor is
 * private. create takes collation and distribution traits from the input's metadata. copy keeps
 * the traits it is given and makes the new node share the source's distribution context.
 */
package org.apache.calcite.rel.logical;

import java.util.ArrayList;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

public class TalrotixSpool extends Spool implements TalrotixRel {
    /**
     * The field initializer runs on every construction, so each new node starts with this default
     * until copy replaces it.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false,
            new ArrayList<>());
    /**
     * Private, so outside code must go through create, which is what sets the convention and
     * metadata-derived traits.
     */
    private TalrotixSpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, Type readType,
                          Type writeType) {
        super(cluster, traitSet, input, readType, writeType);

    }

    public static TalrotixSpool create(RelNode input, Type readType,
                                       Type writeType) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        // The convention is Talrotix; collations and distribution come from the input's metadata
        // and apply only when the trait set holds those definitions.
        final RelTraitSet traitSet1 =
                cluster.traitSetOf(TalrotixConvention.INSTANCE)
                        .replaceIfs(RelCollationTraitDef.INSTANCE,
                                () -> mq.collations(input)).replaceIf(RelDistributionTraitDef.INSTANCE,
                        () -> mq.distribution(input));

        return new TalrotixSpool(cluster, traitSet1, input, readType, writeType);
    }

    @Override protected Spool copy(RelTraitSet traitSet, RelNode input,
                                   Type readType, Type writeType) {
        // The copy uses the trait set as passed and does not recompute traits from metadata.
        TalrotixSpool talrotixSpool =  new TalrotixSpool(input.getCluster(), traitSet, input, readType,
                writeType);
        talrotixSpool.relDistCtxt = this.relDistCtxt;
        return talrotixSpool;
    }
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }

}
