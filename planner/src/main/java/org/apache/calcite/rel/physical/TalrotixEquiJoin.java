/*
 * Defines a physical equi-join for a Calcite Volcano planner that costs itself and moves a
 * sharding distribution trait through the join in both directions. passThroughTraits maps a
 * distribution required of the join onto its two inputs, and deriveTraits builds the join's
 * distribution from what one input delivers. Each sends its raw result through withSideDemands,
 * which turns a non-materialized HASH demand into a materialized one on an input the join type may
 * not replicate. Both paths take their key pairs from canonicalEquiKeys. Pass-through can also
 * match columns through equalities in nested joins of this class, found with a small union-find.
 */
package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being a Calcite Join and a PhysicalNode lets the planner call passThroughTraits and deriveTraits
 * on it; getDeriveMode allows derivation from either input.
 */
public class TalrotixEquiJoin extends Join implements TalrotixRel, PhysicalNode {

    /**
     * Starts as a context built from two false flags and an empty list. copy hands this same
     * object to the new node, so a node and its copies share one instance.
     */
    public TalrotixRelDistributionContext relDistCtxt =
            new TalrotixRelDistributionContext(false, false, new ArrayList<>());

    /**
     * Used for the debug line that reports each computed cost and the input row counts.
     */
    public static Logger log = LoggerFactory.getLogger(TalrotixEquiJoin.class);

    /** Constant cost added to every join step by the method cost model. */
    static final double JOIN_STEP_COST = 100000d;

    /** Per-row cost factor of a primary-key lookup in the method cost model. */
    static final double PK_LOOKUP_ROW_COST = 0.04d;

    /**
     * Passes everything to the Calcite Join constructor; relDistCtxt comes from its field
     * initializer.
     */
    public TalrotixEquiJoin(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelNode left,
            RelNode right,
            RexNode condition,
            Set<CorrelationId> variablesSet,
            JoinRelType joinType) {
        super(cluster, traitSet, left, right, condition, variablesSet, joinType);
    }

    /**
     * Turns the stopped variable names into correlation ids through CorrelationId.setOf, then
     * delegates to the main constructor.
     */
    @Deprecated
    public TalrotixEquiJoin(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelNode left,
            RelNode right,
            RexNode condition,
            JoinRelType joinType,
            Set<String> variablesStopped) {
        this(cluster, traitSet, left, right, condition, CorrelationId.setOf(variablesStopped), joinType);
        // Replaces the context with a fresh one of the same shape as the field initializer builds.
        relDistCtxt =
                new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    /**
     * Builds the new node on this node's cluster and keeps this node's variablesSet. semiJoinDone
     * is not passed on.
     */
    @Override
    public TalrotixEquiJoin copy(
            RelTraitSet traitSet,
            RexNode conditionExpr,
            RelNode left,
            RelNode right,
            JoinRelType joinType,
            boolean semiJoinDone) {
        TalrotixPlannerContext plannerContext =
                (TalrotixPlannerContext) left.getCluster().getPlanner().getContext();
        TalrotixEquiJoin newNode =
                new TalrotixEquiJoin(getCluster(), traitSet, left, right,
                        conditionExpr, variablesSet, joinType);
        // Shares the distribution context by reference instead of building a new one.
        newNode.relDistCtxt = relDistCtxt;
        return newNode;

    }

    /**
     * Rows of this node are handled as plain object arrays.
     */
    public Class<Object[]> getElementType() {
        return Object[].class;
    }

    /**
     * Uses the method cost model when it is enabled; otherwise a nested-loop cost for joins with
     * non-equi residuals and a sort-merge cost for pure equi-joins.
     */
    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // When the method cost model is on, it replaces the whole estimate below.
        if (methodCostOn()) {
            return methodCost(planner, mq);
        }

        // A null condition counts as a pure equi-join. Otherwise any conjunct that
        // analyzeCondition can't turn into a key pair forces the nested-loop estimate.
        boolean hasNonEquiResidual = condition != null
                && !analyzeCondition().nonEquiConditions.isEmpty();

        double lRowCount = mq.getRowCount(left);
        double rRowCount = mq.getRowCount(right);
        double totalCost;
        if (hasNonEquiResidual) {
            // Nested-loop cost is the product of the input rows; for example 1000 left rows and
            // 500 right rows give 500000.
            totalCost = lRowCount * rRowCount;
        } else {
            // Sort-merge cost is n·ln n per side plus one linear merge pass. With 1000 and 100
            // rows: about 6908 + 461 + 1100 = 8469.
            double lSortCost = lRowCount * Math.log(lRowCount);
            double rSortCost = rRowCount * Math.log(rRowCount);
            double mergeCost = lRowCount + rRowCount;
            totalCost = lSortCost + rSortCost + mergeCost;
        }

        // The join's own output row count is the first cost component, the computed work is the
        // CPU component, and I/O is zero.
        double rowCount = mq.getRowCount(this);

        RelOptCost cost = planner.getCostFactory().makeCost(
                rowCount,
                totalCost,
                0);
        log.debug("Talrotix EquiJoin cost:" + cost + " left rows:" + mq.getRowCount(left) + "right rows: " + mq.getRowCount(right));

        return cost;
    }

