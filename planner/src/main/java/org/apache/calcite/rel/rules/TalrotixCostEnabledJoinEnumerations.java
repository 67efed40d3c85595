/*
 * Holds fixed lookup tables of candidate join strategies, one two-level table per pair of
 * predicate shape and join kind, where each row lists the strategies to consider for one input
 * case. All twelve two-level tables have exactly nine rows and no row is empty, so any case index
 * from 0 to 8 is valid in every table and yields at least one candidate. Three three-level arrays
 * each bundle four tables in the order inner, left outer, right outer, full outer. A caller
 * therefore picks the predicate shape, then the join kind by position 0 to 3, then the case row.
 * There are no methods; everything is built once by the static initializer.
 */
package org.apache.calcite.rel.rules;

// Candidate join strategies per input distribution case, one table per join type (inner, left, right, full).
class TalrotixCostEnabledJoinEnumerations {

  // INNER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] innerEquiJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE}
  };

  // LEFT OUTER JOIN
  static final TalrotixJoinUtils.JoinStrategy[][] leftEquiJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE}
  };

  // RIGHT OUTER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] rightEquiJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE}
  };

  // FULL OUTER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] fullEquiJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD}
  };

  // .............................................. NON EQUIJOINS .....................................................

  // INNER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] innerPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE}
  };

  // LEFT OUTER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] leftPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE}
  };

  // RIGHT OUTER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] rightPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE}
  };
  // FULL OUTER JOIN

  static final TalrotixJoinUtils.JoinStrategy[][] fullPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_REPLICATE},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_REPLICATE}
  };

  // .............. Equi join with non equi predicate .......................................

  // INNER JOIN
  static final TalrotixJoinUtils.JoinStrategy[][] eqInnerPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD}
  };

  // LEFT OUTER JOIN
  static final TalrotixJoinUtils.JoinStrategy[][] eqLeftPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD}
  };

  /**
   * Right outer join table for an equality plus an extra predicate. It mirrors the left outer
   * table: swap rows 1 and 3, rows 2 and 6, and rows 5 and 7, and swap LEFT for RIGHT in each
   * strategy name, and the left table turns into this one. For example, left row 1
   * {KEEP_SOURCE_GEOG, RIGHT_RESHARD} becomes row 3 here as {KEEP_SOURCE_GEOG, LEFT_RESHARD}. Rows
   * 0, 4 and 8 are unchanged by the swap. Keep both tables mirrored when editing either one.
   */
  static final TalrotixJoinUtils.JoinStrategy[][] eqRightPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG,
                  TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD}
  };

  /**
   * Full outer join table for an equality plus an extra predicate. Every row has exactly one
   * entry, and row i is exactly the set of strategies shared by row i of the left and right outer
   * tables above. For example, row 1 is left {KEEP_SOURCE_GEOG, RIGHT_RESHARD} intersected with
   * right {RIGHT_RESHARD}, giving {RIGHT_RESHARD}. The same applies to row 7: {KEEP_SOURCE_GEOG,
   * LEFT_RIGHT_RESHARD} with {LEFT_RIGHT_RESHARD} gives {LEFT_RIGHT_RESHARD}. The table is also
   * its own mirror under the row swaps 1↔3, 2↔6 and 5↔7.
   */
  static final TalrotixJoinUtils.JoinStrategy[][] eqFullPredJoinStrategies = {
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.KEEP_SOURCE_GEOG},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD},
          {TalrotixJoinUtils.JoinStrategy.LEFT_RIGHT_RESHARD}
  };

  /**
   * Equi-join tables indexed by join kind: 0 inner, 1 left, 2 right, 3 full. The array initializer
   * stores references to the four tables above, not copies, and final fixes only those references.
   * A write to a row through this array is therefore seen through the named table too. The left
   * and right tables here follow the same mirror rule as the predicate-bearing ones. For example,
   * left row 2 {RIGHT_RESHARD, RIGHT_REPLICATE} matches right row 6 {LEFT_RESHARD,
   * LEFT_REPLICATE}.
   */
  static final TalrotixJoinUtils.JoinStrategy[][][] equiJoinStrategies = {innerEquiJoinStrategies,
          leftEquiJoinStrategies, rightEquiJoinStrategies, fullEquiJoinStrategies};


  /**
   * Non-equi predicate tables, in the same join-kind order. None of them ever offers
   * LEFT_RIGHT_RESHARD, and LEFT_RIGHT_REPLICATE appears only in these four tables. Within each
   * table, rows 0, 2, 6 and 8 are identical, rows 1 and 7 are identical, and rows 3 and 5 are
   * identical. For example, every one of rows 0, 2, 6 and 8 in the inner table is {LEFT_REPLICATE,
   * RIGHT_REPLICATE, LEFT_RIGHT_REPLICATE}. Only row 4 stands alone. An edit to one row of a group
   * needs the same edit in its partners to keep this pattern.
   */
  static final TalrotixJoinUtils.JoinStrategy[][][] predJoinStrategies = {innerPredJoinStrategies,
          leftPredJoinStrategies, rightPredJoinStrategies, fullPredJoinStrategies};


  /**
   * Tables for an equality combined with a further predicate, in the same join-kind order. Each
   * one equals the equi-join table of the same join kind with every replicate strategy removed and
   * the remaining order kept. So these tables offer only KEEP_SOURCE_GEOG and the three reshard
   * strategies. For example, inner equi row 5 {KEEP_SOURCE_GEOG, RIGHT_REPLICATE,
   * LEFT_RIGHT_RESHARD} drops RIGHT_REPLICATE to give {KEEP_SOURCE_GEOG, LEFT_RIGHT_RESHARD}.
   * Removing a replicate never empties a row, because every equi row keeps at least one
   * non-replicate entry.
   */
  static final TalrotixJoinUtils.JoinStrategy[][][] eqPredJoinStrategies = {eqInnerPredJoinStrategies,
          eqLeftPredJoinStrategies, eqRightPredJoinStrategies, eqFullPredJoinStrategies};
}
