/*
 * Builds one static HintStrategyTable that registers each supported hint name together with the
 * Calcite HintPredicates kind of relational node it is tied to. The hints are grouped by node
 * kind: table scans, SET_VAR, aggregates, set operations and projects. The package-private
 * overload accepts a builder, so a caller can pass one that already holds strategies before these
 * names are added and the table is built.
 */
package org.apache.calcite.rel.hint;

/**
 * Utilities for hints.
 */
public class TalrotixHintStrategyTable {

    /** Default hint strategy instance. */
    public static final HintStrategyTable HINT_STRATEGY_TABLE =
            createHintStrategies();

    private static HintStrategyTable createHintStrategies() {
        return createHintStrategies(HintStrategyTable.builder());
    }

    /**
     * The given builder is consumed and built here, so it should not be reused afterwards.
     */
    static HintStrategyTable createHintStrategies(
            HintStrategyTable.Builder builder) {
        // Each name is registered with exactly one predicate. Adding a hint means adding a
        // hintStrategy call before build.
        return builder
                // TableScan
                .hintStrategy("delta_table", HintPredicates.TABLE_SCAN)
                .hintStrategy("ki_hint_delta_table", HintPredicates.TABLE_SCAN)
                .hintStrategy("ki_hint_record_id_scan", HintPredicates.TABLE_SCAN)
                // Set Var
                .hintStrategy("ki_hint_materialize", HintPredicates.SET_VAR)
                .hintStrategy("ki_hint_fake_row_counts", HintPredicates.SET_VAR)
                // Aggregate
                .hintStrategy("ki_hint_group_by_pk", HintPredicates.AGGREGATE)
                .hintStrategy("ki_internal_reader_shard_keys", HintPredicates.AGGREGATE)
                // Union
                .hintStrategy("ki_hint_no_virtual_union", HintPredicates.SETOP)
                // Project
                .hintStrategy("ki_hint_delta_query", HintPredicates.PROJECT)
                .build();
    }

}
