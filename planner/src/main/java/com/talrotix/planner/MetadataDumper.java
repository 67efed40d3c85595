package com.talrotix.planner;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.logging.log4j.Logger;

/**
 * Diagnostic visitor for the Calcite {@link RelMetadataQuery}. Walks a plan
 * tree and logs, for every {@link TableScan}, which keys its table statistic
 * declares and whether {@code areColumnsUnique} confirms them; for every
 * {@link Join}, the uniqueness and distinct counts of its equi-join keys.
 *
 * <p>Pure output; no planner mutation.
 */
public final class MetadataDumper {
    private MetadataDumper() {}

    /** Walk the plan depth-first and emit one line per relational node. */
    public static void dumpUniqueness(RelNode rel, RelMetadataQuery mq, Logger log) {
        log.info("=== METADATA DUMP (uniqueness chain) ===");
        Counter c = new Counter();
        walk(rel, mq, log, 0, c);
        log.info("=== /METADATA DUMP === [scans={}, joins={}, scansWithPK={}, "
                + "scansAreUniqueAgrees={}, fkJoinsDetected={}]",
                c.scans, c.joins, c.scansWithPk, c.scansAreUniqueAgrees, c.fkJoinsDetected);
    }

    private static class Counter {
        int scans;
        int joins;
        int scansWithPk;
        int scansAreUniqueAgrees;
        int fkJoinsDetected;
    }

    /** Strip {@link HepRelVertex} wrappers to expose the actual rel. */
    private static RelNode unwrap(RelNode n) {
        // Hep vertices can nest, so this loops until a non-vertex rel is reached.
        while (n instanceof HepRelVertex) {
            n = ((HepRelVertex) n).getCurrentRel();
        }
        return n;
    }

    /**
     * Each depth level adds two spaces. The root at depth 0 has no indent.
     */
    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    private static void walk(RelNode rel, RelMetadataQuery mq, Logger log, int depth,
                             Counter c) {
        // Each child is unwrapped when it is visited, so wrapped inputs are classified by their
        // real type.
        rel = unwrap(rel);
        if (rel instanceof TableScan) {
            dumpTableScan((TableScan) rel, mq, log, depth, c);
        } else if (rel instanceof Join) {
            dumpJoin((Join) rel, mq, log, depth, c);
        } else {
            // Generic line for non-table, non-join nodes: shape, rowCount, cost and unique keys.
            log.info("{}{} rowCount={} cumCost={} uniqueKeys={}",
                    indent(depth), rel.getClass().getSimpleName(),
                    safeRowCount(rel, mq), safeCumCost(rel, mq),
                    safeUniqueKeys(rel, mq));
        }
        for (RelNode child : rel.getInputs()) {
            walk(child, mq, log, depth + 1, c);
        }
    }

    private static void dumpTableScan(TableScan scan, RelMetadataQuery mq, Logger log,
                                      int depth, Counter c) {
        c.scans++;
        String tableName = String.join(".", scan.getTable().getQualifiedName());
        Table tbl = scan.getTable().unwrap(Table.class);
        Statistic stat = tbl == null ? null : tbl.getStatistic();
        List<ImmutableBitSet> declaredKeys = stat == null ? null : stat.getKeys();
        // Any declared key, not only a primary key, counts toward scansWithPk.
        boolean hasPk = declaredKeys != null && !declaredKeys.isEmpty();
        if (hasPk) {
            c.scansWithPk++;
        }

        log.info("{}TableScan {} rowCount={} declaredKeys={}",
                indent(depth), tableName, safeRowCount(scan, mq), declaredKeys);

        // An empty declared-key list prints neither key lines nor the no-keys line. It differs
        // from a null list only in the log.
        if (declaredKeys != null) {
            for (ImmutableBitSet k : declaredKeys) {
                Boolean uniq;
                try {
                    uniq = mq.areColumnsUnique(scan, k);
                } catch (Throwable t) {
                    uniq = null;
                    log.info("{}  ! areColumnsUnique threw: {}", indent(depth), t.getMessage());
                }
                // A null from a thrown call is treated as disagreement and logged as a mismatch.
                boolean agrees = Boolean.TRUE.equals(uniq);
                if (agrees) {
                    // This counts confirmed keys, not scans. One scan with two confirmed keys adds
                    // two, so the total can exceed scans.
                    c.scansAreUniqueAgrees++;
                }
                log.info("{}  key={} declared=YES areColumnsUnique={} {}",
                        indent(depth), k, uniq, agrees ? "" : "<-- MISMATCH (chain broken)");
            }
        } else {
            log.info("{}  (no declared keys)", indent(depth));
        }
    }

