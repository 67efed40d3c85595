/*
 * A logical spool, in Convention.NONE, that carries a remote query string and a data source name
 * along with its input. create derives collation and distribution traits from the input's
 * metadata, and copy passes both strings on to the new node unchanged.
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

public class LogicalRemoteQuerySpool extends Spool {
    /**
     * Public, mutable and not checked for null; the query and data source name are stored exactly
     * as passed.
     */
    public String remoteQuery;
    public String dataSourceName;
    public LogicalRemoteQuerySpool(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, Type readType,
                          Type writeType, String remoteQuery, String dataSourceName) {
        super(cluster, traitSet, input, readType, writeType);
        this.remoteQuery = remoteQuery;
        this.dataSourceName = dataSourceName;
    }

    public static LogicalRemoteQuerySpool create(RelNode input, Type readType,
                                       Type writeType, String remoteQuery, String dataSourceName) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        // Collations and distribution are taken from the input's metadata, and each is applied
        // only when the cluster's trait set holds that trait definition; otherwise the set is left
        // as is.
        final RelTraitSet traitSet1 =
                cluster.traitSetOf(Convention.NONE)
                        .replaceIfs(RelCollationTraitDef.INSTANCE,
                                () -> mq.collations(input)).replaceIf(RelDistributionTraitDef.INSTANCE,
                        () -> mq.distribution(input));

        return new LogicalRemoteQuerySpool(cluster, traitSet1, input, readType, writeType, remoteQuery, dataSourceName);
    }

    @Override protected Spool copy(RelTraitSet traitSet, RelNode input,
                                   Type readType, Type writeType) {
        // The copy takes its cluster from the new input, not from this node.
        return new LogicalRemoteQuerySpool(input.getCluster(), traitSet, input, readType,
                writeType, this.remoteQuery, this.dataSourceName);
    }
}