    /**
     * True only when the planner's cascades setting is on, the context is the planner context
     * class, and its settings turn method join cost on.
     */
    private boolean methodCostOn() {
        // The method cost model needs the cascades setting on and a TalrotixPlannerContext as the
        // planner context.
        if (TalrotixLeafDistribution.cascadesOn(getCluster())
                && getCluster().getPlanner().getContext() instanceof TalrotixPlannerContext) {
            return ((TalrotixPlannerContext) getCluster().getPlanner().getContext()).getPlannerSettings().isCascadesMethodJoinCost();
        }
        return false;
    }

    /**
     * Puts the whole estimate into the row component, with CPU and I/O at zero. JOIN_STEP_COST is
     * added to every case, so each join step carries a fixed charge.
     */
    private RelOptCost methodCost(RelOptPlanner planner, RelMetadataQuery mq) {
        double lRows = mq.getRowCount(left);
        double rRows = mq.getRowCount(right);
        JoinInfo info = analyzeCondition();
        double rows;
        // A non-equi residual or a condition with no key pairs is priced as a cross product; 2000
        // × 10 rows give 20000 + 100000 = 120000.
        if (!info.nonEquiConditions.isEmpty() || info.leftKeys.isEmpty()) {
            rows = lRows * rRows;
        } else if (isPrimaryKeyLookup(mq, right, info.rightSet())) {
            rows = PK_LOOKUP_ROW_COST * lRows;
        } else if (getJoinType() == JoinRelType.INNER
                && isPrimaryKeyLookup(mq, left, info.leftSet())) {
            rows = PK_LOOKUP_ROW_COST * rRows;
        } else {
            // If neither side is a key lookup, the join is priced linearly in both inputs.
            rows = lRows + rRows;
        }
        return planner.getCostFactory().makeCost(rows + JOIN_STEP_COST, 0d, 0d);
    }