    private static void dumpJoin(Join join, RelMetadataQuery mq, Logger log, int depth,
                                 Counter c) {
        c.joins++;
        int leftFieldCount = join.getLeft().getRowType().getFieldCount();
        log.info("{}{} {} rowCount={} cumCost={} condition={}",
                indent(depth), join.getClass().getSimpleName(), join.getJoinType(),
                safeRowCount(join, mq), safeCumCost(join, mq), join.getCondition());

        // Pairs keep only left/right column equalities. Conjuncts that compare two columns of the
        // same side are dropped.
        List<int[]> equiPairs = extractEquiPairs(join.getCondition(), leftFieldCount);
        if (equiPairs.isEmpty()) {
            log.info("{}  (no equi-join keys recognized)", indent(depth));
            return;
        }
        // Group columns by side so we can query uniqueness in one shot per side.
        Set<Integer> leftCols = new HashSet<>();
        Set<Integer> rightCols = new HashSet<>();
        for (int[] p : equiPairs) {
            leftCols.add(p[0]);
            rightCols.add(p[1]);
        }
        // Duplicate columns collapse in the sets. Uniqueness is then tested on each side's whole
        // key set, not pair by pair.
        ImmutableBitSet leftKey = ImmutableBitSet.of(leftCols);
        ImmutableBitSet rightKey = ImmutableBitSet.of(rightCols);

        Boolean leftUnique = safeUnique(join.getLeft(), leftKey, mq);
        Boolean rightUnique = safeUnique(join.getRight(), rightKey, mq);
        Double leftNdv = safeNdv(join.getLeft(), leftKey, mq);
        Double rightNdv = safeNdv(join.getRight(), rightKey, mq);

        log.info("{}  leftKey={} leftUnique={} leftNdv={} leftRowCount={}",
                indent(depth), leftKey, leftUnique, leftNdv, safeRowCount(join.getLeft(), mq));
        log.info("{}  rightKey={} rightUnique={} rightNdv={} rightRowCount={}",
                indent(depth), rightKey, rightUnique, rightNdv, safeRowCount(join.getRight(), mq));

        // A null result means the metadata call threw. It counts as not unique, so such a join is
        // reported as not FK-recognized.
        boolean fk = Boolean.TRUE.equals(leftUnique) || Boolean.TRUE.equals(rightUnique);
        if (fk) {
            c.fkJoinsDetected++;
            log.info("{}  >> FK pattern detected (one side unique)", indent(depth));
        } else {
            log.info("{}  >> NOT FK-recognized (both sides non-unique)", indent(depth));
        }

        // The probe runs only for joins with at least one recognized equi-pair, because the method
        // returns earlier otherwise.
        reassocProbe(join, mq, log, depth);
    }

