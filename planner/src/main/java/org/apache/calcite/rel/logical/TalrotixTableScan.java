package org.apache.calcite.rel.logical;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.TalrotixRelMdDistributionContext;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Relational expression representing a scan of a table in a Talrotix data server. */
public class TalrotixTableScan extends TableScan implements TalrotixRel, PhysicalNode {
    /** Filters pushed down on the scan (TalrotixPushFilterToTableScanRule); empty otherwise. */
    public final ImmutableList<RexNode> filters;
    public final ImmutableIntList projects;
    public TalrotixRelDistributionContext relDistCtxt;
    public static Logger log = LoggerFactory.getLogger(TalrotixTableScan.class);

    /**
     * projects must be non-null. The distribution context starts empty here and is replaced by
     * create() once the scan exists to be asked about.
     */
    TalrotixTableScan(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelOptTable table,
            ImmutableList<RelHint> hints,
            ImmutableList<RexNode> filters,
            ImmutableIntList projects) {
        super(cluster, traitSet, hints, table);
        this.filters = Preconditions.checkNotNull(filters);
        this.projects = Preconditions.checkNotNull(projects);
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, null);
    }

    /** Creates a TalrotixTableScan.
     *
     * @param cluster    Cluster
     * @param relOptTable  Table
     * @param hints     The table hints
     */
    public static TalrotixTableScan create(RelOptCluster cluster, final RelOptTable relOptTable, ImmutableList<RelHint> hints) {
        // Identity projection: output column i is table column i, so every column is scanned in
        // table order.
        return create(cluster, relOptTable, hints, identity(relOptTable));
    }

    /** Creates a TalrotixTableScan with no pushed-down filters. */
    public static TalrotixTableScan create(RelOptCluster cluster, final RelOptTable relOptTable,
            ImmutableList<RelHint> hints, List<Integer> projects) {
        return create(cluster, relOptTable, hints, ImmutableList.of(), projects);
    }

    /**
     * Creates a TalrotixTableScan.
     *
     * @param cluster   Cluster
     * @param relOptTable Table
     * @param filters   Filters to be pushed down on the scan
     * @param projects  Projects
     * @param hints     Hints for the table scan
     */
    public static TalrotixTableScan create(
            RelOptCluster cluster,
            final RelOptTable relOptTable,
            ImmutableList<RelHint> hints,
            List<RexNode> filters,
            List<Integer> projects) {
        RelTraitSet traitSet = cluster.traitSetOf(TalrotixConvention.INSTANCE);
        // This first scan exists only so the metadata query has a node to compute the distribution
        // context from.
        TalrotixTableScan tblScan = new TalrotixTableScan(cluster, traitSet, relOptTable, hints, ImmutableList.copyOf(filters), ImmutableIntList.copyOf(projects));

        // Distribution context of the scan.
        TalrotixRelDistributionContext relDistributionContext = TalrotixRelMdDistributionContext.
                _getDistributionContext(tblScan, tblScan.getCluster().getMetadataQuery(), false);
        tblScan.relDistCtxt = relDistributionContext;

        // With cascades on, return a scan carrying the sharding trait derived from the
        // distribution context, sharing that context.
        if (cascadesOn(cluster)) {
            // The returned scan is a second instance that carries the derived sharding trait; both
            // scans hold the same context object.
            RelTraitSet shardedTraits = tblScan.getTraitSet().replace(toShardingTrait(relDistributionContext));
            TalrotixTableScan sharded = new TalrotixTableScan(cluster, shardedTraits, relOptTable, hints, tblScan.filters, ImmutableIntList.copyOf(projects));
            sharded.relDistCtxt = relDistributionContext;
            return sharded;
        }
        return tblScan;
    }

    // Read cascades flag from the planner context; absent context or any error → false.
    private static boolean cascadesOn(RelOptCluster cluster) {
        try {
            Object ctx = cluster.getPlanner().getContext();
            if(! (ctx instanceof TalrotixPlannerContext)) return false;
            PlannerSettings s = ((TalrotixPlannerContext)ctx).getPlannerSettings();
            return s != null && s.isUseCascadesDistribution();
        } catch(Throwable t){ return false; }
    }

    // Project context into a Sharding trait. BROADCAST when replicated; otherwise the first
    // HASH or BROADCAST candidate; otherwise RANDOM.
    private static ShardingTrait toShardingTrait(TalrotixRelDistributionContext ctx) {
        if(ctx == null) return ShardingTrait.RANDOM;
        if(ctx.isReplicated()) return ShardingTrait.BROADCAST;
        List<RelDistribution> cands = ctx.getCandidateShardKeyList();
        if(cands != null) {
            // List order decides the result. Candidate types other than HASH and BROADCAST are
            // skipped.
            for(RelDistribution d : cands) {
                if(d.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                    return ShardingTrait.hash(d.getKeys());
                } else if(d.getType() == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
                    return ShardingTrait.BROADCAST;
                }
            }
        }
        return ShardingTrait.RANDOM;
    }

    @Override public RelDataType deriveRowType() {
        final RelDataTypeFactory.Builder builder = getCluster().getTypeFactory().builder();
        final List<RelDataTypeField> fieldList = table.getRowType().getFieldList();
        // Output field i is table field projects[i]. For example, projects [2,0] over table
        // (a,b,c) gives row type (c,a). An ordinal outside the table's fields throws.
        for (int project: projects) {
            builder.add(fieldList.get(project));
        }
        return builder.build();
    }

    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        // Projects are printed only when they differ from the identity, so full scans explain the
        // same as a plain table scan.
        return super.explainTerms(pw)
                .itemIf("filters", filters, !filters.isEmpty())
                .itemIf("projects", projects, !projects.equals(identity()));
    }

    @Override public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Scale cost by the fraction of projected columns
        double p =  ((double)this.projects.size() + 2.0)/((double)this.table.getRowType().getFieldCount() + 2.0);
        // The result is then taken at 1% of the base scan cost, so 3 of 10 columns costs about
        // 0.42% of it.
        // A scan with pushed-down filters costs half as much.
        final double f = filters.isEmpty() ? 1.0 : 0.5;
        RelOptCost cst = super.computeSelfCost(planner,mq).multiplyBy(f * p * .01);
        log.debug("Talrotix TalrotixTableScan cost:"+cst);
        return cst;
    }

    public ImmutableIntList getProjects() { return this.projects; }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required) {
        // Required HASH(keys) passes through unchanged when each key matches, position by
        // position, the table's distribution keys or an ordered shard key set. Otherwise null.
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        if(req == null || req.getType() != ShardingTrait.Type.HASH) return null;
        if(req.getKeys().isEmpty()) return null;
        TalrotixTable kt = getTable().unwrap(TalrotixTable.class);
        if(kt == null || kt.getDistrKeys() == null || kt.getDistrKeys().isEmpty()) return null;
        List<Integer> primary = kt.getDistrKeys();
        final int n = primary.size();
        // keys are scan-output ordinals; map to table ordinals via projects[] and compare to candidates
        if(req.getKeys().size() != n) return null;
        for(int p = 0; p < n; p++) {
            int outKey = req.getKeys().get(p);
            // Keys outside the scan output cannot be mapped to a table column, so nothing is
            // passed through.
            if(outKey < 0 || outKey >= projects.size()) return null;
            int tableCol = projects.get(outKey);
            // Each position is checked on its own, so different positions may match different
            // shard key sets or the distribution keys.
            boolean inClass = (tableCol == primary.get(p));
            if(kt.getOrderedShardKeySets() != null) for(List<Integer> set : kt.getOrderedShardKeySets()) {
                if(set.size() == n && set.get(p) == tableCol) { inClass = true; break; }
            }
            if(! inClass) return null;
        }
        // Match. Deliver the requested HASH trait as-is (keys in output ordinals).
        RelTraitSet out = getTraitSet().replace(ShardingTrait.hash(req.getKeys()));
        // A scan has no inputs, so the list of child traits is empty.
        return Pair.of(out, ImmutableList.<RelTraitSet>of());
    }

    public java.util.List<ShardingTrait> alternateShardingCandidates() {
        // Surface each entry of TalrotixTable.orderedShardKeySets as an alternate HASH
        // candidate. Keys are returned as output-ordinals via projects[]; entries whose keys
        // are not all present in the scan output are skipped.
        java.util.List<ShardingTrait> out = new java.util.ArrayList<>();
        TalrotixTable kt = getTable().unwrap(TalrotixTable.class);
        if(kt == null || kt.getOrderedShardKeySets() == null) return out;
        for(java.util.List<Integer> set : kt.getOrderedShardKeySets()) {
            java.util.List<Integer> outKeys = mapTableKeysToOutput(set);
            if(outKeys == null) continue;
            ShardingTrait t = ShardingTrait.hash(outKeys);
            // Duplicates are dropped by ShardingTrait equality, so sets that map to the same
            // output keys appear once.
            if(! out.contains(t)) out.add(t);
        }
        return out;
    }

    private java.util.List<Integer> mapTableKeysToOutput(java.util.List<Integer> tableKeys) {
        // Returns ordinals into scan output, preserving table-key order; null if any missing.
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Because positions must rise strictly, a set is rejected when the projection reorders its
        // columns. For example, projects [5,1,3] maps set [1,3] to [1,2] but rejects set [3,1].
        int prev = -1;  // output positions must be strictly increasing
        for(int tk : tableKeys) {
            // indexOf takes the first position of a table column that is projected more than once.
            int pos = projects.indexOf(tk);
            if(pos < 0 || pos <= prev) return null;
            prev = pos;
            out.add(pos);
        }
        // An empty key set yields null, the same as an unmappable one.
        return out.isEmpty() ? null : out;
    }

    @Override public org.apache.calcite.rel.RelNode copy(RelTraitSet traitSet, java.util.List<org.apache.calcite.rel.RelNode> inputs) {
        // Same traits: reuse this scan; otherwise build a new instance with the given traits.
        if(traitSet.equals(getTraitSet())) return this;
        TalrotixTableScan scan = new TalrotixTableScan(getCluster(), traitSet, getTable(), getHints(), filters, projects);
        scan.relDistCtxt = this.relDistCtxt;
        return scan;
    }

    @Override public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal) {
        // A leaf has no child traits to derive from.
        return null;
    }

    @Override public org.apache.calcite.plan.DeriveMode getDeriveMode() {
        return org.apache.calcite.plan.DeriveMode.LEFT_FIRST;
    }
}
