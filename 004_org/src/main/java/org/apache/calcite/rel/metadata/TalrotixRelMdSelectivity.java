package org.apache.calcite.rel.metadata;

import com.google.common.collect.Range;
import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.McvEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Sarg;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selectivity estimator for Talrotix.  Uses Talrotix column statistics
 * (min/max, NDV, MCV, mode frequency) attached to base tables to estimate
 * predicate selectivity on {@link TableScan}s, damped equi-join selectivity
 * on {@link Join}s, and routes Filter / Calc conditions down to their inputs.
 */
public class TalrotixRelMdSelectivity extends RelMdSelectivity {

    private static final Logger logger = LoggerFactory.getLogger(TalrotixRelMdSelectivity.class);

    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    new TalrotixRelMdSelectivity(), BuiltInMetadata.Selectivity.Handler.class);

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter TS_FMT_SECS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TS_FMT_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    protected TalrotixRelMdSelectivity() {
        super();
    }

    // ==================================================================
    // Handlers
    // ==================================================================

    /**
     * Equi-join selectivity: {@code 1 / max(ndv(left.col), ndv(right.col))}
     * per equi-key conjunct, combined via damped multiplication (most
     * selective conjunct first, subsequent conjuncts contribute at
     * exponentially decreasing weight via the planner's join selectivity
     * damping factor).
     *
     * <p>Joins without equi-keys fall through to {@code super} so the
     * existing guess formulas apply.  Semi joins also fall through to
     * {@code super}.
     */
    @Override public @Nullable Double getSelectivity(Join rel,
            RelMetadataQuery mq,
            @Nullable RexNode predicate) {
        if (rel.isSemiJoin()) {
            return super.getSelectivity(rel, mq, predicate);
        }

        // A null or always-true condition filters nothing, so 1.0 is returned before any key
        // splitting.
        if (predicate == null || predicate.isAlwaysTrue()) {
            return 1.0;
        }

        final List<Integer> leftKeys = new ArrayList<>();
        final List<Integer> rightKeys = new ArrayList<>();
        final List<Boolean> filterNulls = new ArrayList<>();
        final RexNode remaining;
        try {
            // leftKeys, rightKeys and filterNulls are filled in parallel, one entry per equi-key
            // conjunct, and the non-equi remainder is returned. If the split throws, the whole
            // join defers to super.
            remaining = RelOptUtil.splitJoinCondition(
                    rel.getLeft(), rel.getRight(), predicate,
                    leftKeys, rightKeys, filterNulls);
        } catch (Exception e) {
            return super.getSelectivity(rel, mq, predicate);
        }

        // Cross join pattern (no equi-keys) → delegate to default
        if (leftKeys.isEmpty()) {
            return super.getSelectivity(rel, mq, predicate);
        }

        // Collect per-conjunct sub-selectivities.  A conjunct with a
        // reliable NDV signal computes 1/max(ndv); a conjunct that can't be
        // sharpened (no reliable NDV, missing NDV, or 1/max(ndv) >= 0.5)
        // gets counted for the 0.15 contribution below.
        final List<Double> rawSels = new ArrayList<>(leftKeys.size());
        int unstattedConjuncts = 0;

        for (int i = 0; i < leftKeys.size(); i++) {
            int lk = leftKeys.get(i);
            int rk = rightKeys.get(i);

            // Conjuncts where neither side has a reliable NDV signal are
            // treated as unknown at the join level.
            boolean reliable = hasReliableNdv(rel.getLeft(), lk, mq)
                    || hasReliableNdv(rel.getRight(), rk, mq);
            if (!reliable) {
                unstattedConjuncts++;
                continue;
            }

            Double ndvL = mq.getDistinctRowCount(
                    rel.getLeft(), ImmutableBitSet.of(lk), null);
            Double ndvR = mq.getDistinctRowCount(
                    rel.getRight(), ImmutableBitSet.of(rk), null);
            // A missing or non-positive NDV on either side cannot form 1/max(ndv), so the conjunct
            // is counted as unstatted.
            if (ndvL == null || ndvR == null || ndvL <= 0 || ndvR <= 0) {
                unstattedConjuncts++;
                continue;
            }

            double rawSel = 1.0 / Math.max(ndvL, ndvR);
            // A raw value of 0.5 or more means the larger NDV is at most 2. That gives no
            // sharpening, so the conjunct takes the 0.15 heuristic instead.
            if (rawSel >= 0.5) {
                unstattedConjuncts++;
                continue;
            }
            rawSels.add(rawSel);
        }

        // If no conjunct had usable NDV, defer to super's guess formulas.
        if (rawSels.isEmpty()) {
            // Even when this path returns, unstatted conjuncts are never dropped. They are only
            // applied once at least one conjunct has a usable NDV.
            return super.getSelectivity(rel, mq, predicate);
        }

        // Damped multiplication: iterate sub-selectivities sorted ascending
        // (most selective first) and apply exponentially-decreasing weights.
        // Each subsequent conjunct contributes at damping^i power, so the
        // most selective conjunct contributes fully and the least selective
        // contributes weakly.
        Collections.sort(rawSels);  // ascending — most selective first
        // The damping factor is the exponent decay applied between conjuncts. With sorted
        // selectivities [0.01, 0.1] and damping 0.5, the result is 0.01^1 × 0.1^0.5 ≈ 0.00316, and
        // the exponent is then left at 0.25 for the terms that follow.
        double damping = getDampingFactor(rel);
        double sel = 1.0;
        double exp = 1.0;
        for (Double s : rawSels) {
            sel *= Math.pow(s, exp);
            exp *= damping;
        }

        // Unstat'd conjuncts contribute a 0.15 heuristic at the same
        // damped weight.
        for (int i = 0; i < unstattedConjuncts; i++) {
            // Conjuncts without stats are applied only after every stats-backed conjunct, so they
            // get the smallest exponents. With the exponent at 0.25, one such conjunct multiplies
            // by 0.15^0.25 ≈ 0.62.
            sel *= Math.pow(0.15, exp);
            exp *= damping;
        }

        // Remaining non-equi conjuncts fall through to RelMdUtil's
        // structural heuristic at the same damped weight.
        if (remaining != null && !remaining.isAlwaysTrue()) {
            // The non-equi remainder is applied last, at whatever exponent is left after the
            // equi-key and unstatted terms.
            sel *= Math.pow(RelMdUtil.guessSelectivity(remaining), exp);
        }

        return clamp(sel);
    }

    /**
     * Returns true if {@code colIdx} on {@code rel} is unique, or if it can be
     * traced back through Project / Filter / Calc nodes to a base
     * {@link TableScan} whose Talrotix column statistics carry a positive
     * unique-value count for that column.
     */
    private static boolean hasReliableNdv(
            org.apache.calcite.rel.RelNode rel, int colIdx,
            RelMetadataQuery mq) {
        // areColumnsUnique may return null or throw. Either case counts as "not known unique", and
        // the column-stats walk decides instead.
        try {
            // A unique column always has a reliable NDV.
            Boolean uniq = mq.areColumnsUnique(rel, ImmutableBitSet.of(colIdx));
            if (Boolean.TRUE.equals(uniq)) {
                return true;
            }
        } catch (Exception ignored) {
            // fall through to the column-stats check below
        }

        // Walk back to the underlying TableScan, tracking the column index
        // through any intermediate Project / Filter / Calc nodes.
        org.apache.calcite.rel.RelNode cur = rel;
        int idx = colIdx;
        while (cur != null) {
            if (cur instanceof TableScan) {
                TableScan scan = (TableScan) cur;
                com.talrotix.planner.TalrotixTable kt = scan.getTable().unwrap(
                        com.talrotix.planner.TalrotixTable.class);
                if (kt == null) return false;
                java.util.Map<String, com.talrotix.planner.ColumnStat> stats =
                        kt.getColumnStats();
                if (stats == null) return false;
                // The traced index can point outside the scan's row type; that case counts as
                // unreliable rather than being looked up.
                if (idx < 0 || idx >= scan.getRowType().getFieldCount()) return false;
                String name = scan.getRowType().getFieldNames().get(idx);
                com.talrotix.planner.ColumnStat cs = stats.get(name);
                return cs != null && cs.getUniqueVals() != null
                        && cs.getUniqueVals() > 0;
            }
            if (cur instanceof Project) {
                Project p = (Project) cur;
                if (idx < 0 || idx >= p.getProjects().size()) return false;
                org.apache.calcite.rex.RexNode proj = p.getProjects().get(idx);
                // Only a plain input reference keeps the column's identity. Any computed
                // expression stops the trace and counts as unreliable.
                if (!(proj instanceof org.apache.calcite.rex.RexInputRef)) return false;
                idx = ((org.apache.calcite.rex.RexInputRef) proj).getIndex();
                cur = p.getInput();
                continue;
            }
            // A Filter keeps its input's row type, so the column index carries through unchanged.
            if (cur instanceof org.apache.calcite.rel.core.Filter) {
                cur = ((org.apache.calcite.rel.core.Filter) cur).getInput();
                continue;
            }
            if (cur instanceof org.apache.calcite.rel.core.Calc) {
                org.apache.calcite.rel.core.Calc c =
                        (org.apache.calcite.rel.core.Calc) cur;
                // The Calc project list is indexed by output column. Its local reference is
                // expanded to see whether the column is a direct input reference.
                if (idx < 0 || idx >= c.getProgram().getProjectList().size()) return false;
                org.apache.calcite.rex.RexNode proj =
                        c.getProgram().expandLocalRef(
                                c.getProgram().getProjectList().get(idx));
                if (!(proj instanceof org.apache.calcite.rex.RexInputRef)) return false;
                idx = ((org.apache.calcite.rex.RexInputRef) proj).getIndex();
                cur = c.getInput();
                continue;
            }
            // Unknown node type (agg, sort, etc.) — not reliable.
            return false;
        }
        return false;
    }

    /**
     * Damping factor applied across join conjuncts, read from the planner
     * context's settings.  Falls back to 0.5 if not available.
     */
    private static double getDampingFactor(Join rel) {
        try {
            // Only a TalrotixPlannerContext carries the setting. Any other context, or an
            // exception while reading it, yields 0.5.
            Object ctx = rel.getCluster().getPlanner().getContext();
            if (ctx instanceof com.talrotix.planner.TalrotixPlannerContext) {
                return ((com.talrotix.planner.TalrotixPlannerContext) ctx)
                        .getPlannerSettings().getJoinSelDampingFactor();
            }
        } catch (Exception ignored) {
            // fall back to the default below
        }
        return 0.5;
    }

    @Override public @Nullable Double getSelectivity(TableScan scan,
            RelMetadataQuery mq,
            @Nullable RexNode predicate) {
        Double s = statsAwareSelectivity(scan, mq, predicate);
        // When no conjunct could be resolved against stats, null comes back and the base Calcite
        // estimate is used.
        return s != null ? s : super.getSelectivity(scan, mq, predicate);
    }

    /**
     * Filter handler.  Combines the part of {@code predicate} not already
     * implied by the filter's condition with the condition itself, and asks
     * the input for the selectivity of the result.
     */
    @Override public @Nullable Double getSelectivity(org.apache.calcite.rel.core.Filter rel,
            RelMetadataQuery mq,
            @Nullable RexNode predicate) {
        org.apache.calcite.rex.RexBuilder rb = rel.getCluster().getRexBuilder();
        RexNode effective;
        if (predicate == null || predicate.isAlwaysTrue()) {
            effective = rel.getCondition();
        } else {
            // Only the portion of `predicate` not already checked by
            // `rel.getCondition()` is added, unioned with the filter's own
            // condition.
            RexNode diff = RelMdUtil.minusPreds(rb, predicate, rel.getCondition());
            effective = RelMdUtil.unionPreds(rb, diff, rel.getCondition());
        }
        return mq.getSelectivity(rel.getInput(), effective);
    }

    /**
     * Calc handler.  {@code predicate} is pushed past the Calc via
     * {@link RelOptUtil#pushPastCalc}, the program's condition is expanded
     * from its local reference, and both are combined before asking the
     * input for the selectivity.
     */
    @Override public @Nullable Double getSelectivity(org.apache.calcite.rel.core.Calc rel,
            RelMetadataQuery mq,
            @Nullable RexNode predicate) {
        org.apache.calcite.rex.RexProgram program = rel.getProgram();
        org.apache.calcite.rex.RexLocalRef cond = program.getCondition();
        if (cond == null) {
            // No filter inside the Calc — pass predicate straight through.
            RexNode pushed = predicate == null ? null
                    : RelOptUtil.pushPastCalc(predicate, rel);
            return mq.getSelectivity(rel.getInput(), pushed);
        }
        RexNode expandedCond = program.expandLocalRef(cond);
        org.apache.calcite.rex.RexBuilder rb = rel.getCluster().getRexBuilder();
        RexNode effective;
        if (predicate == null || predicate.isAlwaysTrue()) {
            effective = expandedCond;
        } else {
            RexNode pushedPredicate = RelOptUtil.pushPastCalc(predicate, rel);
            // When the predicate cannot be expressed on the input, only the Calc's own condition
            // is estimated.
            if (pushedPredicate == null) {
                // Predicate could not be pushed — use the Calc's own condition.
                effective = expandedCond;
            } else {
                RexNode diff = RelMdUtil.minusPreds(rb, pushedPredicate, expandedCond);
                effective = RelMdUtil.unionPreds(rb, diff, expandedCond);
            }
        }
        return mq.getSelectivity(rel.getInput(), effective);
    }

    // ==================================================================
    // Stats-aware estimation
    // ==================================================================

    /**
     * Returns a table-stats-driven selectivity estimate for the conjunctive
     * {@code predicate} applied to {@code scan}, or {@code null} if no conjunct
     * could be resolved against stats (caller falls back to {@code super}).
     *
     * <ol>
     *   <li>Groups range conjuncts ({@code LT}/{@code LE}/{@code GT}/{@code GE})
     *       by column so combined bounds consume {@code (hi-lo)/range}
     *       of the span.</li>
     *   <li>Estimates equality, SEARCH and LIKE conjuncts from column
     *       stats where possible.</li>
     *   <li>Falls back to {@code RelMdUtil.guessSelectivity} for other
     *       shapes.</li>
     * </ol>
     */
    private @Nullable Double statsAwareSelectivity(TableScan scan,
            RelMetadataQuery mq,
            @Nullable RexNode predicate) {
        if (predicate == null || predicate.isAlwaysTrue()) {
            return 1.0;
        }
        List<RexNode> conjuncts = RelOptUtil.conjunctions(predicate);

        // Step 1: group range conjuncts by column index so BETWEEN-style
        // pairs accumulate into one combined selectivity.
        Map<Integer, RangeBound> ranges = new HashMap<>();
        // Flags conjuncts already folded into a column range, so step 3 does not multiply them in
        // a second time.
        boolean[] consumedByRange = new boolean[conjuncts.size()];
        for (int i = 0; i < conjuncts.size(); i++) {
            RexNode c = conjuncts.get(i);
            RangeOp r = parseRangeConjunct(c);
            if (r != null) {
                // Every bound on the same column lands in one RangeBound. For example, x > 10 AND
                // x < 20 with stats min 0 and max 100 gives (20 − 10) / 100 = 0.1, not two
                // independent factors.
                RangeBound b = ranges.computeIfAbsent(r.colIdx, k -> new RangeBound());
                b.merge(r);
                consumedByRange[i] = true;
            }
        }

        // Step 2: per-column range selectivity from RangeBound + stats.
        double sel = 1.0;
        boolean usedStats = false;
        for (Map.Entry<Integer, RangeBound> e : ranges.entrySet()) {
            Double s = combinedRangeSel(scan, e.getKey(), e.getValue());
            if (s != null) {
                sel *= s;
                usedStats = true;
            } else {
                // Fallback when the column has no stats: 0.5 per bound.
                if (e.getValue().lower != null) {
                    // Without usable stats, each present bound costs 0.5. A two-sided range
                    // therefore yields 0.25.
                    sel *= 0.5;
                }
                if (e.getValue().upper != null) {
                    sel *= 0.5;
                }
            }
        }

        // Step 3: process the remaining conjuncts (non-range) individually.
        for (int i = 0; i < conjuncts.size(); i++) {
            if (consumedByRange[i]) {
                continue;
            }
            RexNode c = conjuncts.get(i);
            // The estimators are tried in order: equality, then SEARCH, then LIKE. The first
            // non-null estimate is used, and it marks the result as stats-backed.
            Double s = equalityLiteralSel(scan, mq, c);
            if (s == null) {
                s = sargSel(scan, mq, c);
            }
            if (s == null) {
                s = likeSel(scan, mq, c);
            }
            if (s != null) {
                sel *= s;
                usedStats = true;
            } else {
                // Unknown shape (IS NULL, function calls, OR, etc.)
                // — use Calcite's guess table.
                sel *= RelMdUtil.guessSelectivity(c);
            }
        }

        // If no conjunct was resolved against stats, return null so the
        // default can apply.
        return usedStats ? clamp(sel) : null;
    }

    /**
     * SEARCH (Sarg) selectivity.  Point sets (IN-lists) use
     * {@code pointCount / ndv}; otherwise the covered fraction of the
     * column's min/max span is summed over the Sarg's ranges.
     */
    private @Nullable Double sargSel(TableScan scan,
            RelMetadataQuery mq,
            RexNode conjunct) {
        if (!conjunct.isA(SqlKind.SEARCH) || !(conjunct instanceof RexCall)) {
            return null;
        }
        RexCall call = (RexCall) conjunct;
        // SEARCH is a binary op (column, sarg-literal)
        if (call.getOperands().size() != 2) return null;
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexLiteral)) return null;
        int colIdx = ((RexInputRef) op0).getIndex();
        Object sargVal = ((RexLiteral) op1).getValue();
        if (!(sargVal instanceof Sarg)) return null;
        Sarg<?> sarg = (Sarg<?>) sargVal;

        // Point sets (IN-list with N constants) — treat as N * (1/ndv) via
        // the table's distinct-count estimate, clamped.
        if (sarg.pointCount > 0 && sarg.isPoints()) {
            Double ndv = mq.getDistinctRowCount(scan,
                    ImmutableBitSet.of(colIdx), null);
            if (ndv != null && ndv > 0) {
                return clamp(sarg.pointCount / ndv);
            }
        }

        // Multi-range sarg (e.g. value BETWEEN 10 AND 20 OR value BETWEEN 50 AND 60)
        ColumnStat stat = columnStat(scan, colIdx);
        if (stat == null) return null;
        SqlTypeName tn = scan.getRowType().getFieldList().get(colIdx)
                .getType().getSqlTypeName();
        Double minV = parseStatValue(stat.getMin(), tn);
        Double maxV = parseStatValue(stat.getMax(), tn);
        // A missing, inverted or zero-width min/max span gives no denominator, so the SEARCH
        // estimate is abandoned.
        if (minV == null || maxV == null || maxV <= minV) return null;
        double totalRange = maxV - minV;
        double sel = 0.0;
        for (Range<?> r : sarg.rangeSet.asRanges()) {
            Double lo = r.hasLowerBound() ? comparableAsDouble(r.lowerEndpoint()) : minV;
            Double up = r.hasUpperBound() ? comparableAsDouble(r.upperEndpoint()) : maxV;
            // A single bound that cannot be converted to a number abandons the whole SEARCH
            // estimate, not just that range.
            if (lo == null || up == null) return null; // non-numeric bound — bail
            double effLo = Math.max(lo, minV);
            double effUp = Math.min(up, maxV);
            // Each range is clipped to [min, max] first, so ranges outside the span add nothing.
            // With min 0 and max 100, the ranges [10, 20] and [50, 60] sum to 0.2.
            if (effUp <= effLo) continue;
            sel += (effUp - effLo) / totalRange;
        }
        return clamp(sel);
    }

    /**
     * LIKE selectivity.
     * <ul>
     *   <li>No wildcard, no escape chars — treated as equality: MCV frequency
     *       if the pattern is a tracked value, else {@code 1 / ndv}.</li>
     *   <li>Wildcards with MCV stats — matching MCV mass plus the non-MCV
     *       mass scaled by the MCV match rate.</li>
     *   <li>Otherwise an anchored prefix ({@code 'foo%'}) gets 0.05 and any
     *       other shape 0.005.</li>
     * </ul>
     */
    private @Nullable Double likeSel(TableScan scan, RelMetadataQuery mq,
            RexNode conjunct) {
        if (!(conjunct instanceof RexCall) || !conjunct.isA(SqlKind.LIKE)) {
            return null;
        }
        RexCall call = (RexCall) conjunct;
        if (call.getOperands().size() < 2) return null;
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexLiteral)) {
            return null;
        }
        Object patObj = ((RexLiteral) op1).getValue();
        // A null pattern matches no row.
        if (patObj == null) return 0.0;
        String pattern = patObj instanceof NlsString
                ? ((NlsString) patObj).getValue() : patObj.toString();
        String escape = null;
        if (call.getOperands().size() >= 3
                && call.getOperands().get(2) instanceof RexLiteral) {
            Object eo = ((RexLiteral) call.getOperands().get(2)).getValue();
            escape = eo instanceof NlsString ? ((NlsString) eo).getValue()
                    : (eo == null ? null : eo.toString());
        }
        int colIdx = ((RexInputRef) op0).getIndex();

        // Shape classification
        if (pattern.equals("%")) return 1.0; // matches everything
        if (pattern.isEmpty()) return 0.0;   // matches empty strings only

        boolean hasPercent = pattern.indexOf('%') >= 0;
        boolean hasUnderscore = pattern.indexOf('_') >= 0;
        // A pattern that contains the escape character is kept off the equality path, even when it
        // has no '%' or '_'.
        boolean hasEscape = escape != null && pattern.contains(escape);

        if (!hasPercent && !hasUnderscore && !hasEscape) {
            // No wildcards — equality path with MCV awareness: MCV
            // frequency if available, else uniform 1/ndv.
            ColumnStat stat = columnStat(scan, colIdx);
            if (stat == null || stat.getCount() == null
                    || stat.getCount() <= 0
                    || stat.getUniqueVals() == null
                    || stat.getUniqueVals() <= 0) {
                return null;
            }
            // The raw pattern text is matched against MCV values directly, because without
            // wildcards it is the literal value being compared.
            McvEntry hit = stat.findMcv(pattern);
            double sel = hit != null
                    ? hit.getFrequency() / stat.getCount()
                    : 1.0 / stat.getUniqueVals();
            return clamp(sel);
        }

        // Wildcards present.  Compile the LIKE pattern to a regex and sum
        // matching MCV frequencies; the non-MCV mass is scaled by the
        // fraction of MCV entries that matched.  Without MCV we fall back
        // to a prefix/suffix heuristic.
        ColumnStat stat = columnStat(scan, colIdx);
        if (stat != null && stat.getCount() != null
                && stat.getCount() > 0
                && stat.getUniqueVals() != null
                && stat.getUniqueVals() > 0
                && !stat.getMcv().isEmpty()) {
            try {
                java.util.regex.Pattern re = compileLikePattern(pattern, escape);
                double mcvHitMass = 0.0;
                int mcvHitCount = 0;
                int mcvTotal = stat.getMcv().size();
                for (McvEntry m : stat.getMcv()) {
                    if (re.matcher(m.getValue()).matches()) {
                        mcvHitMass += m.getFrequency();
                        mcvHitCount++;
                    }
                }
                // Tail mass = non-MCV rows, scaled by the MCV match rate.
                double count = stat.getCount();
                // Example: count 1000, 4 MCV entries summing to 600, and one match with frequency
                // 200. The tail is 400 × (1/4) = 100, the total is 300, and the selectivity is
                // 0.3.
                double mcvSum = stat.mcvFrequencySum();
                double tailMass = count - mcvSum;
                double mcvMatchRate = mcvTotal > 0
                        ? (double) mcvHitCount / (double) mcvTotal : 0.0;
                double tailEstimate = tailMass * mcvMatchRate;
                double total = mcvHitMass + tailEstimate;
                double sel = clamp(total / count);
                // Floor at 1/(2·ndv) if the estimate came out non-positive.
                if (sel <= 0.0) {
                    sel = 1.0 / (2.0 * stat.getUniqueVals());
                }
                return sel;
            } catch (Exception regexFailure) {
                // fall through to prefix/suffix heuristic below
            }
        }

        // No MCV or regex failure: prefix vs suffix/contains heuristic.
        boolean startsWild = pattern.charAt(0) == '%' || pattern.charAt(0) == '_';
        boolean endsWild = pattern.charAt(pattern.length() - 1) == '%'
                || pattern.charAt(pattern.length() - 1) == '_';
        double sel;
        if (!startsWild && endsWild) {
            // Anchored prefix ('foo%').
            sel = 0.05;
        } else {
            // Leading wildcard or other shape — one order of magnitude
            // below prefix.
            sel = 0.005;
        }
        return sel;
    }

    /**
     * Converts a SQL LIKE pattern to a {@link java.util.regex.Pattern}.
     * {@code %} → {@code .*}, {@code _} → {@code .}, escape char (if any)
     * protects the following literal char.  All other chars are
     * quoted via {@link java.util.regex.Pattern#quote(String)}.
     */
    private static java.util.regex.Pattern compileLikePattern(
            String like, @Nullable String escape) {
        StringBuilder sb = new StringBuilder("^");
        // Only the first character of the escape string is used. The char value 0 stands for "no
        // escape".
        char esc = (escape == null || escape.isEmpty()) ? 0 : escape.charAt(0);
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            // An escape character in the last position has nothing to protect, so it falls through
            // and is quoted as a literal.
            if (esc != 0 && ch == esc && i + 1 < like.length()) {
                // Next char is literal (even if it's % or _ or another escape).
                i++;
                char next = like.charAt(i);
                sb.append(java.util.regex.Pattern.quote(String.valueOf(next)));
            } else if (ch == '%') {
                sb.append(".*");
            } else if (ch == '_') {
                sb.append('.');
            } else {
                sb.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        sb.append('$');
        // Anchors plus DOTALL make '%' and '_' match across line terminators too, and make the
        // pattern cover the whole value.
        return java.util.regex.Pattern.compile(sb.toString(), java.util.regex.Pattern.DOTALL);
    }

    /** Lifts a numeric-or-temporal Comparable to Double for bound math.
     *  Returns null for non-representable types (Strings, etc.). */
    private static @Nullable Double comparableAsDouble(Object o) {
        // Units must match parseStatValue: epoch days for DATE and epoch millis for TIMESTAMP.
        // Otherwise bounds and stats min/max are not comparable.
        if (o instanceof BigDecimal) return ((BigDecimal) o).doubleValue();
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof org.apache.calcite.util.DateString) {
            return (double) ((org.apache.calcite.util.DateString) o).getDaysSinceEpoch();
        }
        if (o instanceof org.apache.calcite.util.TimestampString) {
            return (double) ((org.apache.calcite.util.TimestampString) o).getMillisSinceEpoch();
        }
        return null;
    }

    /**
     * Combined {@code (hi - lo) / (max - min)} selectivity for a range bound
     * on one column.  Either {@code lower} or {@code upper} may be null for
     * a one-sided bound (in which case the missing side defaults to min/max).
     * Returns null when the column has no stats or stats can't be parsed —
     * the caller then falls back to a default.
     */
    private @Nullable Double combinedRangeSel(TableScan scan, int colIdx, RangeBound bound) {
        ColumnStat stat = columnStat(scan, colIdx);
        if (stat == null) return null;
        SqlTypeName tn = scan.getRowType().getFieldList().get(colIdx).getType()
                .getSqlTypeName();
        Double minV = parseStatValue(stat.getMin(), tn);
        Double maxV = parseStatValue(stat.getMax(), tn);
        if (minV == null || maxV == null || maxV <= minV) return null;
        double range = maxV - minV;
        // A missing side defaults to the stats min or max, so a one-sided bound covers the rest of
        // the span. For example, x >= 75 with min 0 and max 100 gives 0.25.
        double effLow = bound.lower != null
                ? Math.max(literalOrFail(bound.lower, tn), minV)
                : minV;
        double effUpp = bound.upper != null
                ? Math.min(literalOrFail(bound.upper, tn), maxV)
                : maxV;
        if (effUpp < effLow) return 0.0;  // empty range
        return clamp((effUpp - effLow) / range);
    }

    private double literalOrFail(RexLiteral lit, SqlTypeName tn) {
        Double v = literalAsDouble(lit, tn);
        // An unparseable literal yields NaN.
        return v == null ? Double.NaN : v;
    }

    /**
     * Parses one range conjunct into a compact structural descriptor.
     * Returns null if the conjunct isn't a single column-vs-literal comparison.
     * Normalises {@code lit OP col} into {@code col OP⁻¹ lit} so downstream
     * only handles the column-vs-literal form.
     */
    private static @Nullable RangeOp parseRangeConjunct(RexNode conjunct) {
        SqlKind kind = conjunct.getKind();
        if (kind != SqlKind.LESS_THAN && kind != SqlKind.LESS_THAN_OR_EQUAL
                && kind != SqlKind.GREATER_THAN && kind != SqlKind.GREATER_THAN_OR_EQUAL) {
            return null;
        }
        if (!(conjunct instanceof RexCall)) return null;
        RexCall call = (RexCall) conjunct;
        if (call.getOperands().size() != 2) return null;
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        int colIdx;
        RexLiteral lit;
        if (op0 instanceof RexInputRef && RexUtil.isLiteral(op1, true)) {
            colIdx = ((RexInputRef) op0).getIndex();
            lit = (RexLiteral) RexUtil.removeCast(op1);
        } else if (op1 instanceof RexInputRef && RexUtil.isLiteral(op0, true)) {
            // Flip: lit OP col → col OP⁻¹ lit
            colIdx = ((RexInputRef) op1).getIndex();
            lit = (RexLiteral) RexUtil.removeCast(op0);
            // Example: 5 < x is stored as x > 5, so RangeBound only sees the column-first form.
            kind = invertComparison(kind);
        } else {
            return null;
        }
        return new RangeOp(colIdx, kind, lit);
    }

    /** A single range conjunct, column-vs-literal normalized.
     *  Kind ∈ {LT, LE, GT, GE}. */
    private static final class RangeOp {
        final int colIdx;
        final SqlKind kind;
        final RexLiteral lit;
        RangeOp(int colIdx, SqlKind kind, RexLiteral lit) {
            this.colIdx = colIdx;
            this.kind = kind;
            this.lit = lit;
        }
    }

    /** Running bound for a column accumulated across multiple RangeOps. */
    private static final class RangeBound {
        @Nullable RexLiteral lower;
        @Nullable RexLiteral upper;
        void merge(RangeOp r) {
            switch (r.kind) {
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                    // Keep the tightest lower bound: larger literal wins.
                    if (lower == null || compareLits(r.lit, lower) > 0) lower = r.lit;
                    break;
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                    // Keep the tightest upper bound: smaller literal wins.
                    if (upper == null || compareLits(r.lit, upper) < 0) upper = r.lit;
                    break;
                default:
                    break;
            }
        }
        private static int compareLits(RexLiteral a, RexLiteral b) {
            @SuppressWarnings("rawtypes") Comparable av = a.getValue();
            @SuppressWarnings("rawtypes") Comparable bv = b.getValue();
            // A null literal value compares as equal, which leaves the existing bound unchanged.
            if (av == null || bv == null) return 0;
            try {
                @SuppressWarnings("unchecked") int c = av.compareTo(bv);
                return c;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Equality against a literal — {@code col = literal}.  Uses the MCV
     * frequency if the literal is a tracked value, else
     * {@code max(1 / ndv, mode_frequency / count)} from the scan's column
     * stats, else {@code 1 / ndv} from the metadata query.
     */
    private @Nullable Double equalityLiteralSel(TableScan scan, RelMetadataQuery mq,
            RexNode conjunct) {
        if (!(conjunct instanceof RexCall) || !conjunct.isA(SqlKind.EQUALS)) {
            return null;
        }
        RexCall call = (RexCall) conjunct;
        if (call.getOperands().size() != 2) return null;
        // Only column-vs-literal equality is handled. Column-to-column equality returns null and
        // is estimated by a later step.
        int colIdx = colIndexOpposite(call);
        if (colIdx < 0) return null;

        // Prefer this-scan column stats — they directly match the scan's
        // column ordering.
        ColumnStat stat = columnStat(scan, colIdx);
        if (stat != null) {
            Double ndv = stat.getUniqueVals();
            Double count = stat.getCount();
            Double modeFreq = stat.getModeFrequency();
            if (ndv != null && ndv > 0 && count != null && count > 0) {
                // MCV-driven exact frequency wins if the literal matches a
                // tracked value.
                if (!stat.getMcv().isEmpty()) {
                    // The literal is rendered the way stats strings are stored; for example, a
                    // BigDecimal uses plain notation rather than exponent form.
                    String litStr = literalAsStatString(call);
                    if (litStr != null) {
                        McvEntry hit = stat.findMcv(litStr);
                        if (hit != null) {
                            return clamp(hit.getFrequency() / count);
                        }
                    }
                }
                // max(uniform, mode_frequency / count): heavy-hitter columns
                // score near their mode frequency while uniform columns score
                // near 1/ndv.
                double uniformSel = 1.0 / ndv;
                if (modeFreq != null && modeFreq > 0) {
                    double modeSel = modeFreq / count;
                    // Example: NDV 100, count 1000 and mode frequency 300 give max(0.01, 0.3) =
                    // 0.3.
                    return Math.max(uniformSel, modeSel);
                }
                return uniformSel;
            }
        }

        // Fallback: ask the metadata query for NDV on the scan column.
        Double ndv = mq.getDistinctRowCount(scan,
                ImmutableBitSet.of(colIdx), null);
        if (ndv != null && ndv > 0) {
            return 1.0 / ndv;
        }
        return null;
    }

    /**
     * Renders the literal operand of an EQUALS RexCall as a string for
     * comparison against stat strings.  Supports NlsString (CHAR/VARCHAR),
     * DateString, TimestampString, BigDecimal via toPlainString, and other
     * values via toString.  Returns null for non-literal or null operands.
     */
    private static @Nullable String literalAsStatString(RexCall call) {
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        RexLiteral lit = null;
        if (op0 instanceof RexInputRef && RexUtil.isLiteral(op1, true)) {
            lit = (RexLiteral) RexUtil.removeCast(op1);
        } else if (op1 instanceof RexInputRef && RexUtil.isLiteral(op0, true)) {
            lit = (RexLiteral) RexUtil.removeCast(op0);
        }
        if (lit == null) return null;
        Object value = lit.getValue();
        if (value == null) return null;
        SqlTypeName tn = lit.getType().getSqlTypeName();
        if (tn == SqlTypeName.DATE && value instanceof org.apache.calcite.util.DateString) {
            return value.toString();
        }
        if (tn == SqlTypeName.TIMESTAMP
                && value instanceof org.apache.calcite.util.TimestampString) {
            return value.toString();
        }
        if (value instanceof NlsString) {
            return ((NlsString) value).getValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** Returns the index of the column operand in a binary comparison, or -1. */
    private static int colIndexOpposite(RexCall call) {
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        if (op0 instanceof RexInputRef && RexUtil.isLiteral(op1, true)) {
            return ((RexInputRef) op0).getIndex();
        }
        if (op1 instanceof RexInputRef && RexUtil.isLiteral(op0, true)) {
            return ((RexInputRef) op1).getIndex();
        }
        return -1;
    }

    /**
     * Swaps the left/right side of a comparison: {@code a < b ⇔ b > a}.
     * Used when the form is {@code literal OP column}.
     */
    private static SqlKind invertComparison(SqlKind k) {
        switch (k) {
            case GREATER_THAN: return SqlKind.LESS_THAN;
            case GREATER_THAN_OR_EQUAL: return SqlKind.LESS_THAN_OR_EQUAL;
            case LESS_THAN: return SqlKind.GREATER_THAN;
            case LESS_THAN_OR_EQUAL: return SqlKind.GREATER_THAN_OR_EQUAL;
            default: return k;
        }
    }

    private static @Nullable ColumnStat columnStat(TableScan scan, int colIdx) {
        TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
        if (table == null) return null;
        Map<String, ColumnStat> stats = table.getColumnStats();
        if (stats == null) return null;
        // The stat is looked up by field name, so colIdx must be within the scan's row type.
        List<String> names = scan.getRowType().getFieldNames();
        return stats.get(names.get(colIdx));
    }

    /**
     * Tries to resolve the column's base {@link ColumnStat} by walking
     * back through any Calc/Filter nodes to the underlying
     * {@link TableScan}.  Returns null if any step can't be walked.
     * Limits depth to 16 hops.
     */
    private static @Nullable ColumnStat findBaseColumnStat(
            org.apache.calcite.rel.RelNode rel, int colIdx) {
        // The hop limit bounds the walk. A chain deeper than 16 nodes resolves to null.
        for (int hop = 0; hop < 16; hop++) {
            if (rel instanceof TableScan) {
                return columnStat((TableScan) rel, colIdx);
            }
            if (rel instanceof org.apache.calcite.rel.core.Calc) {
                org.apache.calcite.rel.core.Calc calc =
                        (org.apache.calcite.rel.core.Calc) rel;
                org.apache.calcite.rex.RexProgram program = calc.getProgram();
                org.apache.calcite.rex.RexLocalRef ref = program.getProjectList().get(colIdx);
                org.apache.calcite.rex.RexNode expr = program.expandLocalRef(ref);
                // Only a direct input reference keeps the column's identity through the Calc.
                if (!(expr instanceof org.apache.calcite.rex.RexInputRef)) return null;
                colIdx = ((org.apache.calcite.rex.RexInputRef) expr).getIndex();
                rel = calc.getInput();
                continue;
            }
            if (rel instanceof org.apache.calcite.rel.core.Filter) {
                // Pass-through on the Filter branch; column indices unchanged.
                rel = ((org.apache.calcite.rel.core.Filter) rel).getInput();
                continue;
            }
            // Unsupported node for column resolution: abort walk.
            return null;
        }
        return null;
    }

    /**
     * Approximate single-column selectivity from base-table mode_frequency.
     * Returns 0 if the column has no usable stats.
     */
    private static double modeBasedSel(org.apache.calcite.rel.RelNode side, int colIdx) {
        ColumnStat stat = findBaseColumnStat(side, colIdx);
        if (stat == null) return 0.0;
        Double mode = stat.getModeFrequency();
        Double count = stat.getCount();
        // Missing or non-positive counts yield 0.0, meaning "no signal" rather than a selectivity.
        if (mode == null || count == null || count <= 0 || mode <= 0) {
            return 0.0;
        }
        return mode / count;
    }

    // ==================================================================
    // Helpers
    // ==================================================================

    /**
     * Parses a string value from column statistics into a numeric value
     * suitable for min/max range comparison (epoch days for DATE, epoch
     * millis for TIMESTAMP).  Returns null if unparseable (e.g. VARCHAR
     * min/max).
     */
    private static @Nullable Double parseStatValue(@Nullable String s, SqlTypeName tn) {
        if (s == null || s.isEmpty()) return null;
        try {
            if (isNumeric(tn)) {
                return Double.parseDouble(s);
            } else if (tn == SqlTypeName.DATE) {
                // Only the first 10 characters are parsed, so a timestamp-shaped DATE stat still
                // resolves to its date.
                String iso = s.length() >= 10 ? s.substring(0, 10) : s;
                return (double) LocalDate.parse(iso, DATE_FMT).toEpochDay();
            } else if (tn == SqlTypeName.TIMESTAMP || tn == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
                return (double) parseTimestampMillis(s);
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Extracts a literal value as a double in the same units as
     * {@link #parseStatValue}.  Returns null if not representable.
     */
    private static @Nullable Double literalAsDouble(RexLiteral lit, SqlTypeName tn) {
        try {
            if (isNumeric(tn)) {
                BigDecimal bd = lit.getValueAs(BigDecimal.class);
                return bd == null ? null : bd.doubleValue();
            } else if (tn == SqlTypeName.DATE) {
                Integer days = lit.getValueAs(Integer.class);
                return days == null ? null : days.doubleValue();
            } else if (tn == SqlTypeName.TIMESTAMP || tn == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
                Long millis = lit.getValueAs(Long.class);
                return millis == null ? null : millis.doubleValue();
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Formats are tried with milliseconds, then seconds, then date only, all read as UTC. If the
     * final date-only parse fails, it throws, and parseStatValue turns that into null.
     */
    private static long parseTimestampMillis(String s) {
        // Try millis first, then seconds resolution.
        try {
            return LocalDateTime.parse(s, TS_FMT_MILLIS)
                    .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
            // try seconds
        }
        try {
            return LocalDateTime.parse(s, TS_FMT_SECS)
                    .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
            // attempt date-only
        }
        return LocalDate.parse(s.substring(0, Math.min(s.length(), 10)), DATE_FMT)
                .atStartOfDay().toInstant(java.time.ZoneOffset.UTC)
                .toEpochMilli();
    }

    private static boolean isNumeric(SqlTypeName tn) {
        return SqlTypeName.NUMERIC_TYPES.contains(tn);
    }

    private static double clamp(double sel) {
        // Values at or below zero become 1e-12 and values above one become 1.0, so clamped results
        // stay in (0, 1].
        if (sel <= 0.0) return 1e-12;
        if (sel > 1.0) return 1.0;
        return sel;
    }
}

// End TalrotixRelMdSelectivity.java