    /**
     * True when {@code keys} are unique on {@code side}, all originate (non-derived) from one
     * table, and together contain one of that table's declared keys.
     */
    static boolean isPrimaryKeyLookup(RelMetadataQuery mq, RelNode side, ImmutableBitSet keys) {
        // areColumnsUnique may return null when uniqueness is unknown; only a definite TRUE lets
        // the check go on.
        if (!Boolean.TRUE.equals(mq.areColumnsUnique(side, keys))) {
            return false;
        }
        RelOptTable table = null;
        ImmutableBitSet.Builder ordinals = ImmutableBitSet.builder();
        // Each key column is traced back to its origin table, and its ordinal is recorded in that
        // table's own column numbering.
        for (int k : keys) {
            RelColumnOrigin origin = mq.getColumnOrigin(side, k);
            // An unknown origin, a derived column, or a column from a different table than the
            // earlier keys (compared by qualified name) rules out a lookup.
            if (origin == null || origin.isDerived()
                    || (table != null && !table.getQualifiedName().equals(
                            origin.getOriginTable().getQualifiedName()))) {
                return false;
            }
            table = origin.getOriginTable();
            ordinals.set(origin.getOriginColumnOrdinal());
        }
        // An empty key set leaves table null, so it returns false, as does a table that declares
        // no keys.
        if (table == null || table.getKeys() == null) {
            return false;
        }
        ImmutableBitSet cols = ordinals.build();
        for (ImmutableBitSet key : table.getKeys()) {
            // The mapped columns must cover at least one declared key in full. Key {0} with
            // columns {0,3} passes; key {0,1} with columns {0} fails.
            if (cols.contains(key)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        // Double dispatch, so the shuttle picks the visit overload for this class.
        return shuttle.visit(this);
    }

    /** Equi key pairs restricted to shard-compatible fields on both sides, with no column
     *  repeated on either side. */
    private Pair<List<Integer>, List<Integer>> canonicalEquiKeys() {
        // leftKeys and rightKeys are parallel lists: index i of each holds the two sides of one
        // equality.
        JoinInfo ji = analyzeCondition();
        List<Integer> l = new ArrayList<>();
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < ji.leftKeys.size(); i++) {
            int lk = ji.leftKeys.get(i);
            int rk = ji.rightKeys.get(i);
            // The first pair that uses a column wins. Pairs (2,5),(2,7),(3,5),(4,6) keep only
            // (2,5) and (4,6), if their fields are shard-compatible. The two returned lists stay
            // index-aligned and hold input-relative ordinals.
            if (!l.contains(lk) && !r.contains(rk)
                    && TalrotixJoinUtils.isFieldShardCompatible(getLeft().getRowType().getFieldList().get(lk))
                    && TalrotixJoinUtils.isFieldShardCompatible(getRight().getRowType().getFieldList().get(rk))) {
                l.add(lk);
                r.add(rk);
            }
        }
        return Pair.of(l, r);
    }

    /** Maps each output column that takes part in an equi key of this join or of nested equi-joins
     *  to the root of its equivalence class. */
    private Map<Integer, Integer> transitiveEquiClasses() {
        // Walks this join and its nested joins of the same class starting at output offset 0, so
        // every collected column is in this join's output numbering.
        Map<Integer, Integer> parent = new HashMap<>();
        collectEquiPairs(this, 0, parent, 0);
        // collapse to root representatives
        Map<Integer, Integer> roots = new HashMap<>();
        // Each key is followed up its parent chain to the root. With parents 7→3, 3→1, 1→1, key 7
        // maps to 1. The walk stops after 64 steps.
        for (Integer k : parent.keySet()) {
            Integer r = k;
            for (int guard = 0; guard < 64; guard++) {
                Integer p = parent.get(r);
                if (p == null || p.equals(r)) {
                    break;
                }
                r = p;
            }
            roots.put(k, r);
        }
        return roots;
    }

    /**
     * Links the two roots so the smaller index becomes the parent, which makes the root of each
     * class its smallest column; union(5,2) sets parent 5→2.
     */
    private static void union(Map<Integer, Integer> parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            parent.put(Math.max(ra, rb), Math.min(ra, rb));
        }
    }

    /**
     * A column seen for the first time becomes its own root. The walk up the chain is capped at 64
     * steps.
     */
    private static int find(Map<Integer, Integer> parent, int x) {
        parent.putIfAbsent(x, x);
        int r = x;
        for (int guard = 0; guard < 64; guard++) {
            Integer p = parent.get(r);
            if (p == null || p.intValue() == r) {
                break;
            }
            r = p;
        }
        return r;
    }

    private static void collectEquiPairs(RelNode rel, int offset, Map<Integer, Integer> parent, int depth) {
        // Depths 0 to 8 are processed, so equalities more than nine join levels down are not
        // collected.
        if (depth > 8) {
            return;
        }
        // Volcano subsets are replaced by their best rel, or their original if there is no best,
        // until a concrete node remains.
        while (rel instanceof RelSubset) {
            RelNode b = ((RelSubset) rel).getBestOrOriginal();
            if (b == null) {
                return;
            }
            rel = b;
        }
        // Any other node type ends the walk, so equalities below projections, filters or other
        // join classes are not seen.
        if (!(rel instanceof TalrotixEquiJoin)) {
            return;
        }
        TalrotixEquiJoin j = (TalrotixEquiJoin) rel;
        // Joins that don't project their right input are skipped together with their children.
        // Their output lacks the right columns, so the right-offset arithmetic below would not
        // apply.
        if (!j.getJoinType().projectsRight()) {
            return;
        }
        int lfc = j.getLeft().getRowType().getFieldCount();
        Pair<List<Integer>, List<Integer>> ck = j.canonicalEquiKeys();
        for (int i = 0; i < ck.left.size(); i++) {
            // Right-side columns are shifted by the left field count. At offset 0 with 4 left
            // fields, pair (1,2) unions output columns 1 and 6.
            union(parent, offset + ck.left.get(i), offset + lfc + ck.right.get(i));
        }
        collectEquiPairs(j.getLeft(), offset, parent, depth + 1);
        // The right subtree's columns start after all of this join's left columns.
        collectEquiPairs(j.getRight(), offset + lfc, parent, depth + 1);
    }

