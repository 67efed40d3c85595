/*
 * Supplies the distribution-context metadata that Calcite's reflective metadata machinery looks up
 * per relational node. SOURCE registers an instance, and each call goes to the overload whose node
 * type best matches, falling back to the RelNode one. Table scans and Values build real contexts:
 * scans report the table statistic's distribution, a broadcast flag and extra hash candidates,
 * while Values report a TRACKID hash or the first flag set. All other node types get an empty
 * context, and only scan, table function scan and Values results are marked derived. The
 * skipNullGenerating argument is accepted by every handler but read by none.
 */
package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.catalog.TalrotixTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.TransientTable;
import org.apache.calcite.util.TalrotixMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TalrotixRelMdDistributionContext
        implements MetadataHandler<TalrotixRelMetadataProvider.DistributionContext> {

    /**
     * Binds this handler to the DISTRIBUTION_CONTEXT method so that providers chaining SOURCE
     * reach the overloads below by node type.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    TalrotixMethod.DISTRIBUTION_CONTEXT.method(), new TalrotixRelMdDistributionContext());

    @Override
    public MetadataDef<TalrotixRelMetadataProvider.DistributionContext> getDef() {
        return TalrotixRelMetadataProvider.DistributionContext.DEF;
    }

    /**
     * Like the Filter, Sort, Exchange, TableModify, Union, Join, Aggregate and Project handlers,
     * this returns a fresh context with both flags false, an empty distribution list and the
     * derived flag left unset.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(Calc rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(TableScan rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        List<RelDistribution> distrList = new ArrayList<>();
        Table table = rel.getTable().unwrap(Table.class);
        // Transient tables keep this initial context, which has no distribution and both flags
        // false, but are still marked derived below.
        TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, distrList);

        if(!(table instanceof TransientTable)) {
            // A distribution with no keys, such as a broadcast one, is not listed, so the list
            // stays empty while the broadcast flag below can still be set.
            if(!table.getStatistic().getDistribution().getKeys().isEmpty()) {
                distrList.add(table.getStatistic().getDistribution());
            }

            // The context is rebuilt around the same distrList, so an entry added above carries
            // over. The first flag is true only when the statistic's distribution type equals the
            // broadcast type.
            relDistCtxt = new TalrotixRelDistributionContext((table.getStatistic().getDistribution().getType() ==
                    RelDistributions.BROADCAST_DISTRIBUTED.getType())? true : false, false, distrList);

            // Non-replicated tables may also be distributed on additional keys
            TalrotixTable tbl = (TalrotixTable)rel.getTable().unwrap(TalrotixTable.class);
            // Extra keys are considered only when the table unwraps to TalrotixTable and is not
            // replicated. For example, additional keys [[0],[2,3]] add hash[0] and hash[2,3] to
            // candidateShardKeyList, mutating the field directly.
            if (tbl != null && !tbl.getAdditionalDistrKeys().isEmpty() && !relDistCtxt.isReplicated()) {
                List<List<Integer>> shardKeyList =  tbl.getAdditionalDistrKeys();
                for(int i=0; i<shardKeyList.size(); i++) {
                    relDistCtxt.candidateShardKeyList.add(RelDistributions.hash(shardKeyList.get(i)));
                }
            }
        }

        // Set on both the transient and the regular path before returning.
        relDistCtxt.setDerived(true);
        return relDistCtxt;
    }

    /**
     * Unlike the other empty handlers, this one marks its empty context as derived.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(TableFunctionScan rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        TalrotixRelDistributionContext distributionContext = new TalrotixRelDistributionContext(false, false,  new ArrayList<>());
        distributionContext.setDerived(true);

        return distributionContext;
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Filter rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false,  new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Sort rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }


    public @Nullable TalrotixRelDistributionContext getDistributionContext(Exchange rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(TableModify rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Union rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Join rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Aggregate rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Values rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        TalrotixRelDistributionContext relDistCtxt = null;
        // Only track-typed rows get a keyed distribution; any other literal rows take the branch
        // with the first flag true and no keys.
        if(EndpointOpUtil.isTrackType(rel.getRowType())) {
            // Track values are hash-distributed on the TRACKID column
            List<RelDistribution> distrList = new ArrayList<>();
            List<Integer> distrKeys = new ArrayList<>();
            // The key is the position of the field named TRACKID in the row type. For a row type
            // (ID, TRACKID, X) it is 1, giving hash[1].
            distrKeys.add(rel.getRowType().getFieldNames().indexOf("TRACKID"));

            distrList.add(RelDistributions.hash(ImmutableList.copyOf(distrKeys)));
            relDistCtxt = new TalrotixRelDistributionContext(false, false, distrList);
        } else {
            relDistCtxt = new TalrotixRelDistributionContext(true, false, new ArrayList<>());
        }

        relDistCtxt.setDerived(true);

        return relDistCtxt;
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Project rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false,  new ArrayList<>());
    }

    /**
     * Catch-all for node types without a more specific overload above; it returns the same empty,
     * non-derived context.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(RelNode rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false,  new ArrayList<>());
    }

    /**
     * Returns null unless mq is a TalrotixRelMetadataQuery, so callers must handle a null result.
     */
    public static @Nullable TalrotixRelDistributionContext _getDistributionContext(RelNode rel, RelMetadataQuery mq, boolean skipNullGenerating) {
        if (rel instanceof RelNode
                && mq instanceof TalrotixRelMetadataQuery) {
            // Delegates to the metadata query's own getDistributionContext, so callers need not
            // pick an overload themselves.
            return ((TalrotixRelMetadataQuery) mq).getDistributionContext((RelNode)rel, skipNullGenerating);
        }

        return null;
    }

}
