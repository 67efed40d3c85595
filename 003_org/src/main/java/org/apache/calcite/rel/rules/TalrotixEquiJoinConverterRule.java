/*
 * Offers the planner several physical alternatives for one logical join, each a TalrotixEquiJoin
 * whose inputs are requested with a chosen sharding trait. onMatch first collects co-shardable key
 * pairs from the equi-join keys, optionally after pulling common factors out of an OR condition,
 * and from NVL-over-equivalent-columns equalities. With at least one pair and no ASOF, it emits
 * hash-shuffle joins. It then emits the broadcast-right, broadcast-left and broadcast-both
 * alternatives allowed by the join type, the ASOF side, record-id handling and native replication.
 * Finally, for non-ASOF joins it emits at most one shuffle keyed on an NVL of two same-side
 * columns, while classEquivalentColumns checks the scanned table's key metadata for the NVL key
 * pairs.
 */
package org.apache.calcite.rel.rules;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Rule to convert a logical join into Talrotix convention equi joins, one per sharding strategy.
 */
public class TalrotixEquiJoinConverterRule extends org.apache.calcite.plan.RelOptRule {
    /**
     * Single shared instance; the constructor is private, so callers register this object rather
     * than building new rules.
     */
    public static final TalrotixEquiJoinConverterRule INSTANCE = new TalrotixEquiJoinConverterRule();

    private TalrotixEquiJoinConverterRule() {
        // Fires on every LogicalJoin whatever its inputs; the string is the rule's description.
        super(operand(LogicalJoin.class, any()), "TalrotixEquiJoinConverterRule");
    }

    /**
     * Sharding required of an input that stays in place: SHARDED, or ANY when it carries or computes a record id.
     */
    private static ShardingTrait keptSide(RelNode side) {
        // ANY lets the input keep whatever sharding it already has; the result also gates the
        // broadcast-both alternative, which is considered only when both sides give SHARDED.
        return (TalrotixJoinUtils.carriesRecordId(side) || TalrotixJoinUtils.computesRecordId(side)) ?
                ShardingTrait.ANY : ShardingTrait.SHARDED;
    }

