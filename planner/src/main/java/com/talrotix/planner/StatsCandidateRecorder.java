package com.talrotix.planner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Identifies (table, column) pairs in a query that would benefit from column statistics.
 *
 * <p>A pure data collector: callers report column usage through
 * {@link #noteColumnUsage}, and the collector records which columns lack
 * adequate or current statistics and why.
 */
public class StatsCandidateRecorder {
    static final Logger log = LogManager.getLogger(StatsCandidateRecorder.class.getName());

    /** Per-table column ceiling; candidates beyond this are silently dropped. */
    private static final int MAX_COLUMNS_PER_TABLE = 32;

    /** Why a column is a refresh candidate. */
    public enum Reason {
        /** Column participates in a join condition; needs NDV. */
        JOIN_KEY_NDV,
        /** Column is an equality-predicate target; needs NDV and row count. */
        FILTER_EQUALITY,
        /** Column is a range-predicate target; needs min and max. */
        FILTER_RANGE,
        /** Column is a LIKE target; needs NDV, row count and MCV. */
        FILTER_LIKE,
        /** Column participates in GROUP BY; needs NDV. */
        GROUP_BY_NDV,
        /** Column participates in a semi/anti-join; needs NDV. */
        SEMI_ANTI_NDV,
        /** Existing stats exist but row count drift exceeds the threshold. */
        STALE
    }

    // Sorted map keyed by qualified table name; each value maps column names to their reasons.
    private final Map<String, Map<String, EnumSet<Reason>>> candidates = new TreeMap<>();

    /**
     * Records that {@code columnName} of {@code table} is referenced in a planner-relevant
     * role. Views, metadata tables and non-materialized tables are skipped silently.
     */
    public void noteColumnUsage(
        final TalrotixTable table,
        final String columnName,
        final Reason reason,
        final PlannerSettings plannerSettings) {

        if (table == null || columnName == null) {
            return;
        }
        if (table.isMaterializedView()
            || table.isLogicalView()
            || table.isMetadataTable()) {
            return;
        }
        if (!table.isMaterialized()) {
            return;
        }

        // Skip tables below the configured minimum row count.
        if (table.getRowCount() < plannerSettings.getAutomaticStatsMinRows()) {
            return;
        }

        final ColumnStat cs =
            (table.getColumnStats() == null) ? null : table.getColumnStats().get(columnName);
        // A missing stat is recorded under the usage reason, and staleness is then not checked for
        // that column.
        if (isMissing(cs, reason)) {
            add(table.getQualifiedTableName(), columnName, reason);
            return;
        }

        // A threshold of zero or less disables the staleness check. A null or zero count is
        // skipped so the drift division never divides by zero.
        if (plannerSettings.getAutomaticStatsStalePct() > 0.0
            && cs.getCount() != null
            && cs.getCount() > 0.0) {
            // Drift is relative to the stats count, in either direction. Example: stats count 1000
            // with a table row count of 1200 or of 800 gives 20%; with a threshold of 10 the
            // column becomes STALE.
            final double driftPct =
                Math.abs(table.getRowCount() - cs.getCount())
                    * 100.0
                    / cs.getCount();
            if (driftPct > plannerSettings.getAutomaticStatsStalePct()) {
                add(table.getQualifiedTableName(), columnName, Reason.STALE);
            }
        }
    }

    /**
     * Reports whether the existing {@code cs} lacks a stat needed for the given
     * {@code reason}.
     *
     * <ul>
     *   <li>{@link Reason#FILTER_RANGE} requires both {@code min} and {@code max}.
     *   <li>{@link Reason#FILTER_EQUALITY} requires a positive {@code uniqueVals} and {@code count}.
     *   <li>{@link Reason#FILTER_LIKE} additionally requires a non-empty {@code mcv}.
     *   <li>All other reasons require a positive {@code uniqueVals}.
     * </ul>
     */
    private static boolean isMissing(final ColumnStat cs, final Reason reason) {
        if (cs == null) {
            return true;
        }
        switch (reason) {
            case FILTER_RANGE:
                // Range estimation needs both min and max.
                return isEmpty(cs.getMin()) || isEmpty(cs.getMax());
            case FILTER_EQUALITY:
                // Equality needs NDV + row count.
                return !hasNdvAndCount(cs);
            case FILTER_LIKE:
                // LIKE needs NDV + row count + MCV.
                return !hasNdvAndCount(cs) || cs.getMcv() == null || cs.getMcv().isEmpty();
            case JOIN_KEY_NDV:
            case GROUP_BY_NDV:
            case SEMI_ANTI_NDV:
            case STALE:
            // STALE and any other reason need only a positive NDV.
            default:
                return cs.getUniqueVals() == null || cs.getUniqueVals() <= 0;
        }
    }

    private static boolean hasNdvAndCount(final ColumnStat cs) {
        return cs.getUniqueVals() != null
            && cs.getUniqueVals() > 0
            && cs.getCount() != null
            && cs.getCount() > 0.0;
    }

    private static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    private void add(final String qualifiedTableName, final String columnName, final Reason reason) {
        Map<String, EnumSet<Reason>> tableColumns =
            candidates.computeIfAbsent(qualifiedTableName, k -> new TreeMap<>());
        EnumSet<Reason> reasons = tableColumns.get(columnName);
        if (reasons == null) {
            // The ceiling counts distinct columns per table. The 33rd new column is dropped, but
            // columns already recorded can still gain reasons.
            if (tableColumns.size() >= MAX_COLUMNS_PER_TABLE) {
                return; // ceiling reached, silently drop
            }
            reasons = EnumSet.noneOf(Reason.class);
            tableColumns.put(columnName, reasons);
        }
        reasons.add(reason);
    }

    /** Clears recorded candidates. */
    public void clear() {
        candidates.clear();
    }

    /** Returns true if no candidates have been recorded. */
    public boolean isEmpty() {
        return candidates.isEmpty();
    }

    /** Returns a flat map of table → list of column names. */
    public Map<String, List<String>> asTableColumnMap() {
        Map<String, List<String>> result = new TreeMap<>();
        for (Map.Entry<String, Map<String, EnumSet<Reason>>> e : candidates.entrySet()) {
            // Reasons are dropped; only the sorted column names remain.
            result.put(e.getKey(), new ArrayList<>(e.getValue().keySet()));
        }
        return result;
    }

    /**
     * JSON form of {@link #asTableColumnMap()}, keyed by qualified table name.
     * Returns {@code null} when writing fails.
     */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(asTableColumnMap());
        } catch (Exception e) {
            log.warn("STATS-FEEDBACK failed to serialize stats candidates: " + e.getMessage());
            // The caller gets null instead of an exception.
            return null;
        }
    }

    /** Describes the currently recorded candidates, for trace logging. */
    public String describe() {
        return candidates.toString();
    }

}
