package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Physical join rule: registers the distribution alternatives per join.
 *
 * <p>A colocated join (ShardingTrait.hash on join keys) is offered when
 * keys are eligible. Broadcast of either side is offered where the join
 * type allows it, and NVL-based hash distributions are offered for
 * NVL-wrapped equi-conditions.
 */
public class TalrotixEquiJoinConverterRule extends RelOptRule {

    public static final TalrotixEquiJoinConverterRule INSTANCE =
            new TalrotixEquiJoinConverterRule();

    /**
     * Matches every LogicalJoin whatever its inputs. Every alternative below is offered through
     * call.transformTo.
     */
    private TalrotixEquiJoinConverterRule() {
        super(
                operand(LogicalJoin.class, any()),
                "TalrotixEquiJoinConverterRule");
    }

    /**
     * Convert a logical input to Talrotix with the required sharding trait.
     */
    private static RelNode toTalrotix(RelNode input, ShardingTrait sharding) {
        // Any sharding the input already carries is replaced, not combined with the required one.
        RelTraitSet t = input.getTraitSet()
                .replace(TalrotixConvention.INSTANCE)
                .replace(sharding);
        return convert(input, t);
    }

    @Override public void onMatch(RelOptRuleCall call) {
        LogicalJoin join = call.rel(0);
        RelNode left = join.getLeft();
        RelNode right = join.getRight();

        // When analyzeCondition() finds no equi-join keys but the condition
        // is an OR, factor common terms out of the OR; the pulled form is
        // used only if re-analysis then finds equi-join keys.
        JoinInfo origJoinInfo = join.analyzeCondition();
        RexNode origCond = join.getCondition();
        if (origJoinInfo.leftKeys.isEmpty()
                && origCond != null
                && origCond.getKind() == SqlKind.OR) {
            // Factors out terms shared by every OR branch. For example, (L.x = R.x AND p) OR (L.x
            // = R.x AND q) becomes L.x = R.x AND (p OR q), which exposes an equi-key.
            RexNode pulled = RexUtil.pullFactors(
                    join.getCluster().getRexBuilder(), origCond);
            JoinInfo pulledInfo = JoinInfo.of(left, right, pulled);
            if (!pulledInfo.leftKeys.isEmpty()) {
                origCond = pulled;
                origJoinInfo = pulledInfo;
            }
        }
        final RexNode condition = origCond;
        final JoinInfo joinInfo = origJoinInfo;

        RelTraitSet base = join.getTraitSet()
                .replace(TalrotixConvention.INSTANCE);

        // Build deduplicated column-to-column equi-key mapping for colocation.
        // Only adds an equi-key pair when both fields are shard-compatible.
        List<Integer> coLeft = new ArrayList<>();
        List<Integer> coRight = new ArrayList<>();
        // Keys are paired by index k. A left or right column is used at most once, so coLeft and
        // coRight stay the same length and one-to-one. For example, leftKeys [0,0] with rightKeys
        // [1,2] keeps only (0,1).
        for (int k = 0; k < joinInfo.leftKeys.size(); k++) {
            // Prevent reuse of same left or right column
            if (coLeft.contains(joinInfo.leftKeys.get(k))
                    || coRight.contains(joinInfo.rightKeys.get(k))) {
                continue;
            }
            // Check Field Type for sharding compatibility
            if (!TalrotixJoinUtils.isFieldShardCompatible(left.getRowType().getFieldList().get(joinInfo.leftKeys
                            .get(k)))
                    || !TalrotixJoinUtils.isFieldShardCompatible(right.getRowType().getFieldList().get(joinInfo.rightKeys
                            .get(k)))) {
                continue;
            }
            coLeft.add(joinInfo.leftKeys.get(k));
            coRight.add(joinInfo.rightKeys.get(k));
        }

        // Scan conjuncts for NVL-wrapped equi-keys whose NVL operands are
        // equivalent shard-key columns of one side; they become extra
        // colocation key pairs.
        for (RexNode conj : RelOptUtil.conjunctions(condition)) {
            if (!(conj instanceof RexCall) || conj.getKind() != SqlKind.EQUALS) {
                continue;
            }
            // Right-side references in the condition are offset by the left field count. With 3
            // left fields, input ref 4 is right column 1.
            int lfc = left.getRowType().getFieldCount();
            // try both orderings: (A NVL B) = C and C = (A NVL B)
            for (int side = 0; side < 2; side++) {
                RexNode nvlExpr = ((RexCall) conj).getOperands().get(side);
                RexNode refExpr = ((RexCall) conj).getOperands().get(1 - side);
                if (!(nvlExpr instanceof RexCall)
                        || ((RexCall) nvlExpr).getOperator().getKind()
                            != SqlKind.NVL
                        || !(refExpr instanceof RexInputRef)) {
                    continue;
                }
                List<RexNode> ops = ((RexCall) nvlExpr).getOperands();
                if (ops.size() != 2
                        || !(ops.get(0) instanceof RexInputRef)
                        || !(ops.get(1) instanceof RexInputRef)) {
                    continue;
                }
                int a = ((RexInputRef) ops.get(0)).getIndex();
                int b = ((RexInputRef) ops.get(1)).getIndex();
                int r = ((RexInputRef) refExpr).getIndex();

                // Determine which side is left vs right
                int lk, rk;
                // Only when A and B hold the same shard position of one table does the first NVL
                // operand stand in for the pair as the colocation key. The reference's index is
                // shifted back to its own side.
                if (a < lfc && b < lfc && r >= lfc
                        && classEquivalentColumns(
                                left, a, b)) {
                    lk = a; rk = r - lfc;
                } else if (a >= lfc && b >= lfc && r < lfc
                        && classEquivalentColumns(
                                right, a - lfc, b - lfc)) {
                    lk = r; rk = a - lfc;
                } else {
                    continue;
                }

                // Skip if already in coLeft/coRight
                if (coLeft.contains(lk) || coRight.contains(rk)) {
                    continue;
                }

                // Both columns must be shard-compatible
                if (!TalrotixJoinUtils.isFieldShardCompatible(
                        left.getRowType().getFieldList().get(lk))
                        || !TalrotixJoinUtils.isFieldShardCompatible(
                                right.getRowType().getFieldList().get(rk))) {
                    // Unlike the checks above, this leaves the conjunct entirely, so the swapped
                    // operand order is not tried.
                    break;
                }

                // Add as supplementary equi-key pair
                coLeft.add(lk);
                coRight.add(rk);
                // At most one supplementary pair is taken from each conjunct.
                break;
            }
        }

        // ASOF conditions skip the colocated and NVL alternatives.
        final boolean isAsof = TalrotixJoinUtils.containsAsOf(condition);

        // --- Colocated join: HASH(keys) on both sides ---
        if (!coLeft.isEmpty() && !isAsof) {
            // Each input is demanded on the colocation keys, as adjusted
            // by TalrotixEquiJoin.sideDemand for the join type.
            JoinRelType sjt = join.getJoinType();
            RelNode l = toTalrotix(left,
                TalrotixEquiJoin.sideDemand(
                    sjt, 0, ShardingTrait.hash(coLeft)));
            RelNode r = toTalrotix(right,
                TalrotixEquiJoin.sideDemand(
                    sjt, 1, ShardingTrait.hash(coRight)));
            JoinRelType cjt = join.getJoinType();

            // --- Partified join: HASH(NVL(leftKey, rightKey)) for FULL/LEFT/RIGHT ---
            if (coLeft.size() == 1 && (cjt == JoinRelType.FULL || cjt == JoinRelType.LEFT || cjt == JoinRelType.RIGHT)) {
                call.transformTo(new TalrotixEquiJoin(
                        join.getCluster(),
                        base.replace(ShardingTrait.hashNvl(coLeft.get(0), coRight.get(0)
                                + left.getRowType().getFieldCount())),
                        l, r,
                        condition,
                        join.getVariablesSet(),
                        join.getJoinType()));
            }

            // Output sharding is stated in join-output positions. Both inputs reuse the same l and
            // r demands as the NVL-partified variant above.
            final ShardingTrait outTrait;
            // FULL OUTER JOIN: output is random.
            if (cjt == JoinRelType.FULL) {
                outTrait = ShardingTrait.RANDOM;
                // RIGHT JOIN: compute output HASH on right-side positions.
            } else if (cjt == JoinRelType.RIGHT) {
                // For a RIGHT join, the right keys are shifted by the left field count. With 3
                // left fields, coRight [0,2] becomes HASH(3,5).
                List<Integer> shifted = new ArrayList<>();
                for (Integer key : coRight) {
                    shifted.add(key + left.getRowType().getFieldCount());
                }
                outTrait = ShardingTrait.hash(shifted);
            } else {
                outTrait = ShardingTrait.hash(coLeft);
            }

            RelTraitSet out = base.replace(outTrait);
            call.transformTo(
                    new TalrotixEquiJoin(
                            join.getCluster(),
                            out,
                            l, r,
                            condition,
                            join.getVariablesSet(),
                            join.getJoinType()));
        }

        // --- Broadcast join ---
        // The right side is not broadcast for RIGHT and FULL joins; the
        // left side is not broadcast for LEFT, FULL, SEMI and ANTI joins.
        JoinRelType jt = join.getJoinType();
        // Broadcast alternatives are registered whether or not a colocated join was offered. Their
        // output is always RANDOM, because the non-broadcast side keeps whatever sharding it has.
        boolean broadcastRightOk =
                jt != JoinRelType.RIGHT && jt != JoinRelType.FULL;
        boolean broadcastLeftOk =
                jt != JoinRelType.LEFT && jt != JoinRelType.FULL
                && jt != JoinRelType.SEMI && jt != JoinRelType.ANTI;
        // ASOF: only the side chosen by asofMinimizeSide may be broadcast.
        if (isAsof) {
            // Any value of mmSide other than 0 or 1 disables both broadcast variants.
            int mmSide = TalrotixJoinUtils.asofMinimizeSide(
                    condition, left.getRowType().getFieldCount());
            broadcastRightOk &= (mmSide == 1);
            broadcastLeftOk &= (mmSide == 0);
        }
        if (broadcastRightOk) {
            RelNode l = toTalrotix(left, ShardingTrait.ANY);
            RelNode r = toTalrotix(right, ShardingTrait.BROADCAST);
            call.transformTo(new TalrotixEquiJoin(
                    join.getCluster(),
                    base.replace(ShardingTrait.RANDOM),
                    l, r, condition,
                    join.getVariablesSet(),
                    join.getJoinType()));
        }
        if (broadcastLeftOk) {
            RelNode l = toTalrotix(left, ShardingTrait.BROADCAST);
            RelNode r = toTalrotix(right, ShardingTrait.ANY);
            call.transformTo(new TalrotixEquiJoin(
                    join.getCluster(),
                    base.replace(ShardingTrait.RANDOM),
                    l, r, condition,
                    join.getVariablesSet(),
                    join.getJoinType()));
        }

        // --- NVL alternatives ---
        // Scan conjuncts for the forms
        //   (A NVL B) = C  /  (A NVL B) IS NOT DISTINCT FROM C
        // (either operand order) and distribute the NVL side on
        // HASH(NVL(A, B)) and the other side on HASH(C). Only the first
        // match is registered.

        // Skip all NVL variants for ASOF joins.
        if (!isAsof) {
            // allFields lists left then right fields, so a, b and r index it directly in
            // join-output positions without shifting.
            int lfc = left.getRowType().getFieldCount();
            List<RelDataTypeField> allFields =
                    new ArrayList<>(left.getRowType().getFieldList());
            allFields.addAll(right.getRowType().getFieldList());

            conjSearch:
            for (RexNode conj : RelOptUtil.conjunctions(condition)) {
                if (!(conj instanceof RexCall)) {
                    continue;
                }
                RexCall c = (RexCall) conj;
                // Accept both = and IS NOT DISTINCT FROM as equi-join
                // conditions.
                if (c.getKind() != SqlKind.EQUALS
                        && c.getKind() != SqlKind.IS_NOT_DISTINCT_FROM) {
                    continue;
                }
                for (int side = 0; side < 2; side++) {
                    RexNode nvlExpr = c.getOperands().get(side);
                    RexNode refExpr = c.getOperands().get(1 - side);
                    // Match NVL(colA, colB)
                    if (!(nvlExpr instanceof RexCall)
                            || ((RexCall) nvlExpr).getOperator().getKind()
                                != SqlKind.NVL
                            || !(refExpr instanceof RexInputRef)) {
                        continue;
                    }
                    List<RexNode> ops = ((RexCall) nvlExpr).getOperands();
                    if (ops.size() != 2
                            || !(ops.get(0) instanceof RexInputRef)
                            || !(ops.get(1) instanceof RexInputRef)) {
                        continue;
                    }
                    int a = ((RexInputRef) ops.get(0)).getIndex();
                    int b = ((RexInputRef) ops.get(1)).getIndex();
                    int r = ((RexInputRef) refExpr).getIndex();

                    // NVL(a,b) must come from one side and the reference
                    // from the other
                    boolean nvlOnLeft = a < lfc && b < lfc
                            && r >= lfc;
                    boolean nvlOnRight = a >= lfc && b >= lfc
                            && r < lfc;
                    // This case omits the classEquivalentColumns check used in the colocation
                    // scan. Any NVL of two same-side columns against a column of the other side
                    // qualifies.
                    if (!nvlOnLeft && !nvlOnRight) {
                        continue;
                    }

                    // Sharding restriction: all 3 columns must be
                    // sharding-compatible
                    if (!TalrotixJoinUtils.isFieldShardCompatible(allFields.get(a))
                            || !TalrotixJoinUtils.isFieldShardCompatible(allFields.get(b))
                            || !TalrotixJoinUtils.isFieldShardCompatible(allFields.get(r))) {
                        continue;
                    }

                    if (nvlOnLeft) {
                        RelNode ln = toTalrotix(left,
                                ShardingTrait.hashNvl(a, b));
                        RelNode rn = toTalrotix(right,
                                ShardingTrait.hash(
                                        ImmutableList.of(r - lfc)));
                        // When the join can null-pad right columns, unmatched rows carry a null r
                        // placed by the left row, so HASH(r) would not hold. SEMI and ANTI joins
                        // output no right columns. In these cases the output is marked RANDOM.
                        ShardingTrait outT =
                                jt.generatesNullsOnRight()
                                        || jt == JoinRelType.SEMI
                                        || jt == JoinRelType.ANTI
                                        ? ShardingTrait.RANDOM
                                        : ShardingTrait.hash(
                                                ImmutableList.of(r));
                        call.transformTo(new TalrotixEquiJoin(
                                join.getCluster(),
                                base.replace(outT),
                                ln, rn, condition,
                                join.getVariablesSet(),
                                join.getJoinType()));
                        // Only the first matching conjunct and operand order yields an NVL
                        // alternative.
                        break conjSearch;
                    } else {
                        RelNode ln = toTalrotix(left,
                                ShardingTrait.hash(
                                        ImmutableList.of(r)));
                        RelNode rn = toTalrotix(right,
                                ShardingTrait.hashNvl(
                                        a - lfc, b - lfc));
                        // This mirrors the left case. If left columns can be null-padded, HASH(r)
                        // on the left reference no longer describes the output.
                        ShardingTrait outT =
                                jt.generatesNullsOnLeft()
                                        ? ShardingTrait.RANDOM
                                        : ShardingTrait.hash(
                                                ImmutableList.of(r));
                        call.transformTo(new TalrotixEquiJoin(
                                join.getCluster(),
                                base.replace(outT),
                                ln, rn, condition,
                                join.getVariablesSet(),
                                join.getJoinType()));
                        break conjSearch;
                    }
                }
            }
        }
    }

