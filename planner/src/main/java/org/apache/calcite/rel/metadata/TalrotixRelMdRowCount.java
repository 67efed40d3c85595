package org.apache.calcite.rel.metadata;

import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.StatsCandidateRecorder;

import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Semi/anti join row count.
 *
 * <p>A semi/anti join's output is a subset of its left input, so estimate it as
 *
 * <pre>
 *   SEMI: leftRows * keyMatchFraction * (1 - (1 - residualSelectivity)^k)
 *   ANTI: leftRows * (1 - keyMatchFraction * (1 - (1 - residualSelectivity)^k))
 * </pre>
 *
 * where {@code keyMatchFraction} estimates how much of the left key domain the
 * right side covers (capped at 1), {@code residualSelectivity} - from
 * {@link TalrotixRelMdSelectivity} - models the non-equi part of the join
 * condition, and {@code k} is the number of right rows per key. The result is
 * floored at 1 row.
 *
 * <p>When no overlap estimate can be made, the join's own row count estimate
 * is used.
 */
public class TalrotixRelMdRowCount
        implements MetadataHandler<BuiltInMetadata.RowCount> {

    private static final Logger log =
        LoggerFactory.getLogger(TalrotixRelMdRowCount.class);

    /**
     * Only Join has a getRowCount method here, so other node types are left to any provider
     * chained after this one.
     */
    public static final RelMetadataProvider SOURCE =
        ReflectiveRelMetadataProvider.reflectiveSource(
            BuiltInMethod.ROW_COUNT.method,
            new TalrotixRelMdRowCount());

    /**
     * Only instantiated through SOURCE.
     */
    private TalrotixRelMdRowCount() {}

    @Override
    public MetadataDef<BuiltInMetadata.RowCount> getDef() {
        return BuiltInMetadata.RowCount.DEF;
    }

    /**
     * SEMI/ANTI joins get the overlap estimate; other joins, and SEMI/ANTI
     * joins without one, get the join's own estimate.
     */
    public @Nullable Double getRowCount(Join rel, RelMetadataQuery mq) {
        JoinRelType jt = rel.getJoinType();
        if (jt == JoinRelType.SEMI || jt == JoinRelType.ANTI) {
            Double overlap = semiAntiRowCount(rel, mq, jt);
            if (overlap != null) {
                return overlap;
            }
            // The guard avoids the extra metadata queries in logNoOverlap when debug logging is
            // off.
            if (log.isDebugEnabled()) {
                logNoOverlap(rel, mq);
            }
        }
        // Non-SEMI/ANTI joins, and SEMI/ANTI joins without an overlap estimate, use the join's own
        // estimate.
        return rel.estimateRowCount(mq);
    }

    /**
     * Debug diagnostic: logs the inputs that left the overlap estimate
     * undefined.
     */
    private static void logNoOverlap(final Join rel,
                                     final RelMetadataQuery mq) {
        JoinInfo ji = rel.analyzeCondition();
        if (ji.leftKeys.isEmpty()) {
            log.debug("Semi/anti row count {}: no equi-key, "
                + "Calcite default", rel.getJoinType());
            return;
        }
        ImmutableBitSet rightKeyBits = ImmutableBitSet.of(ji.rightKeys);
        Object rightUnique;
        // A failing metadata call is logged as its exception class name, so the diagnostic line is
        // still written.
        try {
            rightUnique = mq.areColumnsUnique(
                rel.getRight(), rightKeyBits);
        } catch (Throwable t) {
            rightUnique = t.getClass().getSimpleName();
        }
        Object rightNdv;
        try {
            rightNdv = mq.getDistinctRowCount(
                rel.getRight(), rightKeyBits, null);
        } catch (Throwable t) {
            rightNdv = t.getClass().getSimpleName();
        }
        // Only the first left key is traced for the diagnostic.
        int leftKey = ji.leftKeys.get(0);
        log.debug("Semi/anti row count {} keys {}={}: "
            + "no overlap estimate, Calcite default. "
            + "left rows {}, left key domain NDV {} (trace stops at {}), "
            + "right rows {}, right key NDV {}, right unique {}",
            rel.getJoinType(), ji.leftKeys, ji.rightKeys,
            mq.getRowCount(rel.getLeft()),
            baseColumnNdv(rel.getLeft(), leftKey, false),
            traceStop(rel.getLeft(), leftKey),
            mq.getRowCount(rel.getRight()),
            rightNdv, rightUnique);
    }

    /** True when {@code colIdx} of {@code rel} reaches a base-column scan. */
    static boolean tracesToScan(final RelNode rel, final int colIdx) {
        // Same trace as the estimate uses, so true means a base-column statistic lookup is
        // possible for the column.
        return traceToScan(rel, colIdx) != null;
    }

    /** Where the scan trace of a column stops - for the diagnostic above. */
    private static String traceStop(final RelNode rel, final int colIdx) {
        BaseColumn base = traceToScan(rel, colIdx);
        if (base != null) {
            return "scan " + base.scan.getTable().getQualifiedName()
                + "." + base.idx;
        }
        // Replays the descent to name the node where it stops.
        RelNode current = rel;
        int idx = colIdx;
        // The descent mirrors traceToScan with the same 32-hop bound, reporting the node where the
        // trace stops.
        for (int hop = 0; hop < 32 && current != null; hop++) {
            RelNode stripped = current;
            while (true) {
                if (stripped instanceof HepRelVertex) {
                    stripped = ((HepRelVertex) stripped).getCurrentRel();
                } else if (stripped instanceof RelSubset) {
                    stripped = Util.first(
                        ((RelSubset) stripped).getBest(),
                        ((RelSubset) stripped).getOriginal());
                } else {
                    break;
                }
                // A subset with neither a best nor an original node.
                if (stripped == null) {
                    return "empty subset";
                }
            }
            String here = stripped.getClass().getSimpleName()
                + "#" + stripped.getId() + " col " + idx;
            if (stripped instanceof Project) {
                RexNode e = ((Project) stripped).getProjects().get(idx);
                if (!(e instanceof RexInputRef)) {
                    return here + " (expression " + e + ")";
                }
                idx = ((RexInputRef) e).getIndex();
                current = ((Project) stripped).getInput();
            } else if (stripped instanceof Join) {
                Join j = (Join) stripped;
                int leftCount = j.getLeft().getRowType().getFieldCount();
                if (idx < leftCount) {
                    current = j.getLeft();
                } else {
                    idx -= leftCount;
                    current = j.getRight();
                }
            } else if (stripped instanceof Filter
                    || stripped instanceof Exchange
                    || stripped instanceof Spool) {
                current = stripped.getInput(0);
            } else if (stripped instanceof Aggregate) {
                Aggregate a = (Aggregate) stripped;
                // Aggregate expression outputs have no single base column.
                if (idx >= a.getGroupCount()) {
                    return here + " (aggregate output)";
                }
                idx = a.getGroupSet().nth(idx);
                current = a.getInput();
            } else if (stripped instanceof TableScan) {
                return here + " (scan without statistics for the column)";
            } else {
                return here;
            }
        }
        return "too deep";
    }

    private @Nullable Double semiAntiRowCount(final Join rel,
                                              final RelMetadataQuery mq,
                                              final JoinRelType jt) {
        // No left row count means no estimate; the caller then falls back.
        Double leftRows = mq.getRowCount(rel.getLeft());
        if (leftRows == null) {
            return null;
        }
        JoinInfo ji = rel.analyzeCondition();
        if (ji.leftKeys.isEmpty()) {
            // No equi-keys - no overlap information.
            return null;
        }

        ImmutableBitSet rightKeyBits = ImmutableBitSet.of(ji.rightKeys);
        // Uniqueness may be unknown (null) or the query may throw; both count as "not unique"
        // through Boolean.TRUE.equals below.
        Boolean rightUnique = null;
        try {
            rightUnique = mq.areColumnsUnique(rel.getRight(), rightKeyBits);
        } catch (Throwable ignore) {
        }

        // A single key uses per-column statistics; two or more keys use the composite path. Empty
        // keys were already rejected above.
        Double match = ji.leftKeys.size() == 1
            ? singleKeyMatch(rel, mq, ji, rightKeyBits,
            Boolean.TRUE.equals(rightUnique))
            : compositeKeyMatch(rel, mq, ji,
                Boolean.TRUE.equals(rightUnique));
        if (match == null) {
            return null;
        }
        double residualSel = 1.0;
        double rightRowsPerKey = 1.0;
        RexNode residual = ji.getRemaining(rel.getCluster().getRexBuilder());
        // With no non-equi part, residualSel and rightRowsPerKey stay 1 and the result is the
        // plain overlap estimate.
        if (!residual.isAlwaysTrue()) {
            // The residual selectivity is evaluated against an INNER copy
            // of the join.
            Join inner = rel.copy(rel.getTraitSet(), rel.getCondition(),
                rel.getLeft(), rel.getRight(), JoinRelType.INNER,
                rel.isSemiJoinDone());
            // A SEMI/ANTI join's row type holds only the left fields, while the residual can
            // reference right fields; the INNER copy exposes both sides.
            residualSel = TalrotixRelMdSelectivity.residualSelectivity(
                inner, mq, residual);
            Double rightRows = mq.getRowCount(rel.getRight());
            Double rightNdv = mq.getDistinctRowCount(
                rel.getRight(), rightKeyBits, null);
            // The positive NDV guard keeps the division defined. Example: 5000 right rows over
            // 1000 distinct keys gives 5 trials per left row. Without NDV or rows, k stays 1.
            if (rightRows != null && rightNdv != null && rightNdv > 0.0) {
                rightRowsPerKey = rightRows / rightNdv;
            }
        }
        return semiAntiRows(jt, leftRows, match, residualSel,
            rightRowsPerKey);
    }

    /**
     * SEMI/ANTI row estimate from the key overlap, the residual selectivity
     * and the matching right rows per key ({@code k = rightRowsPerKey}
     * independent residual trials per left row - see the class doc).
     *
     * <pre>
     *   SEMI: leftRows * keyMatchFraction * (1 - (1 - residualSel)^k)
     *   ANTI: leftRows * (1 - keyMatchFraction * (1 - (1 - residualSel)^k))
     * </pre>
     *
     * With {@code residualSel} 1 and {@code rightRowsPerKey} 1 this is the
     * plain overlap estimate.
     */
    static double semiAntiRows(final JoinRelType jt,
                               final double leftRows,
                               final double match,
                               final double residualSel,
                               final double rightRowsPerKey) {
        // k is floored at 1 so every left row gets at least one residual trial. Example: leftRows
        // 1000, match 0.4, residualSel 0.2, k 3 gives 1 - 0.8^3 = 0.488, semiSel 0.1952, so SEMI
        // 195.2 rows and ANTI 804.8 rows.
        double k = Math.max(1.0, rightRowsPerKey);
        // The match is capped at 1 here as well, so a caller passing a larger fraction cannot push
        // SEMI above leftRows or ANTI below zero before the floor.
        double semiSel = Math.min(1.0, match)
            * (1.0 - Math.pow(1.0 - residualSel, k));
        double result = jt == JoinRelType.SEMI
            ? leftRows * semiSel
            : leftRows * (1.0 - semiSel);
        // Never estimate fewer than one row.
        return Math.max(1.0, result);
    }

    private static @Nullable Double singleKeyMatch(final Join rel,
                                                   final RelMetadataQuery mq,
                                                   final JoinInfo ji,
                                                   final ImmutableBitSet rightKeyBits,
                                                   final boolean rightUnique) {
        if (rightUnique) {
            // A unique right key: every right row is a distinct key, so the
            // right row count over the left base-column NDV is the match.
            double leftDomainNdv =
                baseColumnNdv(rel.getLeft(), ji.leftKeys.get(0), false);
            Double rightRows = mq.getRowCount(rel.getRight());
            if (leftDomainNdv <= 0 || rightRows == null || rightRows <= 0) {
                return null;
            }
            // Example: 200 unique right keys over a left domain of 1000 distinct values covers 0.2
            // of it. The result is capped at 1 when the right side has more rows than the domain.
            return Math.min(1.0, rightRows / leftDomainNdv);
        }
        Double rightNdv = null;
        try {
            rightNdv = mq.getDistinctRowCount(rel.getRight(),
                rightKeyBits, null);
        } catch (Throwable ignore) {
        }
        // Use the base-column NDV of the left key as its domain. Without a
        // statistic, fall back to the left base table's row count and take
        // the right key NDV from the right base-column statistic, capped by
        // the right row count.
        double leftDomainNdv =
            baseColumnNdv(rel.getLeft(), ji.leftKeys.get(0), false);
        // Without a left statistic, the left domain becomes the left base-table row count, and the
        // NDV from the metadata query is replaced by the right base-column statistic or the right
        // row count.
        if (leftDomainNdv <= 0) {
            leftDomainNdv =
                baseColumnNdv(rel.getLeft(), ji.leftKeys.get(0), true);
            Double rightRows = mq.getRowCount(rel.getRight());
            double rightStatsNdv =
                baseColumnNdv(rel.getRight(), ji.rightKeys.get(0), false);
            if (rightStatsNdv > 0) {
                rightNdv = rightRows != null && rightRows > 0
                    ? Math.min(rightStatsNdv, rightRows) : rightStatsNdv;
            } else {
                rightNdv = rightRows;
            }
        }
        // Neither a statistic nor a base-table row count was found for the left key.
        if (leftDomainNdv <= 0) {
            return null;
        }
        return keyMatch(rightNdv, mq.getRowCount(rel.getRight()),
            leftDomainNdv);
    }

    /**
     * Fraction of the left key domain the right side covers:
     * {@code min(1, rightKeyNdv / leftDomainNdv)}, with the right key NDV
     * capped by the right side's row count. Without a right key NDV the
     * right row count stands in; without either there is no estimate.
     */
    static @Nullable Double keyMatch(final @Nullable Double rightNdv,
                                     final @Nullable Double rightRows,
                                     final double leftDomainNdv) {
        boolean knownRows = rightRows != null && rightRows > 0;
        double ndv;
        // Example: rightNdv 800 capped by 500 right rows, over leftDomainNdv 2000, gives 0.25.
        if (rightNdv != null && rightNdv > 0) {
            ndv = knownRows
                ? Math.min(rightNdv, rightRows)
                : rightNdv;
        } else if (knownRows) {
            // No NDV stat: the right side cannot hold more distinct key
            // values than rows.
            ndv = rightRows;
        } else {
            return null;
        }
        return Math.min(1.0, ndv / leftDomainNdv);
    }

    /**
     * Composite (multi-column key) variant:
     * {@code min(1, rightKeyNdv / leftDomainKeyNdv)}, where both NDVs are
     * composite key NDVs of the respective base tables (see
     * {@link #compositeKeyNdv}); the right one is also capped by the right
     * side's row count. A unique right key gives no estimate here.
     */
    private static @Nullable Double compositeKeyMatch(final Join rel,
                                                      final RelMetadataQuery mq,
                                                      final JoinInfo ji,
                                                      final boolean rightUnique) {
        // A unique composite right key yields null, so the caller falls back to the join's own
        // estimate.
        if (rightUnique) {
            return null;
        }
        double leftDomainNdv = compositeKeyNdv(rel.getLeft(),
            ji.leftKeys, null);
        Double rightRows = mq.getRowCount(rel.getRight());
        double rightNdv = compositeKeyNdv(rel.getRight(), ji.rightKeys,
            rightRows);
        if (leftDomainNdv <= 0 || rightNdv <= 0) {
            return null;
        }
        return Math.min(1.0, rightNdv / leftDomainNdv);
    }

    /**
     * Joint (composite) NDV of the key columns: the product of each column's
     * base-table NDV (or base-table row count without a statistic), capped at
     * the traced base-table row count and (when supplied) at {@code card}.
     * All key columns must trace to the same base-table scan - otherwise
     * returns -1.0.
     *
     * @param card optional row-count cap; {@code null} for no extra cap.
     */
    private static double compositeKeyNdv(final RelNode rel,
                                          final List<Integer> keys,
                                          final @Nullable Double card) {
        TableScan table = null;
        double product = 1.0;
        for (int key : keys) {
            BaseColumn base = traceToScan(rel, key);
            // Every key must trace to the same scan node, since the product bounds the NDV of one
            // table. Keys from different scans give no estimate.
            if (base == null || (table != null && base.scan != table)) {
                return -1.0;
            }
            table = base.scan;
            double ndv = baseColumnNdv(rel, key, true);
            if (ndv <= 0) {
                return -1.0;
            }
            // Example: key NDVs 10 and 50 give 500, which a 300-row base table then caps at 300.
            product *= ndv;
        }
        // table is set here because this is only reached from compositeKeyMatch, which gets two or
        // more keys; an empty key list would leave it unset.
        Double tableRows = table.getTable().getRowCount();
        if (tableRows != null && tableRows > 0) {
            product = Math.min(product, tableRows);
        }
        if (card != null && card > 0) {
            product = Math.min(product, card);
        }
        return product;
    }

    /** A column of a table scan that an output column traces back to. */
    private static final class BaseColumn {
        final TableScan scan;
        final int idx;

        BaseColumn(final TableScan scan, final int idx) {
            this.scan = scan;
            this.idx = idx;
        }
    }

    private static @Nullable BaseColumn traceToScan(final RelNode relIn,
                                                    final int colIn) {
        RelNode rel = relIn;
        int idx = colIn;
        // The trace is bounded at 32 real hops; a longer chain yields null, as does any node type
        // not handled below. traceStop uses the same bound.
        for (int hop = 0; hop < 32; hop++) {
            // Unwrapping planner vertices and subsets does not count as a hop.
            while (rel instanceof HepRelVertex || rel instanceof RelSubset) {
                rel = rel instanceof HepRelVertex
                    ? ((HepRelVertex) rel).getCurrentRel()
                    : Util.first(
                        ((RelSubset) rel).getBest(),
                        ((RelSubset) rel).getOriginal());
            }
            if (rel == null) {
                return null;
            }
            if (rel instanceof TableScan) {
                return new BaseColumn((TableScan) rel, idx);
            }
            if (rel instanceof Aggregate) {
                Aggregate a = (Aggregate) rel;
                // Only group columns descend to the input - an aggregate
                // expression has no single base column.
                if (idx < 0 || idx >= a.getGroupCount()) {
                    return null;
                }
                // An aggregate output group column maps to the nth set bit of the group set.
                // Example: group set {2, 5}, output column 1 goes to input column 5.
                idx = a.getGroupSet().nth(idx);
                rel = a.getInput();
                continue;
            }
            if (rel instanceof Project) {
                Project p = (Project) rel;
                if (idx < 0 || idx >= p.getProjects().size()) {
                    return null;
                }
                RexNode e = p.getProjects().get(idx);
                if (!(e instanceof RexInputRef)) {
                    return null;
                }
                idx = ((RexInputRef) e).getIndex();
                rel = p.getInput();
                continue;
            }
            if (rel instanceof Filter) {
                rel = ((Filter) rel).getInput();
                continue;
            }
            if (rel instanceof Exchange
                || rel instanceof Spool) {
                rel = ((SingleRel) rel).getInput();
                continue;
            }
            if (rel instanceof Calc) {
                Calc c = (Calc) rel;
                if (idx < 0
                    || idx >= c.getProgram().getProjectList().size()) {
                    return null;
                }
                // Project list entries can be local refs into the program, so they are expanded
                // before checking for a plain input reference.
                RexNode e = c.getProgram().expandLocalRef(
                    c.getProgram().getProjectList().get(idx));
                if (!(e instanceof RexInputRef)) {
                    return null;
                }
                idx = ((RexInputRef) e).getIndex();
                rel = c.getInput();
                continue;
            }
            if (rel instanceof Join) {
                // Route the index to the join input that owns it.
                Join j = (Join) rel;
                int leftFieldCount = j.getLeft()
                    .getRowType().getFieldCount();
                // Join output fields are the left fields followed by the right ones. Example: with
                // 3 left fields, column 4 is right column 1.
                if (idx < leftFieldCount) {
                    rel = j.getLeft();
                } else {
                    idx -= leftFieldCount;
                    rel = j.getRight();
                }
                continue;
            }
            if (rel instanceof TalrotixMultiJoin) {
                // Same routing across all inputs of a multi-join.
                TalrotixMultiJoin m = (TalrotixMultiJoin) rel;
                RelNode next = null;
                // The multi-join output concatenates its inputs in order. An index past every
                // input gives null.
                for (RelNode input : m.getInputs()) {
                    int fieldCount = input.getRowType().getFieldCount();
                    if (idx < fieldCount) {
                        next = input;
                        break;
                    }
                    idx -= fieldCount;
                }
                if (next == null) {
                    return null;
                }
                rel = next;
                continue;
            }
            return null;
        }
        return null;
    }

    /**
     * Distinct count of a key column's base column, from its statistics.
     *
     * @param rowCountIfNoStats whether to fall back to the base-table row
     *        count when no distinct-count statistic exists.
     * @return base-table distinct count, or row count with the flag, or -1.
     */
    private static double baseColumnNdv(final RelNode rel,
                                        final int colIdx,
                                        final boolean rowCountIfNoStats) {
        BaseColumn base = traceToScan(rel, colIdx);
        if (base == null) {
            return -1.0;
        }
        ColumnStat stat = columnStat(base.scan, base.idx);
        // Record the demand for the statistic, whatever the outcome below.
        noteStatsCandidate(base.scan, base.idx,
            StatsCandidateRecorder.Reason.SEMI_ANTI_NDV);
        // A zero or negative distinct count is treated as missing.
        if (stat != null && stat.getUniqueVals() != null
            && !(stat.getUniqueVals() <= 0.0)) {
            return stat.getUniqueVals();
        }
        if (rowCountIfNoStats) {
            // No distinct-count stat: the row count is a loose per-column
            // bound.
            Double rows = base.scan.getTable().getRowCount();
            // The row count fallback also requires a positive value; otherwise there is no
            // estimate.
            return rows != null && rows > 0 ? rows : -1.0;
        }
        return -1.0;
    }

    private static @Nullable ColumnStat columnStat(final TableScan scan,
                                                   final int colIdx) {
        // Tables that do not unwrap to TalrotixTable have no column statistics.
        TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
        if (table == null) {
            return null;
        }
        Map<String, ColumnStat> stats = table.getColumnStats();
        if (stats == null) {
            return null;
        }
        // The index is bounds-checked before the field name lookup. Statistics are keyed by the
        // scan row type's field name.
        if (colIdx < 0 || colIdx >= scan.getRowType().getFieldCount()) {
            return null;
        }
        String name = scan.getRowType().getFieldNames().get(colIdx);
        return stats.get(name);
    }

    /**
     * Records the scan column as a statistics candidate on its Talrotix
     * table (see StatsCandidateRecorder).
     */
    private static void noteStatsCandidate(final TableScan scan,
                                           final int colIdx,
                                           final StatsCandidateRecorder.Reason reason) {
        // An out-of-range column or a non-Talrotix table records nothing.
        if (colIdx < 0 || colIdx >= scan.getRowType().getFieldCount()) {
            return;
        }
        // Tables that do not unwrap to TalrotixTable have no place to record candidates.
        TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
        if (table == null) {
            return;
        }
        table.noteStatsCandidate(
            scan.getRowType().getFieldNames().get(colIdx), reason);
    }

}
