/*
 * Builds one shared hint strategy table when the class loads. It registers each hint name with the
 * predicate that decides which relational nodes may carry it: table scans, SET_VAR, aggregates,
 * set operations or projects. The package-level overload takes any builder, so a caller can add
 * these hints on top of strategies it has already registered.
 */
package org.apache.calcite.rel.hint;

/**
 * To add a new hint strategy:
 * <li> Add it to (or delete it from) createHintStrategies of TalrotixHintStrategyTable
 */
public class TalrotixHintStrategyTable {
  public static final HintStrategyTable HINT_STRATEGY_TABLE = TalrotixHintStrategyTable.createHintStrategies();

  private static HintStrategyTable createHintStrategies() {
    final HintStrategyTable.Builder builder = HintStrategyTable.builder();
    return createHintStrategies(builder);
  }

  static HintStrategyTable createHintStrategies(HintStrategyTable.Builder builder) {
    return builder.hintStrategy("delta_table", HintPredicates.TABLE_SCAN)
            .hintStrategy("ki_hint_delta_table", HintPredicates.TABLE_SCAN)
            .hintStrategy("ki_hint_record_id_scan", HintPredicates.TABLE_SCAN)
            .hintStrategy("ki_hint_materialize", HintPredicates.SET_VAR)
            .hintStrategy("ki_hint_fake_row_counts", HintPredicates.SET_VAR)
            .hintStrategy("ki_hint_group_by_pk", HintPredicates.AGGREGATE)
            .hintStrategy("ki_hint_no_virtual_union", HintPredicates.SETOP)
            .hintStrategy("ki_hint_delta_query", HintPredicates.PROJECT)
            .build();
  }

}