    /**
     * Returns true if two column indices from {@code side}, which must
     * resolve to a table scan, sit at the same position of the table's
     * distribution keys or of one of its ordered shard key sets of the
     * same length.
     */
    private static boolean classEquivalentColumns(
            RelNode side, int a, int b) {
        // Unwrap RelSubset
        RelNode unwrapped = side;
        // Unwraps at most 8 nested subsets. A deeper chain stays a RelSubset and fails the
        // TableScan check below.
        for (int guard = 0; guard < 8
                && unwrapped instanceof RelSubset;
                guard++) {
            unwrapped = ((RelSubset) unwrapped)
                    .getBestOrOriginal();
            if (unwrapped == null) {
                return false;
            }
        }
        if (!(unwrapped instanceof TableScan)) {
            return false;
        }
        TableScan scan = (TableScan) unwrapped;
        TalrotixTable kt = scan.getTable()
                .unwrap(TalrotixTable.class);
        if (kt == null || kt.getDistrKeys() == null
                || kt.getOrderedShardKeySets() == null) {
            return false;
        }
        // Map requested columns to table-level indices when
        // TalrotixTableScan has an active projection.
        int tableA = a;
        int tableB = b;
        if (scan instanceof TalrotixTableScan) {
            ImmutableIntList projects =
                    ((TalrotixTableScan) scan).getProjects();
            // A TalrotixTableScan without a projection list, or with fewer projected columns than
            // requested, is treated as not equivalent.
            if (projects == null || a >= projects.size()
                    || b >= projects.size()) {
                return false;
            }
            tableA = projects.get(a);
            tableB = projects.get(b);
        } else {
            // For other scans, the column indices are used as table indices directly.
            if (a >= scan.getRowType().getFieldCount()
                    || b >= scan.getRowType().getFieldCount()) {
                return false;
            }
        }
        // A column counts at position pos if it is the distribution key there or sits there in any
        // ordered shard key set of the same length. For example, distr keys [2,5] and set [3,5]
        // make columns 2 and 3 equivalent at position 0.
        int n = kt.getDistrKeys().size();
        for (int pos = 0; pos < n; pos++) {
            boolean hasA = tableA == kt.getDistrKeys().get(pos);
            boolean hasB = tableB == kt.getDistrKeys().get(pos);
            for (List<Integer> set : kt.getOrderedShardKeySets()) {
                if (set.size() == n) {
                    hasA = hasA || set.get(pos) == tableA;
                    hasB = hasB || set.get(pos) == tableB;
                }
            }
            if (hasA && hasB) {
                return true;
            }
        }
        return false;
    }
}