    /**
     * Converts an input to the Talrotix convention with the given sharding trait.
     */
    private static RelNode toTalrotix(RelNode input, ShardingTrait sharding) {
        // Only convention and sharding are replaced; the input's other traits are kept.
        org.apache.calcite.plan.RelTraitSet t = input.getTraitSet().replace(TalrotixConvention.INSTANCE).replace(sharding);
        // RelOptRule.convert returns the input itself when it already has these traits, otherwise
        // a node the planner must satisfy with those traits.
        return org.apache.calcite.plan.RelOptRule.convert(input, t);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        LogicalJoin join = call.rel(0);
        RelNode left = join.getLeft();
        RelNode right = join.getRight();
        // JoinInfo splits the condition into aligned key lists (leftKeys[i] pairs with
        // rightKeys[i]) and a non-equi remainder.
        JoinInfo ji0 = join.analyzeCondition();
        RexNode cond0 = join.getCondition();
        // An OR such as (l.x = r.y AND p) OR (l.x = r.y AND q) has no top-level key; pulling the
        // common factor gives l.x = r.y AND (p OR q), which does. The pulled form is adopted only
        // when it yields keys, and it then becomes the condition on every emitted join.
        if (ji0.leftKeys.isEmpty() && cond0 != null && cond0.getKind() == SqlKind.OR) {
            RexNode pulled = RexUtil.pullFactors(join.getCluster().getRexBuilder(), cond0);
            JoinInfo pulledInfo = JoinInfo.of(left, right, pulled);
            if (!pulledInfo.leftKeys.isEmpty()) {
                cond0 = pulled;
                ji0 = pulledInfo;
            }
        }
        final RexNode cond = cond0;
        final JoinInfo ji = ji0;
        // The join's own traits with the Talrotix convention; each alternative below adds its own
        // sharding and output trait.
        org.apache.calcite.plan.RelTraitSet base = join.getTraitSet().replace(TalrotixConvention.INSTANCE);
        java.util.List<Integer> coLeft = new java.util.ArrayList<>();
        java.util.List<Integer> coRight = new java.util.ArrayList<>();
        // A key pair is kept only if neither column is already used and both fields and their type
        // pair are shard-compatible. For keys (0,2), (0,3), (1,2) only (0,2) survives, since the
        // others reuse left 0 or right 2, so coLeft and coRight stay aligned lists of distinct
        // columns.
        for (int k = 0; k < ji.leftKeys.size(); k++) {
            if (!coLeft.contains(ji.leftKeys.get(k))
                    && !coRight.contains(ji.rightKeys.get(k))
                    && TalrotixJoinUtils.isFieldShardCompatible(
                    left.getRowType().getFieldList().get(ji.leftKeys.get(k)))
                    && TalrotixJoinUtils.isFieldShardCompatible(
                    right.getRowType().getFieldList().get(ji.rightKeys.get(k)))
                    && TalrotixJoinUtils.isKeyPairShardCompatible(
                    left.getRowType().getFieldList().get(ji.leftKeys.get(k)).getType(),
                    right.getRowType().getFieldList().get(ji.rightKeys.get(k)).getType())) {
                coLeft.add(ji.leftKeys.get(k));
                coRight.add(ji.rightKeys.get(k));
            }
        }
        // A conjunct NVL(a, b) = r, with a and b on one side and r on the other, adds the key pair
        // (a, r) when classEquivalentColumns accepts a and b on their input.
        for (RexNode conj : org.apache.calcite.plan.RelOptUtil.conjunctions(cond)) {
            if (conj instanceof org.apache.calcite.rex.RexCall && conj.getKind() == SqlKind.EQUALS) {
                // Join coordinates: indexes below lfc are left fields, the rest are right fields
                // shifted by lfc.
                int lfc = left.getRowType().getFieldCount();
                // Tries NVL as operand 0 and then as operand 1; each continue below moves on to
                // the other order.
                for (int side = 0; side < 2; side++) {
                    RexNode nvlExpr = ((org.apache.calcite.rex.RexCall) conj).getOperands().get(side);
                    RexNode refExpr = ((org.apache.calcite.rex.RexCall) conj).getOperands().get(1 - side);
                    if (nvlExpr instanceof org.apache.calcite.rex.RexCall
                            && ((org.apache.calcite.rex.RexCall) nvlExpr).getOperator().getKind() == SqlKind.NVL
                            && refExpr instanceof org.apache.calcite.rex.RexInputRef) {
                        java.util.List<RexNode> ops = ((org.apache.calcite.rex.RexCall) nvlExpr).getOperands();
                        if (ops.size() == 2
                                && ops.get(0) instanceof org.apache.calcite.rex.RexInputRef
                                && ops.get(1) instanceof org.apache.calcite.rex.RexInputRef) {
                            int a = ((org.apache.calcite.rex.RexInputRef) ops.get(0)).getIndex();
                            int b = ((org.apache.calcite.rex.RexInputRef) ops.get(1)).getIndex();
                            int r = ((org.apache.calcite.rex.RexInputRef) refExpr).getIndex();
                            int lk; int rk;
                            // Example with lfc = 4: NVL($1, $2) = $6 gives lk = 1 and rk = 2.
                            if (a < lfc && b < lfc && r >= lfc && classEquivalentColumns(left, a, b)) {
                                lk = a; rk = r - lfc;
                            } else if (a >= lfc && b >= lfc && r < lfc && classEquivalentColumns(right, a - lfc, b - lfc)) {
                                // Mirror case with lfc = 4: NVL($5, $7) = $0 gives lk = 0 and rk =
                                // 1, the first NVL operand in right coordinates.
                                lk = r; rk = a - lfc;
                            } else {
                                continue;
                            }
                            // A column already in a pair is not reused, keeping the
                            // distinct-column rule of the first pass.
                            if (coLeft.contains(lk) || coRight.contains(rk)) {
                                continue;
                            }
                            if (TalrotixJoinUtils.isFieldShardCompatible(left.getRowType().getFieldList().get(lk))
                                    && TalrotixJoinUtils.isFieldShardCompatible(right.getRowType().getFieldList().get(rk))
                                    && TalrotixJoinUtils.isKeyPairShardCompatible(
                                    left.getRowType().getFieldList().get(lk).getType(),
                                    right.getRowType().getFieldList().get(rk).getType())) {
                                coLeft.add(lk);
                                coRight.add(rk);
                            }
                            // Once the NVL/ref shape matched on one side, the other order is not
                            // tried, whether or not the pair was added.
                            break;
                        }
                    }
                }
            }
        }
        // ASOF conditions get neither the hash shuffle nor the NVL shuffle; they only get
        // broadcast alternatives narrowed by the ASOF side.
        boolean isAsof = TalrotixJoinUtils.containsAsOf(cond);
        if (!coLeft.isEmpty() && !isAsof) {
            org.apache.calcite.rel.core.JoinRelType pjt = join.getJoinType();
            // An input the join type preserves is requested with the strict hash variant; the
            // other input gets plain hash on its aligned key list.
            RelNode l = toTalrotix(left, TalrotixEquiJoin.preservedSide(pjt, 0) ? ShardingTrait.hashStrict(coLeft) : ShardingTrait.hash(coLeft));
            RelNode r = toTalrotix(right, TalrotixEquiJoin.preservedSide(pjt, 1) ? ShardingTrait.hashStrict(coRight) : ShardingTrait.hash(coRight));
            org.apache.calcite.rel.core.JoinRelType cjt = join.getJoinType();
            // For an outer join on a single key, an extra alternative marks its output hashNvl
            // over the left key and the right key in join coordinates; left key 1 and right key 2
            // with lfc = 4 give hashNvl(1, 6). The standard alternative below is emitted as well.
            if (coLeft.size() == 1 && (cjt == org.apache.calcite.rel.core.JoinRelType.FULL
                    || cjt == org.apache.calcite.rel.core.JoinRelType.LEFT
                    || cjt == org.apache.calcite.rel.core.JoinRelType.RIGHT)) {
                call.transformTo(new TalrotixEquiJoin(join.getCluster(),
                        base.replace(ShardingTrait.hashNvl(coLeft.get(0), coRight.get(0) + left.getRowType().getFieldCount())),
                        l, r, cond, join.getVariablesSet(), join.getJoinType()));
            }
            ShardingTrait outTrait;
            // FULL claims no key column for the output; RIGHT reports the right keys shifted into
            // join coordinates (right key 2 with lfc = 4 becomes 6); every other join type reports
            // the left keys.
            if (cjt == org.apache.calcite.rel.core.JoinRelType.FULL) {
                outTrait = ShardingTrait.RANDOM;
            } else if (cjt == org.apache.calcite.rel.core.JoinRelType.RIGHT) {
                java.util.List<Integer> shifted = new java.util.ArrayList<>();
                for (int k : coRight) {
                    shifted.add(k + left.getRowType().getFieldCount());
                }
                outTrait = ShardingTrait.hash(shifted);
            } else {
                outTrait = ShardingTrait.hash(coLeft);
            }
            org.apache.calcite.plan.RelTraitSet out = base.replace(outTrait);
            call.transformTo(new TalrotixEquiJoin(join.getCluster(), out, l, r, cond, join.getVariablesSet(), join.getJoinType()));
        }
        org.apache.calcite.rel.core.JoinRelType jt = join.getJoinType();
        // The excluded types keep unmatched rows of the side that would be broadcast, or, for SEMI
        // and ANTI, output rows drawn from the left side.
        boolean broadcastRightOk = jt != org.apache.calcite.rel.core.JoinRelType.RIGHT
                && jt != org.apache.calcite.rel.core.JoinRelType.FULL;
        boolean broadcastLeftOk = jt != org.apache.calcite.rel.core.JoinRelType.LEFT
                && jt != org.apache.calcite.rel.core.JoinRelType.FULL
                && jt != org.apache.calcite.rel.core.JoinRelType.SEMI
                && jt != org.apache.calcite.rel.core.JoinRelType.ANTI;
        // For ASOF only the side reported by asofMinimizeSide may be broadcast: 1 allows the
        // right, 0 the left, any other value neither.
        if (isAsof) {
            int mmSide = TalrotixJoinUtils.asofMinimizeSide(cond, left.getRowType().getFieldCount());
            broadcastRightOk &= mmSide == 1;
            broadcastLeftOk &= mmSide == 0;
        }
        if (broadcastRightOk) {
            // The non-broadcast input keeps SHARDED, or ANY when it carries or computes a record
            // id; the join output is marked RANDOM.
            RelNode l = toTalrotix(left, keptSide(left));
            RelNode r = toTalrotix(right, ShardingTrait.BROADCAST);
            call.transformTo(new TalrotixEquiJoin(join.getCluster(), base.replace(ShardingTrait.RANDOM), l, r, cond, join.getVariablesSet(), join.getJoinType()));
        }
        if (broadcastLeftOk) {
            RelNode l = toTalrotix(left, ShardingTrait.BROADCAST);
            RelNode r = toTalrotix(right, keptSide(right));
            call.transformTo(new TalrotixEquiJoin(join.getCluster(), base.replace(ShardingTrait.RANDOM), l, r, cond, join.getVariablesSet(), join.getJoinType()));
        }
        boolean leftRep = TalrotixJoinUtils.nativelyReplicated(left);
        boolean rightRep = TalrotixJoinUtils.nativelyReplicated(right);
        // With both sides SHARDED, broadcast both only when no shuffle or single-side broadcast
        // is possible, or when native replication makes it the natural choice.
        boolean onlyStrategy = (coLeft.isEmpty() || isAsof) && !broadcastLeftOk && !broadcastRightOk;
        // Broadcast-both is considered only when neither input carries or computes a record id.
        if (keptSide(left) == ShardingTrait.SHARDED && keptSide(right) == ShardingTrait.SHARDED) {
            if (onlyStrategy
                    || (leftRep && rightRep)
                    || (leftRep && !broadcastLeftOk)
                    || (rightRep && !broadcastRightOk)) {
                // Both inputs are replicated, so the output is marked BROADCAST rather than
                // RANDOM.
                RelNode l = toTalrotix(left, ShardingTrait.BROADCAST);
                RelNode r = toTalrotix(right, ShardingTrait.BROADCAST);
                call.transformTo(new TalrotixEquiJoin(join.getCluster(), base.replace(ShardingTrait.BROADCAST), l, r, cond, join.getVariablesSet(), join.getJoinType()));
            }
        }
        if (isAsof) {
            // ASOF joins skip the nvl-based shuffle below.
            return;
        }
        {
            // allFields is indexed in join coordinates, so a, b and rr are looked up without
            // splitting by side.
            int lfc = left.getRowType().getFieldCount();
            java.util.List<org.apache.calcite.rel.type.RelDataTypeField> allFields = new java.util.ArrayList<>(left.getRowType().getFieldList());
            allFields.addAll(right.getRowType().getFieldList());
            for (RexNode conj : org.apache.calcite.plan.RelOptUtil.conjunctions(cond)) {
                if (!(conj instanceof org.apache.calcite.rex.RexCall)) {
                    continue;
                }
                org.apache.calcite.rex.RexCall c = (org.apache.calcite.rex.RexCall) conj;
                // Unlike the key scan above, IS NOT DISTINCT FROM also qualifies here and no
                // classEquivalentColumns check is made; instead all three fields must be
                // shard-compatible.
                if (c.getKind() != SqlKind.EQUALS && c.getKind() != SqlKind.IS_NOT_DISTINCT_FROM) {
                    continue;
                }
                for (int side = 0; side < 2; side++) {
                    RexNode nvlExpr = c.getOperands().get(side);
                    RexNode refExpr = c.getOperands().get(1 - side);
                    if (nvlExpr instanceof org.apache.calcite.rex.RexCall
                            && ((org.apache.calcite.rex.RexCall) nvlExpr).getOperator().getKind() == SqlKind.NVL
                            && refExpr instanceof org.apache.calcite.rex.RexInputRef) {
                        java.util.List<RexNode> ops = ((org.apache.calcite.rex.RexCall) nvlExpr).getOperands();
                        if (ops.size() == 2
                                && ops.get(0) instanceof org.apache.calcite.rex.RexInputRef
                                && ops.get(1) instanceof org.apache.calcite.rex.RexInputRef) {
                            int a = ((org.apache.calcite.rex.RexInputRef) ops.get(0)).getIndex();
                            int b = ((org.apache.calcite.rex.RexInputRef) ops.get(1)).getIndex();
                            int rr = ((org.apache.calcite.rex.RexInputRef) refExpr).getIndex();
                            // Example with lfc = 4: NVL($1, $2) = $6 sets nvlOnLeft, NVL($5, $7) =
                            // $0 sets nvlOnRight, and operands from mixed sides set neither.
                            boolean nvlOnLeft = a < lfc && b < lfc && rr >= lfc;
                            boolean nvlOnRight = a >= lfc && b >= lfc && rr < lfc;
                            if ((nvlOnLeft || nvlOnRight)
                                    && TalrotixJoinUtils.isFieldShardCompatible(allFields.get(a))
                                    && TalrotixJoinUtils.isFieldShardCompatible(allFields.get(b))
                                    && TalrotixJoinUtils.isFieldShardCompatible(allFields.get(rr))) {
                                if (nvlOnLeft) {
                                    // Left rows hash on NVL of their two columns, right rows on rr
                                    // in right coordinates (6 - 4 = 2 in the example).
                                    RelNode ln = toTalrotix(left, ShardingTrait.hashNvl(a, b));
                                    RelNode rn = toTalrotix(right, ShardingTrait.hash(com.google.common.collect.ImmutableList.of(rr - lfc)));
                                    // The output stays hashed on the right column rr unless the
                                    // join null-pads the right side or does not output it.
                                    ShardingTrait outT = (jt.generatesNullsOnRight()
                                            || jt == org.apache.calcite.rel.core.JoinRelType.SEMI
                                            || jt == org.apache.calcite.rel.core.JoinRelType.ANTI)
                                            ? ShardingTrait.RANDOM : ShardingTrait.hash(com.google.common.collect.ImmutableList.of(rr));
                                    call.transformTo(new TalrotixEquiJoin(join.getCluster(), base.replace(outT), ln, rn, cond, join.getVariablesSet(), join.getJoinType()));
                                } else {
                                    // Mirror case: left rows hash on rr, right rows on NVL of the
                                    // two columns shifted to right coordinates ($5 and $7 become 1
                                    // and 3).
                                    RelNode ln = toTalrotix(left, ShardingTrait.hash(com.google.common.collect.ImmutableList.of(rr)));
                                    RelNode rn = toTalrotix(right, ShardingTrait.hashNvl(a - lfc, b - lfc));
                                    // The output stays hashed on rr unless the join null-pads the
                                    // left side.
                                    ShardingTrait outT = jt.generatesNullsOnLeft() ? ShardingTrait.RANDOM : ShardingTrait.hash(com.google.common.collect.ImmutableList.of(rr));
                                    call.transformTo(new TalrotixEquiJoin(join.getCluster(), base.replace(outT), ln, rn, cond, join.getVariablesSet(), join.getJoinType()));
                                }
                                // Only the first qualifying conjunct yields an alternative; the
                                // rule ends here.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the side resolves to a TableScan of a TalrotixTable and both columns map to
     * table columns at the same position of its distribution key or of an ordered shard key set.
     * Any metadata gap or out-of-range index gives false.
     */
    private static boolean classEquivalentColumns(RelNode side, int a, int b) {
        RelNode in = side;
        // Planner subsets are unwrapped to their best or original member for at most eight steps,
        // so a chain of subsets cannot loop forever.
        for (int guard = 0; guard < 8 && in instanceof org.apache.calcite.plan.volcano.RelSubset; guard++) {
            in = ((org.apache.calcite.plan.volcano.RelSubset) in).getBestOrOriginal();
            if (in == null) {
                return false;
            }
        }
        if (!(in instanceof org.apache.calcite.rel.core.TableScan)) {
            return false;
        }
        org.apache.calcite.rel.core.TableScan scan = (org.apache.calcite.rel.core.TableScan) in;
        // Only tables that unwrap to TalrotixTable give the distribution and shard key metadata;
        // any other table gives false.
        com.talrotix.planner.catalog.TalrotixTable kt = scan.getTable().unwrap(com.talrotix.planner.catalog.TalrotixTable.class);
        if (kt == null || kt.getDistrKeys() == null || kt.getOrderedShardKeySets() == null) {
            return false;
        }
        int tableA = a;
        int tableB = b;
        // TalrotixTableScan projects map scan output positions to table columns. For example,
        // projects [4, 1, 7] map a = 2 to table column 7.
        if (scan instanceof org.apache.calcite.rel.logical.TalrotixTableScan) {
            ImmutableIntList projects = ((org.apache.calcite.rel.logical.TalrotixTableScan) scan).getProjects();
            if (projects == null || a >= projects.size() || b >= projects.size()) {
                return false;
            }
            tableA = projects.get(a);
            tableB = projects.get(b);
        } else if (a >= scan.getRowType().getFieldCount() || b >= scan.getRowType().getFieldCount()) {
            // Without projects, scan positions are table columns and only need a bounds check.
            return false;
        }
        // Example: distribution key [3, 5] and ordered set [6, 5]; tableA 3 and tableB 6 both hit
        // position 0, giving true, while a set of length 3 would be skipped. hasA and hasB may
        // come from different sources at the same position, and only positions within the
        // distribution key length are checked.
        int n = kt.getDistrKeys().size();
        for (int pos = 0; pos < n; pos++) {
            // Both columns must appear at the same position of the distribution key or of an
            // ordered shard key set of the same length.
            boolean hasA = (tableA == kt.getDistrKeys().get(pos));
            boolean hasB = (tableB == kt.getDistrKeys().get(pos));
            for (List<Integer> set : kt.getOrderedShardKeySets()) {
                if (set.size() != n) {
                    continue;
                }
                hasA |= set.get(pos) == tableA;
                hasB |= set.get(pos) == tableB;
            }
            if (hasA && hasB) {
                return true;
            }
        }
        return false;
    }
}