    /**
     * For a join whose input is itself a join, build counterfactual joins that
     * pair the other input directly with the single grandchild the condition
     * touches, and log each one's row count and cumulative cost. Uses
     * {@link LogicalJoin#create} (no volcano, no memo) so the cost is computed
     * by Calcite's standard cost function. A counterfactual is only built when
     * the whole condition touches exactly one of the two grandchildren.
     */
    private static void reassocProbe(Join join, RelMetadataQuery mq, Logger log, int depth) {
        try {
            RelNode left = unwrap(join.getLeft());
            RelNode right = unwrap(join.getRight());
            RexBuilder rb = join.getCluster().getRexBuilder();
            RexNode cond = join.getCondition();
            // Field counts are read after unwrapping, so they describe the real rel rather than a
            // Hep vertex.
            int leftFc = left.getRowType().getFieldCount();

            List<RexNode> conjs = RelOptUtil.conjunctions(cond);

            // Counterfactual A: join left directly with right.left or right.right.
            // With R1, columns from R1 sit immediately after Left, so indices are
            // unchanged; with R2, indices touching R2 shift DOWN by |R1|.
            if (right instanceof Join) {
                Join r = (Join) right;
                RelNode r1 = unwrap(r.getLeft());
                RelNode r2 = unwrap(r.getRight());
                int r1Fc = r1.getRowType().getFieldCount();
                int r2Fc = r2.getRowType().getFieldCount();
                // Both ranges are measured from the start of the right input, so indices below
                // leftFc give negative locals and never count as a hit.
                boolean toR1 = condTouchesRange(conjs, leftFc, 0, r1Fc);
                boolean toR2 = condTouchesRange(conjs, leftFc, r1Fc, r1Fc + r2Fc);
                // A counterfactual is built only when the condition touches exactly one
                // grandchild. If it touches both or neither, nothing is logged for this side.
                if (toR1 && !toR2) {
                    buildAndLog("L(" + nm(left) + ") x R1(" + nm(r1) + ")",
                            left, r1, cond, mq, log, depth);
                }
                if (toR2 && !toR1) {
                    // Example: with leftFc=3, r1Fc=2 and r2Fc=4, R2's columns sit at 5..8 in this
                    // join and move to 3..6 once R1 is removed. Left columns below 3 keep their
                    // indices.
                    RexNode nc = remap(cond, leftFc, 0, -r1Fc, rb);
                    buildAndLog("L(" + nm(left) + ") x R2(" + nm(r2) + ")",
                            left, r2, nc, mq, log, depth);
                }
            }

            // Counterfactual B: join left.left or left.right directly with right.
            if (left instanceof Join) {
                Join l = (Join) left;
                RelNode l1 = unwrap(l.getLeft());
                RelNode l2 = unwrap(l.getRight());
                int l1Fc = l1.getRowType().getFieldCount();
                int l2Fc = l2.getRowType().getFieldCount();
                // Base 0 is used here because the left input's columns start at index 0 of this
                // join.
                boolean toL1 = condTouchesRange(conjs, 0, 0, l1Fc);
                boolean toL2 = condTouchesRange(conjs, 0, l1Fc, l1Fc + l2Fc);
                // Example: with l1Fc=2 and l2Fc=3 (leftFc=5), Right column 5 becomes 2, directly
                // after L1. A condition that touches L1 never references L2, so no L2 index needs
                // a new slot.
                if (toL1 && !toL2) {
                    // L1 stays at indices [0, l1Fc). Right moves to [l1Fc, l1Fc+|R|).
                    // New leaf-indices for R columns = old [leftFc, ...) minus l2Fc.
                    RexNode nc = remap(cond, leftFc, 0, -l2Fc, rb);
                    buildAndLog("L1(" + nm(l1) + ") x R(" + nm(right) + ")",
                            l1, right, nc, mq, log, depth);
                }
                // Example: with l1Fc=2 and l2Fc=3, L2 column 2 becomes 0 and Right column 5
                // becomes 3. Threshold 0 sends every index through hiDelta, so both sides shift by
                // -l1Fc.
                if (toL2 && !toL1) {
                    // L2 shifts to [0, l2Fc). R shifts to [l2Fc, l2Fc+|R|).
                    // New R col index = old - leftFc + l2Fc = old - l1Fc (since
                    // leftFc == l1Fc + l2Fc); L2 cols also shift by -l1Fc.
                    RexNode nc = remap(cond, 0, -l1Fc, -l1Fc, rb);
                    buildAndLog("L2(" + nm(l2) + ") x R(" + nm(right) + ")",
                            l2, right, nc, mq, log, depth);
                }
            }
        } catch (Throwable t) {
            // A failed probe is only logged, so the dump goes on with the rest of the tree.
            log.info("{}  reassoc-probe error: {}", indent(depth), String.valueOf(t));
        }
    }