    /**
     * Demand placed on one input of the join: a non-materialized HASH demand becomes a materialized
     * one on a side that may not be replicated for the given join type.
     */
    public static ShardingTrait sideDemand(JoinRelType joinType, int side, ShardingTrait demand) {
        // Null demands, non-hash demands and demands that are already materialized pass through
        // unchanged.
        if (demand == null || demand.getType() != ShardingTrait.Type.HASH || demand.isMaterialized()) {
            return demand;
        }
        // side 0 is the join's left input, side 1 its right input
        boolean replicatedOk = side == 0
                ? (joinType != JoinRelType.LEFT && joinType != JoinRelType.FULL
                   && joinType != JoinRelType.SEMI && joinType != JoinRelType.ANTI)
                : (joinType != JoinRelType.RIGHT && joinType != JoinRelType.FULL);
        return replicatedOk ? demand : ShardingTrait.hashMaterialized(demand.getKeys());
    }

    private org.apache.calcite.util.Pair<RelTraitSet, List<RelTraitSet>> withSideDemands(
            org.apache.calcite.util.Pair<RelTraitSet, List<RelTraitSet>> traits, int derivedOrdinal) {
        // Results without exactly two input trait sets are returned untouched.
        if (traits == null || traits.right == null || traits.right.size() != 2) {
            return traits;
        }
        List<RelTraitSet> ins = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            RelTraitSet in = traits.right.get(i);
            ShardingTrait t = in.getTrait(ShardingTraitDef.INSTANCE);
            // the input the traits were derived from keeps its own trait
            ShardingTrait d = (i == derivedOrdinal) ? t : sideDemand(getJoinType(), i, t);
            // The reference comparison keeps the original trait set when sideDemand returned the
            // same trait, and replaces only a changed one.
            ins.add(d == t ? in : in.replace(d));
        }
        return org.apache.calcite.util.Pair.of(traits.left, ins);
    }

    /** Top-down: maps a required HASH or HASH_NVL distribution onto required distributions of the
     *  inputs, or returns null when it can't be passed through.
     *
     * <p>Null-generation rules (Calcite convention):
     * <ul>
     *   <li>LEFT join: right side may be null-extended.</li>
     *   <li>RIGHT join: left side may be null-extended.</li>
     *   <li>FULL join: both may be null-extended.</li>
     *   <li>INNER / SEMI / ANTI: neither side null-extended.</li>
     * </ul>
     */
    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required) {
        // Ordinal -1 matches no input, so both inputs get the side-demand adjustment.
        return withSideDemands(passThroughTraits0(required), -1);
    }

    private Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits0(RelTraitSet required) {
        // Only HASH and HASH_NVL requirements can be passed down; a missing sharding trait or any
        // other type yields null.
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        if (req == null)
            return null;
        if (req.getType() != ShardingTrait.Type.HASH
                && req.getType() != ShardingTrait.Type.HASH_NVL)
            return null;
        // AS-OF joins are not passed through
        if (TalrotixJoinUtils.containsAsOf(getCondition())) {
            return null;
        }

        // HASH_NVL: keys are a left output column and a right output column; accepted only when
        // they form one canonical equi key pair
        if (req.getType() == ShardingTrait.Type.HASH_NVL) {
            // HASH_NVL is accepted only for FULL, LEFT, RIGHT and INNER joins.
            JoinRelType njt = getJoinType();
            if (njt != JoinRelType.FULL && njt != JoinRelType.LEFT
                    && njt != JoinRelType.RIGHT && njt != JoinRelType.INNER) {
                return null;
            }
            Pair<List<Integer>, List<Integer>> nk = canonicalEquiKeys();
            int lfc = getLeft().getRowType().getFieldCount();
            // The first key is read as a left output column and the second, shifted back by the
            // left field count, as a right-relative column. With 5 left fields, keys [1,7] give 1
            // and 2. They match only the canonical pair (1,2), which yields left HASH[1] and right
            // HASH[2].
            int lImg = req.getKeys().get(0);
            int rImg = req.getKeys().get(1) - lfc;
            for (int i = 0; i < nk.left.size(); i++) {
                if (nk.left.get(i) == lImg && nk.right.get(i) == rImg) {
                    return Pair.of(
                            getTraitSet().replace(req),
                            ImmutableList.of(
                                    getLeft().getTraitSet().replace(
                                            ShardingTrait.hash(ImmutableList.of(lImg))),
                                    getRight().getTraitSet().replace(
                                            ShardingTrait.hash(ImmutableList.of(rImg)))));
                }
            }
            return null;
        }

        Pair<List<Integer>, List<Integer>> ck = canonicalEquiKeys();
        List<Integer> ckLeft = ck.left;
        List<Integer> ckRight = ck.right;
        // Without a usable key pair the inputs can't be co-partitioned by the join keys.
        if (ckLeft.isEmpty()) {
            return null;
        }

        // FULL joins null-extend both sides, so HASH requirements are not passed through them.
        if (getJoinType() == JoinRelType.FULL) {
            return null;
        }

        int leftFieldCount = getLeft().getRowType().getFieldCount();
        List<Integer> leftReq = new ArrayList<>();
        List<Integer> rightReq = new ArrayList<>();
        boolean equiMappable = true;
        // Each required output column is matched to one canonical key pair, and the pair's column
        // on each side becomes a key required of that input, in the order of the requirement.
        for (int outIdx : req.getKeys()) {
            boolean fromLeft = outIdx < leftFieldCount;
            // columns of a null-generating side cannot be required
            if (fromLeft && getJoinType().generatesNullsOnLeft()) return null;
            if (!fromLeft && getJoinType().generatesNullsOnRight()) return null;
            // A direct match means the output column is a pair's left column or its right column
            // shifted by the left field count.
            int pos = -1;
            for (int i = 0; i < ckLeft.size(); i++) {
                if (ckLeft.get(i) == outIdx || ckRight.get(i) + leftFieldCount == outIdx) {
                    pos = i;
                    break;
                }
            }
            if (pos < 0) {
                // not a direct equi key: look for a key in the same transitive equivalence class
                Map<Integer, Integer> classes = transitiveEquiClasses();
                Integer kRoot = classes.get(outIdx);
                if (kRoot != null) {
                    for (int i = 0; i < ckLeft.size(); i++) {
                        Integer lRoot = classes.get(ckLeft.get(i));
                        Integer rRoot = classes.get(ckRight.get(i) + leftFieldCount);
                        if ((lRoot != null && lRoot.equals(kRoot))
                                || (rRoot != null && rRoot.equals(kRoot))) {
                            pos = i;
                            break;
                        }
                    }
                }
            }
            if (pos < 0) { equiMappable = false; break; }
            // A transitively matched left column is required of the left input as it stands,
            // paired with the matched key's right column. Duplicates on either side reject the
            // mapping.
            if (fromLeft && ckLeft.get(pos) != outIdx) {
                if (leftReq.contains(outIdx) || rightReq.contains(ckRight.get(pos))) {
                    equiMappable = false; break;
                }
                leftReq.add(outIdx); rightReq.add(ckRight.get(pos)); continue;
            }
            // Mirror case for a right column: its right-relative index is required of the right
            // input, paired with the matched key's left column.
            if (!fromLeft && ckRight.get(pos) + leftFieldCount != outIdx) {
                if (rightReq.contains(outIdx - leftFieldCount) || leftReq.contains(ckLeft.get(pos))) {
                    equiMappable = false; break;
                }
                rightReq.add(outIdx - leftFieldCount); leftReq.add(ckLeft.get(pos)); continue;
            }
            // Direct match. For example, with 3 left fields and pair (1,0), required HASH[3] hits
            // pair 0 and gives left HASH[1] and right HASH[0].
            if (leftReq.contains(ckLeft.get(pos))) {
                // two required columns map onto the same canonical key
                equiMappable = false;
                break;
            }
            leftReq.add(ckLeft.get(pos));
            rightReq.add(ckRight.get(pos));
        }
        // If the key mapping failed, or the requirement had no keys, the broadcast alternatives
        // below are tried.
        if (equiMappable && !leftReq.isEmpty()) {
            RelTraitSet leftIn = getLeft().getTraitSet().replace(ShardingTrait.hash(leftReq));
            RelTraitSet rightIn = getRight().getTraitSet().replace(ShardingTrait.hash(rightReq));
            RelTraitSet delivered = getTraitSet().replace(req);
            return Pair.of(delivered, ImmutableList.of(leftIn, rightIn));
        }

        JoinRelType jt = getJoinType();

        // Req keys must be non-empty to be meaningful.
        if (req.getKeys().isEmpty()) {
            return null;
        }

        boolean allLeft = true;
        boolean allRight = true;
        for (int outIdx : req.getKeys()) {
            // A key beyond the join's output width can't be placed, so it returns null.
            if (outIdx >= getRowType().getFieldCount()) return null;
            if (outIdx < leftFieldCount) allRight = false;
            else allLeft = false;
            // all required columns must be shard-compatible
            if (!TalrotixJoinUtils.isFieldShardCompatible(getRowType().getFieldList().get(outIdx)))
                return null;
        }

        // Mirrors sideDemand: which input may be copied to every shard without changing results
        // for this join type.
        boolean broadcastRightOk = (jt != JoinRelType.RIGHT && jt != JoinRelType.FULL);
        boolean broadcastLeftOk = (jt != JoinRelType.LEFT && jt != JoinRelType.FULL
                && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI);

        // case A: all req cols are from left → left is hash; right is broadcast.
        if (allLeft && broadcastRightOk) {
            RelTraitSet leftIn = getLeft().getTraitSet().replace(ShardingTrait.hash(req.getKeys()));
            RelTraitSet rightIn = getRight().getTraitSet().replace(ShardingTrait.BROADCAST);
            RelTraitSet delivered = getTraitSet().replace(req);
            return Pair.of(delivered, ImmutableList.of(leftIn, rightIn));
        }
        // case B: all req cols are from right → right is hash; left is broadcast.
        if (allRight && broadcastLeftOk) {
            // convert right col idxs to right-relative
            List<Integer> rightCols = new ArrayList<>();
            // With 4 left fields, required [5,6] becomes right HASH[1,2] while the left input is
            // broadcast. A mix of left and right columns matches neither case and yields null.
            for (int outIdx : req.getKeys()) {
                rightCols.add(outIdx - leftFieldCount);
            }
            RelTraitSet leftIn = getLeft().getTraitSet().replace(ShardingTrait.BROADCAST);
            RelTraitSet rightIn = getRight().getTraitSet().replace(ShardingTrait.hash(rightCols));
            RelTraitSet delivered = getTraitSet().replace(req);
            return Pair.of(delivered, ImmutableList.of(leftIn, rightIn));
        }
        return null;
    }

    /**
     * Bottom-up: given the delivered distribution of one input, derive this join's delivered
     * distribution and the distribution required of the other input.
     */
    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal) {
        return withSideDemands(deriveTraits0(childTraits, childOrdinal), childOrdinal);
    }

    private Pair<RelTraitSet, List<RelTraitSet>> deriveTraits0(RelTraitSet childTraits, int childOrdinal) {
        // Inputs with no sharding trait give nothing to derive from.
        ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
        if (cd == null) return null;
        int leftFieldCount = getLeft().getRowType().getFieldCount();
        RelNode sibling = (childOrdinal == 0) ? getRight() : getLeft();
        ShardingTrait siblingTrait = sibling.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);

        // sibling already broadcast: keep it broadcast and derive from this child alone
        if (siblingTrait != null && siblingTrait.getType() == ShardingTrait.Type.BROADCAST) {
            JoinRelType sjt = getJoinType();
            boolean siblingBroadcastOk = (childOrdinal == 0)
                    ? (sjt != JoinRelType.RIGHT && sjt != JoinRelType.FULL)
                    : (sjt != JoinRelType.LEFT && sjt != JoinRelType.FULL
                       && sjt != JoinRelType.SEMI && sjt != JoinRelType.ANTI);
            boolean asofSiblingOk = true;
            // For AS-OF conditions the broadcast input must be the side that asofMinimizeSide
            // returns.
            if (TalrotixJoinUtils.containsAsOf(getCondition())) {
                // for AS-OF only the minimize side may be the broadcast sibling
                int mmSide = TalrotixJoinUtils.asofMinimizeSide(getCondition(), leftFieldCount);
                int siblingOrdinal = (childOrdinal == 0) ? 1 : 0;
                asofSiblingOk = mmSide == siblingOrdinal;
            }
            if (siblingBroadcastOk && asofSiblingOk) {
                RelTraitSet siblingIn = sibling.getTraitSet().replace(ShardingTrait.BROADCAST);
                // Both inputs broadcast, so the join output is broadcast too.
                if (cd.getType() == ShardingTrait.Type.BROADCAST) {
                    RelTraitSet deliveredB = getTraitSet().replace(ShardingTrait.BROADCAST);
                    List<RelTraitSet> insB = (childOrdinal == 0) ? ImmutableList.of(childTraits, siblingIn) :
                                                                   ImmutableList.of(siblingIn, childTraits);
                    return Pair.of(deliveredB, insB);
                }
                if (cd.getType() == ShardingTrait.Type.HASH) {
                    // a null-extended child loses its hash placement
                    boolean childNullGen = (childOrdinal == 0) ? getJoinType().generatesNullsOnLeft() :
                                                                 getJoinType().generatesNullsOnRight();
                    if (childNullGen) {
                        RelTraitSet deliveredR2 = getTraitSet().replace(ShardingTrait.RANDOM);
                        List<RelTraitSet> insR2 = (childOrdinal == 0) ? ImmutableList.of(childTraits, siblingIn) :
                                                                        ImmutableList.of(siblingIn, childTraits);
                        return Pair.of(deliveredR2, insR2);
                    }
                    // Map HASH keys from child output to join output.
                    List<Integer> preservedKeys = new ArrayList<>();
                    // Child keys are moved into output numbering; a right child's HASH[0,2] with 3
                    // left fields gives join HASH[3,5].
                    for (int k : cd.getKeys()) {
                        preservedKeys.add(childOrdinal == 0 ? k : k + leftFieldCount);
                    }
                    RelTraitSet deliveredH = getTraitSet().replace(ShardingTrait.hash(preservedKeys));
                    List<RelTraitSet> insH = (childOrdinal == 0) ? ImmutableList.of(childTraits, siblingIn) :
                                                                   ImmutableList.of(siblingIn, childTraits);
                    return Pair.of(deliveredH, insH);
                }
                // Child types other than BROADCAST, HASH and RANDOM fall through to the general
                // rules below.
                if (cd.getType() == ShardingTrait.Type.RANDOM) {
                    RelTraitSet deliveredR = getTraitSet().replace(ShardingTrait.RANDOM);
                    List<RelTraitSet> insR = (childOrdinal == 0) ? ImmutableList.of(childTraits, siblingIn) :
                                                                   ImmutableList.of(siblingIn, childTraits);
                    return Pair.of(deliveredR, insR);
                }
            }
        }

        // AS-OF joins are derived only through the broadcast-sibling path above.
        if (TalrotixJoinUtils.containsAsOf(getCondition())) {
            return null;
        }

        Pair<List<Integer>, List<Integer>> ck = canonicalEquiKeys();
        List<Integer> ckLeft = ck.left;
        List<Integer> ckRight = ck.right;
        if (ckLeft.isEmpty()) {
            return null;
        }

        // broadcast child: hash the other side on its equi keys
        if (cd.getType() == ShardingTrait.Type.BROADCAST) {
            if (TalrotixJoinUtils.containsAsOf(getCondition())
                    && TalrotixJoinUtils.asofMinimizeSide(getCondition(), leftFieldCount) != childOrdinal) {
                return null;
            }
            JoinRelType jt = getJoinType();
            // The broadcast child must be an input the join type lets be replicated, the same rule
            // used by sideDemand.
            boolean broadcastOk = (childOrdinal == 0)
                    ? (jt != JoinRelType.LEFT && jt != JoinRelType.FULL
                       && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI)
                    : (jt != JoinRelType.RIGHT && jt != JoinRelType.FULL);
            if (!broadcastOk) {
                return null;
            }
            RelNode other = (childOrdinal == 0) ? getRight() : getLeft();
            List<Integer> otherEqui = (childOrdinal == 0) ? ckRight : ckLeft;
            // The other input is hashed on all of its canonical keys.
            RelTraitSet otherIn = other.getTraitSet().replace(ShardingTrait.hash(otherEqui));
            boolean otherNullGen = (childOrdinal == 0) ? getJoinType().generatesNullsOnRight() :
                                                         getJoinType().generatesNullsOnLeft();
            boolean childNullGen2 = (childOrdinal == 0) ? getJoinType().generatesNullsOnLeft() :
                                                          getJoinType().generatesNullsOnRight();
            List<Integer> outKeys = new ArrayList<>();
            // Output keys come from the broadcast child's key columns when that child is not
            // null-extended and its columns are in the output. Otherwise they come from the other
            // side's keys if that side is not null-extended, and if neither holds the output is
            // RANDOM. For INNER with 4 left fields and pairs (1,0),(2,3), a broadcast left child
            // gives right HASH[0,3] and join HASH[1,2].
            if (!childNullGen2 && (childOrdinal == 0 || getJoinType().projectsRight())) {
                for (int i = 0; i < otherEqui.size(); i++) {
                    outKeys.add(childOrdinal == 0 ? ckLeft.get(i) : ckRight.get(i) + leftFieldCount);
                }
            } else if (!otherNullGen) {
                for (int i = 0; i < otherEqui.size(); i++) {
                    outKeys.add(childOrdinal == 0 ? ckRight.get(i) + leftFieldCount : ckLeft.get(i));
                }
            }
            RelTraitSet delivered = getTraitSet()
                    .replace(outKeys.isEmpty() ? ShardingTrait.RANDOM : ShardingTrait.hash(outKeys));
            List<RelTraitSet> ins = (childOrdinal == 0) ? ImmutableList.of(childTraits, otherIn) :
                                                          ImmutableList.of(otherIn, childTraits);
            return Pair.of(delivered, ins);
        }

        // Only HASH children remain to be handled.
        if (cd.getType() != ShardingTrait.Type.HASH) {
            return null;
        }

        // hashed child: every hash key must be an equi key; require the matching keys on the other side
        List<Integer> myKeys = (childOrdinal == 0) ? ckLeft : ckRight;
        List<Integer> otherKeys = (childOrdinal == 0) ? ckRight : ckLeft;
        List<Integer> pos = new ArrayList<>();
        for (int k : cd.getKeys()) {
            int i = myKeys.indexOf(k);
            if (i < 0) {
                return null;
            }
            pos.add(i);
        }
        List<Integer> otherReq = new ArrayList<>();
        List<Integer> outKeys = new ArrayList<>();
        for (int i : pos) {
            otherReq.add(otherKeys.get(i));
            // Output keys use left columns for a left child, or when right columns are not
            // projected. Otherwise they use right columns shifted by the left field count.
            outKeys.add(childOrdinal == 0 || !getJoinType().projectsRight()
                    ? ckLeft.get(i) : ckRight.get(i) + leftFieldCount);
        }
        RelNode other = (childOrdinal == 0) ? getRight() : getLeft();
        RelTraitSet otherIn = other.getTraitSet().replace(ShardingTrait.hash(otherReq));
        boolean myNullGen = (childOrdinal == 0) ? getJoinType().generatesNullsOnLeft() :
                                                  getJoinType().generatesNullsOnRight();
        // If this child can be null-extended, its hash placement doesn't hold in the output.
        RelTraitSet delivered = getTraitSet().replace(myNullGen ? ShardingTrait.RANDOM : ShardingTrait.hash(outKeys));
        List<RelTraitSet> ins = (childOrdinal == 0) ? ImmutableList.of(childTraits, otherIn) :
                                                      ImmutableList.of(otherIn, childTraits);
        return Pair.of(delivered, ins);
    }

    @Override
    public DeriveMode getDeriveMode() {
        // BOTH lets the planner derive traits starting from either input.
        return DeriveMode.BOTH;
    }

}
