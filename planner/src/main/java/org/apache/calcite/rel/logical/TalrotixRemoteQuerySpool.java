/*
 * Spool node in the Talrotix convention that keeps the text of a remote query and the name of its
 * data source alongside its input, plus a distribution context. The constructor is private, so
 * nodes come only from create or copy. create takes collations and distribution from the input's
 * metadata; copy carries both strings over and shares the context object.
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

/**
 * To spool data get from remote table scan, then perform join with local table.
 */
public class TalrotixRemoteQuerySpool extends org.apache.calcite.rel.core.Spool implements TalrotixRel {

    public TalrotixRelDistributionContext relDistCtxt;
    public String  remoteQuery;
    public String  dataSourceName;

    /**
     * Unlike the filter and exchange nodes, no convention assertion is made here. The convention
     * comes from create's trait set or from the one given to copy.
     */
    private TalrotixRemoteQuerySpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, Type readType,
                                     Type writeType, String remoteQuery, String dataSourceName) {
        super(cluster, traitSet, input, readType, writeType);
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        this.remoteQuery = remoteQuery;
        this.dataSourceName = dataSourceName;
    }

    /*
     *  Creates of builder for new TalrotixQuerySpool.
     */
    public static TalrotixRemoteQuerySpool create(RelNode input, Type readType, Type writeType, String remoteQuery,
                                          String dataSourceName) {
        RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        // Each trait is replaced only when the planner has its trait def registered; the spool
        // then reports the same collations and distribution as its input.
        final RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE)
                .replaceIfs(RelCollationTraitDef.INSTANCE,
                        () -> mq.collations(input))
                .replaceIf(RelDistributionTraitDef.INSTANCE,
                        () -> mq.distribution(input));
        return new TalrotixRemoteQuerySpool(cluster, traitSet, input, readType, writeType, remoteQuery, dataSourceName);
    }

    /*
     * Returns new TalrotixQuerySpool copy with new traits.
     */
    @Override
    protected Spool copy(RelTraitSet traitSet, RelNode input, Type readType, Type writeType) {
        // The cluster comes from the new input rather than from this node, and the read and write
        // types are passed through as given.
        TalrotixRemoteQuerySpool talrotixSpool = new TalrotixRemoteQuerySpool(input.getCluster(), traitSet, input, readType, writeType, this.remoteQuery, this.dataSourceName);
        talrotixSpool.relDistCtxt = this.relDistCtxt;
        return talrotixSpool;
    }

    /*
     * Accept function definition
     */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