    /**
     * Shift {@code RexInputRef} indices: those &lt; thresh shift by
     * {@code loDelta}, those &ge; thresh shift by {@code hiDelta}. Used to
     * rewire conjuncts after a rotation renumbers columns.
     */
    private static RexNode remap(RexNode cond, int thresh, int loDelta, int hiDelta,
                                 RexBuilder rb) {
        return cond.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                int i = ref.getIndex();
                int ni = i < thresh ? i + loDelta : i + hiDelta;
                // An unchanged index returns the original ref, so conjuncts that need no shift are
                // not rebuilt.
                return ni == i ? ref : rb.makeInputRef(ref.getType(), ni);
            }
        });
    }

    /** True iff some conjunct reads a column in {@code [lo, hi)} of the right-base-relative space. */
    private static boolean condTouchesRange(List<RexNode> conjs, int rightBase, int lo, int hi) {
        // A one-element array lets the anonymous shuttle record a hit. The shuttle only observes
        // refs and returns each one unchanged.
        final boolean[] hit = {false};
        RexShuttle s = new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                int local = ref.getIndex() - rightBase;
                if (local >= lo && local < hi) {
                    hit[0] = true;
                }
                return ref;
            }
        };
        for (RexNode c : conjs) {
            c.accept(s);
        }
        return hit[0];
    }

    private static void buildAndLog(String label, RelNode l, RelNode r, RexNode cond,
                                    RelMetadataQuery mq, Logger log, int depth) {
        try {
            // The counterfactual is always an INNER join with no hints and no correlation
            // variables, whatever the original join type. Its cost therefore compares shapes, not
            // semantics.
            RelNode j = LogicalJoin.create(l, r, Collections.emptyList(), cond,
                    ImmutableSet.of(), JoinRelType.INNER);
            log.info("{}  >> COUNTERFACTUAL [{}] rowCount={} cumCost={} cond={}",
                    indent(depth), label, safeRowCount(j, mq), safeCumCost(j, mq), cond);
        } catch (Throwable t) {
            log.info("{}  >> COUNTERFACTUAL [{}] build-failed: {}",
                    indent(depth), label, String.valueOf(t));
        }
    }

    private static String nm(RelNode r) {
        return r.getClass().getSimpleName();
    }

    private static String safeCumCost(RelNode r, RelMetadataQuery mq) {
        try {
            RelOptCost c = mq.getCumulativeCost(r);
            // Errors become "err" and a null cost becomes "null", so one bad node cannot stop the
            // dump.
            return c == null ? "null" : c.toString();
        } catch (Throwable t) {
            return "err";
        }
    }

    /**
     * Pull {@code (leftIndex, rightIndexRelativeToLeftBase)} pairs out of a join
     * condition that is an AND-tree of {@code =(InputRef, InputRef)} expressions
     * where one ref points to the left input and the other points to the right.
     * Non-equi predicates and same-side predicates are ignored.
     */
    private static List<int[]> extractEquiPairs(RexNode cond, int leftFieldCount) {
        List<int[]> result = new ArrayList<>();
        List<RexNode> conjs = RelOptUtil.conjunctions(cond);
        for (RexNode c : conjs) {
            int[] pair = extractSingleEqui(c, leftFieldCount);
            if (pair != null) {
                result.add(pair);
            }
        }
        return result;
    }

    private static int[] extractSingleEqui(RexNode c, int leftFieldCount) {
        if (!(c instanceof RexCall)) {
            return null;
        }
        RexCall call = (RexCall) c;
        // Only the plain equals operator counts. Other comparisons, casts and expressions over
        // columns fall through to null.
        if (!"=".equals(call.getOperator().getName())) {
            return null;
        }
        if (call.getOperands().size() != 2) {
            return null;
        }
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexInputRef)) {
            return null;
        }
        int i0 = ((RexInputRef) op0).getIndex();
        int i1 = ((RexInputRef) op1).getIndex();
        // One side references the left, the other references the right-projected index.
        if (i0 < leftFieldCount && i1 >= leftFieldCount) {
            // The second element is relative to the right input, so it can be passed straight to
            // metadata queries on join.getRight().
            return new int[] {i0, i1 - leftFieldCount};
        }
        if (i1 < leftFieldCount && i0 >= leftFieldCount) {
            return new int[] {i1, i0 - leftFieldCount};
        }
        return null;
    }

    private static Double safeRowCount(RelNode r, RelMetadataQuery mq) {
        try {
            return mq.getRowCount(r);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Set<ImmutableBitSet> safeUniqueKeys(RelNode r, RelMetadataQuery mq) {
        try {
            return mq.getUniqueKeys(r);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Boolean safeUnique(RelNode r, ImmutableBitSet cols, RelMetadataQuery mq) {
        try {
            return mq.areColumnsUnique(r, cols);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Double safeNdv(RelNode r, ImmutableBitSet cols, RelMetadataQuery mq) {
        try {
            // A null predicate asks for the distinct count over all rows of the input.
            return mq.getDistinctRowCount(r, cols, null);
        } catch (Throwable t) {
            return null;
        }
    }
}
