/*
 * Derives, for each relational expression, a context describing how its rows are spread: a
 * replicated flag, the distributions that apply, and further hash keys that could act as shard
 * keys. The reflective SOURCE sends each query to the overload that matches the node's class. Only
 * the TableScan and Values overloads read the node, and they and TableFunctionScan mark their
 * result derived; all other overloads return a fresh context with both flags false and no
 * distributions. No overload reads skipNullGenerating.
 */
package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixTable;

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

/**
 * An implementation of the
 * {@link org.apache.calcite.rel.metadata.TalrotixRelMetadataProvider.DistributionContext} metadata provider.
 */
public class TalrotixRelMdDistributionContext
        implements MetadataHandler<TalrotixRelMetadataProvider.DistributionContext> {
    /**
     * Keyed by the DISTRIBUTION_CONTEXT method, so reflective dispatch picks among the
     * getDistributionContext overloads by the node's runtime class, with RelNode as the catch-all.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    TalrotixMethod.DISTRIBUTION_CONTEXT.method(),
                    new TalrotixRelMdDistributionContext());

    //~ Methods ----------------------------------------------------------------

    @Override
    public MetadataDef<TalrotixRelMetadataProvider.DistributionContext> getDef() {
        return TalrotixRelMetadataProvider.DistributionContext.DEF;
    }

    /**
     * Calc, Filter, Sort, Exchange, TableModify, Union, Join, Aggregate and Project all return the
     * same empty, non-replicated, non-derived context, each with a newly allocated list.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(Calc rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(TableScan rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        List<RelDistribution> distrList = new ArrayList<>();
        Table table = rel.getTable().unwrap(Table.class);

        // Transient tables keep this default of no distributions and no replication, but it is
        // still marked derived below.
        TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, distrList);

        if (!(table instanceof TransientTable)) {
            // A distribution with no keys, such as a singleton or broadcast one, is not listed,
            // but its type still sets the replicated flag below.
            if (!table.getStatistic().getDistribution().getKeys().isEmpty()) {
                distrList.add(table.getStatistic().getDistribution());
            }

            // Rebuilt around the same distrList, with the first flag true only when the table's
            // distribution type is broadcast.
            relDistCtxt =
                    new TalrotixRelDistributionContext(
                            table.getStatistic().getDistribution().getType() ==
                                    RelDistributions.BROADCAST_DISTRIBUTED.getType(),
                            false, distrList);

            TalrotixTable tbl = rel.getTable().unwrap(TalrotixTable.class);
            // Extra distribution keys become hash candidates only for tables that are not
            // replicated; for example additional keys [[1], [2, 3]] add hash[1] and hash[2, 3] to
            // candidateShardKeyList.
            if (tbl != null && (!tbl.getAdditionalDistrKeys().isEmpty()) && (!relDistCtxt.isReplicated())) {
                List<List<Integer>> shardKeyList = tbl.getAdditionalDistrKeys();
                for (int i = 0; i < shardKeyList.size(); i++) {
                    relDistCtxt.candidateShardKeyList.add(RelDistributions.hash(shardKeyList.get(i)));
                }
            }
        }

        // Mark as derived
        relDistCtxt.setDerived(true);
        return relDistCtxt;
    }

    /**
     * Nothing about the function's output is read, yet the empty context is marked derived, unlike
     * the other empty answers.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(
            TableFunctionScan rel, RelMetadataQuery mq,
            boolean skipNullGenerating) {
        TalrotixRelDistributionContext distributionContext =
                new TalrotixRelDistributionContext(false, false, new ArrayList<>());
        distributionContext.setDerived(true);
        return distributionContext;
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Filter rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Sort rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Exchange rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(TableModify rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Union rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Join rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        //TODO: more accurate answer?
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Aggregate rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Values rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        TalrotixRelDistributionContext relDistCtxt;
        // Track-typed rows are hash-distributed on the single column named TRACKID, found by name
        // in the row type.
        if (EndpointOpUtil.isTrackType(rel.getRowType())) {
            List<RelDistribution> distrList = new ArrayList<>();
            List<Integer> distrKeys = new ArrayList<>();
            distrKeys.add(rel.getRowType().getFieldNames().indexOf("TRACKID"));
            distrList.add(RelDistributions.hash(ImmutableList.copyOf(distrKeys)));
            relDistCtxt = new TalrotixRelDistributionContext(false, false, distrList);
        } else {
            // Any other set of literal rows gets the replicated flag and no distributions.
            relDistCtxt = new TalrotixRelDistributionContext(true, false, new ArrayList<>());
        }

        // Mark as derived
        relDistCtxt.setDerived(true);
        return relDistCtxt;
    }

    public @Nullable TalrotixRelDistributionContext getDistributionContext(Project rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    /**
     * Catch-all for node classes without a more specific overload.
     */
    public @Nullable TalrotixRelDistributionContext getDistributionContext(RelNode rel,
                                                                           RelMetadataQuery mq,
                                                                           boolean skipNullGenerating) {
        return new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    // Dispatches through TalrotixRelMetadataQuery; null for any other metadata query
    public static @Nullable TalrotixRelDistributionContext _getDistributionContext(RelNode rel, RelMetadataQuery mq,
                                                                                   boolean skipNullGenerating) {
        // The instanceof RelNode test fails only for a null rel; skipNullGenerating is passed
        // through unchanged.
        if ((rel instanceof RelNode) && (mq instanceof TalrotixRelMetadataQuery)) {
            return ((TalrotixRelMetadataQuery) mq).getDistributionContext(rel, skipNullGenerating);
        } else {
            return null;
        }
    }
}
