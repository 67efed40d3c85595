package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.StatsCandidateRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.rules.TalrotixEquivalenceClasses;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NumberUtil;
import org.apache.calcite.util.Util;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TalrotixRelMdDistinctRowCount overrides the default handler of Calcite
 * when Statistics from database is available.
 */
public  class TalrotixRelMdDistinctRowCount extends RelMdDistinctRowCount {

  private static final Logger logger
      = LoggerFactory.getLogger(TalrotixRelMdDistinctRowCount.class);

  //~ Static fields/initializers ---------------------------------------------

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          new TalrotixRelMdDistinctRowCount(),
          BuiltInMetadata.DistinctRowCount.Handler.class);

  // When neither a unique key nor an NDV statistic is available for a scan's
  // group key, the NDV is estimated as rowCount * 0.1, capped at
  // NO_STATS_NDV_CAP.
  static final double NO_STATS_NDV_CAP = 200.0;

  // Assumed NDV per dict-encoded column when no column stats are available.
  static final double DICT_NO_STATS_NDV = 20.0;

  /**
   * NDV estimate used when we have no stats at all for this scan.
   * Caps the default NDV based on the columns' dict-encoding flags.
   */
  private static double defaultNdvNoStats(
          TableScan scan, ImmutableBitSet groupKey, RelMetadataQuery mq) {
    double rc = scan.estimateRowCount(mq);
    // For example, 1000 rows give 100, 5000 rows give 200 (capped), and 10 rows give 1.0. There is
    // no floor here, so an empty table gives 0.
    double ndv = Math.min(rc * 0.1, NO_STATS_NDV_CAP);
    TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);

    // Apply the dict cap only when every group-key column is dict encoded;
    // the cap is DICT_NO_STATS_NDV per column.
    if (table != null && !groupKey.isEmpty()) {
      double dictNdv = 1.0;
      for (int col : groupKey) {
        if (!table.isDictEncoded(col)) {
          // A single non-dict column turns off the dict cap for the whole key, so no partial cap
          // is built from the dict columns alone.
          return ndv;
        }
        dictNdv *= DICT_NO_STATS_NDV;
      }
      // For example, one dict column caps at 20 and two dict columns cap at 400, so 5000 rows give
      // min(200, 20) = 20 for one column.
      ndv = Math.min(ndv, dictNdv);
    }

    return ndv;
  }

  /** Whether TalrotixRelMdDistinctRowCount.getDistinctRowCount(TableScan, ...)
   * would fall through to the default no-stats NDV heuristic for this scan
   * and group-key. Mirrors the branch chain in
   * getDistinctRowCount(TableScan, ...) below. */
  public static boolean usesDefaultNdv(TableScan scan, ImmutableBitSet groupKey) {
    TalrotixTable talrotixTable = scan.getTable().unwrap(TalrotixTable.class);
    if (talrotixTable == null || groupKey.isEmpty()) {
      return false;
    }
    // The checks below follow the same order as getDistinctRowCount(TableScan, ...): unique key,
    // then complete NDV stats, then the FK bound.
    Map<String, ColumnStat> columnStats = talrotixTable.getColumnStats();
    if (columnStats != null) {
      if (talrotixTable.getStatistic().getKeys() != null) {
        for (ImmutableBitSet uniqueKey : talrotixTable.getStatistic().getKeys()) {
          if (groupKey.contains(uniqueKey)) {
            return false;
          }
        }
      }
      boolean allColsHaveNDV = true;
      for (int fieldIndex : groupKey) {
        String fieldName = scan.getRowType().getFieldNames().get(fieldIndex);
        ColumnStat cs = columnStats.get(fieldName);
        if (cs == null || cs.getUniqueVals() == null) {
          allColsHaveNDV = false;
          break;
        }
      }
      if (allColsHaveNDV) {
        return false;
      }
    }
    // This is true whenever some group-key column lacks an NDV and no FK bound exists, even if
    // other columns have stats; the scan then multiplies the known NDVs by per-column defaults
    // rather than using defaultNdvNoStats for the whole key.
    return talrotixTable.fkInferredNdv(groupKey) == null;
  }

  //~ Constructors -----------------------------------------------------------

  protected TalrotixRelMdDistinctRowCount() {}

  //~ Methods ----------------------------------------------------------------

  @Override
  public MetadataDef<BuiltInMetadata.DistinctRowCount> getDef() {
    return BuiltInMetadata.DistinctRowCount.DEF;
  }

  /**
   * Catch-all implementation for
   * {@link BuiltInMetadata.DistinctRowCount#getDistinctRowCount(ImmutableBitSet, RexNode)},
   * invoked using reflection.
   *
   * @see org.apache.calcite.rel.metadata.RelMetadataQuery#getDistinctRowCount(RelNode, ImmutableBitSet, RexNode)
   */
  @Override
  public @Nullable Double getDistinctRowCount(
      RelNode rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {
    // The catch-all only answers when the key is definitely unique, where NDV equals the filtered
    // row count. Otherwise the result is unknown.
    final boolean uniq = RelMdUtil.areColumnsDefinitelyUnique(mq, rel, groupKey);
    if (uniq) {
      return NumberUtil.multiply(mq.getRowCount(rel),
          mq.getSelectivity(rel, predicate));
    }
    return null;
  }

  /**
   * Unwrap the subset and redirect to the best rel (or the original one).
   * Falls back to the catch-all when neither is available.
   */
  @Override
  public @Nullable Double getDistinctRowCount(
      RelSubset rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {
    // The best rel found so far is preferred over the original.
    final RelNode r = Util.first(rel.getBest(), rel.getOriginal());
    if (r == null) {
      return getDistinctRowCount((RelNode) rel, mq, groupKey, predicate);
    }
    return mq.getDistinctRowCount(r, groupKey, predicate);
  }

  /**
   * Distinct row count of a join without a predicate: the group key is
   * collapsed onto equivalence-class representatives, split across the two
   * inputs, and the inputs' NDVs are multiplied, capped at the join's row
   * count. Delegates to the superclass when a predicate is present or when an
   * input's NDV is unknown.
   */
  @Override public @Nullable Double getDistinctRowCount(
      Join rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {

    if (predicate != null && !predicate.isAlwaysTrue()) {
      return super.getDistinctRowCount(rel, mq, groupKey, predicate);
    }

    if (groupKey.isEmpty()) {
      // An empty group key yields a single group.
      return 1d;
    }

    // Collapse groupKey onto one canonical representative per equivalence
    // class implied by the join predicates. Under inner join, columns linked
    // by `a = b` carry the same data, so the lower-NDV member is used.
    groupKey = equivalenceRepresentatives(rel, mq, groupKey);

    final int nLeft = rel.getLeft().getRowType().getFieldCount();
    final ImmutableBitSet.Builder leftB = ImmutableBitSet.builder();
    final ImmutableBitSet.Builder rightB = ImmutableBitSet.builder();

    for (int i : groupKey) {
      // Join fields are left columns first, then right columns, so right indices are shifted down
      // by nLeft.
      if (i < nLeft) {
        leftB.set(i);
      } else {
        rightB.set(i - nLeft);
      }
    }

    double dist = 1.0;

    final ImmutableBitSet leftKey = leftB.build();
    if (!leftKey.isEmpty()) {
      Double d = mq.getDistinctRowCount(rel.getLeft(), leftKey, null);
      if (d == null) {
        // The superclass receives the canonicalized key, not the caller's original key.
        return super.getDistinctRowCount(rel, mq, groupKey, predicate);
      }
      dist *= d;
    }

    final ImmutableBitSet rightKey = rightB.build();
    if (!rightKey.isEmpty()) {
      Double d = mq.getDistinctRowCount(rel.getRight(), rightKey, null);
      if (d == null) {
        return super.getDistinctRowCount(rel, mq, groupKey, predicate);
      }
      dist *= d;
    }

    Double rc = mq.getRowCount(rel);
    // The product of the input NDVs can exceed the joined row count, which is
    // an upper bound on the distinct groupKey count.
    return rc == null ? Double.valueOf(dist) : Math.min(dist, rc);
  }

  /** Canonicalize {@code groupKey} to one index per equivalence class of
   * columns joined by inner-join equi-predicates. Picks the representative
   * with the lowest input NDV among class members. No-op for non-inner joins
   * and when no equivalences apply. */
  private static ImmutableBitSet equivalenceRepresentatives(
      Join rel, RelMetadataQuery mq, ImmutableBitSet groupKey) {
    if (rel.getJoinType() != JoinRelType.INNER) {
      return groupKey;
    }
    RelOptPredicateList preds;
    try {
      // If pulling predicates fails, the key is left unchanged instead of failing the whole
      // estimate.
      preds = mq.getPulledUpPredicates(rel);
    } catch (RuntimeException e) {
      return groupKey;
    }
    final int n = rel.getRowType().getFieldCount();
    final int[] uf = TalrotixEquivalenceClasses.newUnionFind(n);
    boolean any = false;
    for (RexNode p : preds.pulledUpPredicates) {
      int[] fp = TalrotixEquivalenceClasses.extractEquiFields(p);
      // Predicates that are not column equalities, or that reference fields outside the join's row
      // type, add no equivalence.
      if (fp == null || fp[0] >= n || fp[1] >= n) continue;
      TalrotixEquivalenceClasses.union(uf, fp[0], fp[1]);
      any = true;
    }
    if (!any) {
      return groupKey;
    }
    final int nLeft = rel.getLeft().getRowType().getFieldCount();
    final Map<Integer, Integer> repByClass = new HashMap<>();
    final ImmutableBitSet.Builder out = ImmutableBitSet.builder();
    for (int col : groupKey) {
      int root = TalrotixEquivalenceClasses.find(uf, col);
      Integer rep = repByClass.get(root);
      if (rep == null) {
        rep = col;
        Double best = sideNdv(rel, mq, nLeft, col);
        // Every column of the class is scanned, and the one with the lowest known NDV wins. Ties
        // keep the earlier one, and members whose NDV is unknown are never chosen.
        for (int f = 0; f < n; f++) {
          if (f == col) continue;
          if (TalrotixEquivalenceClasses.find(uf, f) != root) continue;
          Double d = sideNdv(rel, mq, nLeft, f);
          if (d != null && (best == null || d < best)) {
            best = d;
            rep = f;
          }
        }
        repByClass.put(root, rep);
      }
      // The builder is a bit set, so key columns in the same class collapse to one bit. For
      // example, with a = b, the key {a, b} counts once.
      out.set(rep);
    }
    return out.build();
  }

  private static @Nullable Double sideNdv(
      Join rel, RelMetadataQuery mq, int nLeft, int f) {
    return f < nLeft
        ? mq.getDistinctRowCount(rel.getLeft(), ImmutableBitSet.of(f), null)
        : mq.getDistinctRowCount(rel.getRight(),
            ImmutableBitSet.of(f - nLeft), null);
  }

  /**
   * Distinct row count of a multi-join, computed as the product of the
   * inputs' NDVs for their parts of the group key, capped at the row count.
   *
   * @param rel       the multi-join relational expression
   * @param mq        rel metadata query
   * @param groupKey  group key
   * @param predicate predicate expression
   * @return distinct row count or null if it can't be computed.
   */
  public @Nullable Double getDistinctRowCount(
      TalrotixMultiJoin rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {
    if ((predicate != null) && !predicate.isAlwaysTrue()) {
      // Same as getDistinctRowCount(Join, ...) above: delegate.
      return super.getDistinctRowCount(rel, mq, groupKey, predicate);
    }

    if (groupKey.isEmpty()) {
      // An empty group key yields a single group.
      return 1d;
    }

    double dist = 1.0;
    int start = 0;
    for (RelNode input : rel.getInputs()) {
      int nInput = input.getRowType().getFieldCount();
      ImmutableBitSet.Builder b = ImmutableBitSet.builder();
      for (int i : groupKey) {
        // Inputs occupy consecutive field ranges. start is the first field of the current input,
        // and key bits are made relative to that input.
        if ((i >= start) && (i < (start + nInput))) {
          b.set(i - start);
        }
      }

      ImmutableBitSet key = b.build();
      if (!key.isEmpty()) {
        Double d = mq.getDistinctRowCount(input, key, null);
        if (d == null) {
          return super.getDistinctRowCount(rel, mq, groupKey, predicate);
        }
        dist *= d;
      }

      start += nInput;
    }

    // See equivalent cap in getDistinctRowCount(Join, ...).
    Double rc = mq.getRowCount(rel);
    return rc == null ? Double.valueOf(dist) : Math.min(dist, rc);
  }

  /**
   * Implementation for
   * {@link BuiltInMetadata.DistinctRowCount#getDistinctRowCount(ImmutableBitSet, RexNode)}
   * on a {@link Calc}, invoked using reflection.
   *
   * @see org.apache.calcite.rel.metadata.RelMetadataQuery#getDistinctRowCount(RelNode, ImmutableBitSet, RexNode)
   */
  public @Nullable Double getDistinctRowCount(
      Calc rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {
    // With a non-trivial predicate, an empty key falls through so the predicate's effect on the
    // input is still computed.
    if (((predicate == null) || predicate.isAlwaysTrue())
        && groupKey.isEmpty()) {
      // An empty group key yields a single group.
      return 1d;
    }
    final ImmutableBitSet.Builder baseCols = ImmutableBitSet.builder();
    final ImmutableBitSet.Builder projCols = ImmutableBitSet.builder();
    final List<RexNode> projExprs = Util.transform(rel.getProgram().getProjectList(),
        rel.getProgram()::expandLocalRef);
    RelMdUtil.splitCols(projExprs, groupKey, baseCols, projCols);

    final List<RexNode> notPushable = new ArrayList<>();
    final List<RexNode> pushable = new ArrayList<>();
    RelOptUtil.splitFilters(
        ImmutableBitSet.range(rel.getRowType().getFieldCount()),
        predicate,
        pushable,
        notPushable);
    final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
    final RexNode childPred =
        RexUtil.composeConjunction(rexBuilder, pushable, true);
    RexNode modifiedPred;
    if (childPred == null) {
      modifiedPred = null;
    } else {
      // The pushable part references the calc's output, so it is rewritten in terms of the calc's
      // input before being passed down.
      modifiedPred = RelOptUtil.pushPastCalc(childPred, rel);
    }
    // Append predicate of program.
    //
    // The program keeps conditions in a special list, so we have to consider
    // that at the same time as other predicates.
    if (rel.getProgram().getCondition() != null) {
      final RexLocalRef programCondition =
          rel.getProgram().getCondition();
      final RexNode condition = rel.getProgram().expandLocalRef(programCondition);
      if (modifiedPred != null) {
        // Merge program's filter with pushable
        modifiedPred = RelMdUtil.unionPreds(rel.getCluster().getRexBuilder(),
            modifiedPred, condition);
      } else {
        modifiedPred = condition;
      }
    }
    Double distinctRowCount =
        mq.getDistinctRowCount(rel.getInput(), baseCols.build(),
            modifiedPred);
    if (distinctRowCount == null) {
      return null;
    }
    if (!notPushable.isEmpty()) {
      // Apply the predicates that could not be pushed as a guessed selectivity
      final RexNode preds = RexUtil.composeConjunction(rexBuilder, notPushable, true);
      // Conditions that cannot be pushed down scale the NDV by a guessed selectivity.
      distinctRowCount = distinctRowCount * RelMdUtil.guessSelectivity(preds);
    }
    // No projected expressions in the key: the input's NDV is the answer
    if (projCols.cardinality() == 0) {
      return distinctRowCount;
    }
    for (int bit : projCols.build()) {
      Double subRowCount = cardOfCalcExpr(mq, rel, projExprs.get(bit));
      if (subRowCount == null) {
        return null;
      }
      distinctRowCount = distinctRowCount * subRowCount;
    }
    // The product of per-expression cardinalities can exceed the rows the calc produces;
    // numDistinctVals converts it into an expected distinct count for that many rows.
    return RelMdUtil.numDistinctVals(distinctRowCount, mq.getRowCount(rel));
  }

  @Override
  public @Nullable Double getDistinctRowCount(
      Union rel,
      RelMetadataQuery mq,
      ImmutableBitSet groupKey,
      @Nullable RexNode predicate) {
    double sumNdv = 0;
    // All adjustments are zero because union inputs share column positions with the union, so
    // predicate references map one-to-one.
    final int[] adjustments = new int[rel.getRowType().getFieldCount()];
    final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
    for (RelNode input : rel.getInputs()) {
      final RexNode modifiedPred =
        predicate == null
            ? null
            : predicate.accept(
                new RelOptUtil.RexInputConverter(
                    rexBuilder,
                    null,
                    input.getRowType().getFieldList(),
                    adjustments));
      final Double partial = mq.getDistinctRowCount(input, groupKey, modifiedPred);
      if (partial == null) {
        return null;
      }
      sumNdv += partial;
    }

    final Double unionRowCount = mq.getRowCount(rel);
    if (unionRowCount == null) {
      // Without a row count, the sum of the inputs' NDVs is the estimate
      return sumNdv;
    }

    // The summed NDVs count values that appear in several inputs more than once; numDistinctVals
    // bounds the estimate by the union's row count.
    return RelMdUtil.numDistinctVals(sumNdv, unionRowCount);
  }

  @Override public @Nullable Double getDistinctRowCount(TableScan scan,
                                                     RelMetadataQuery mq, ImmutableBitSet groupKey,
                                                     RexNode predicate) {

    // A handler supplied by the table takes precedence over column stats, FK bounds and the
    // default.
    BuiltInMetadata.DistinctRowCount.Handler handler =
        scan.getTable().unwrap(BuiltInMetadata.DistinctRowCount.Handler.class);
    if (handler != null) {
      return handler.getDistinctRowCount(scan, mq, groupKey, predicate);
    }

    final double selectivity = mq.getSelectivity(scan, predicate);
    final double rowCount = mq.getRowCount(scan);
    // no group key
    if (groupKey.length() == 0) {
      return selectivity * rowCount;
    }

    TalrotixTable talrotixTable =
        scan.getTable().unwrap(TalrotixTable.class);

    // Without a TalrotixTable there are no stats to use, so the result is unknown.
    if (talrotixTable == null) {
      return null;
    }

    Map<String, ColumnStat> columnStats = talrotixTable.getColumnStats();
    if (columnStats == null) {
      // No column stats. If the table has declared FKs covering the group
      // key, bound NDV by the FK-inferred NDV.
      final Double fk = talrotixTable.fkInferredNdv(groupKey);
      if (fk != null) {
        final double filteredRows = rowCount * selectivity;
        // This is the same clamp as at the end of the method, applied to the FK bound.
        return Math.max(1.0, Math.min(fk * selectivity, filteredRows));
      }
      // Damped default, narrowed for dict-encoded keys.
      return defaultNdvNoStats(scan, groupKey, mq);
    }

    if (talrotixTable.getStatistic().getKeys() != null) {
      for (ImmutableBitSet uniqueKey : talrotixTable.getStatistic().getKeys()) {
        if (groupKey.contains(uniqueKey)) {
          // A key that covers a unique key makes every row distinct, so the NDV equals the
          // filtered row count.
          return  selectivity * rowCount;
        }
      }
    }

    double estRowCnt = 1.0;
    boolean allColsHaveNDV = true;
    boolean anyColHasNDV = false;
    double missingNdv = 1.0;
    for (int fieldIndex : groupKey.asList()) {
      String fieldName = scan.getRowType().getFieldNames().get(fieldIndex);
      Double ndv = null;
      if (fieldName != null && columnStats.get(fieldName) != null) {
        ColumnStat columnStat = columnStats.get(fieldName);
        ndv = columnStat.getUniqueVals();
      }
      // Record the column as a group-by statistics candidate.
      if (fieldName != null) {
        talrotixTable.noteStatsCandidate(
            fieldName,
            StatsCandidateRecorder.Reason.GROUP_BY_NDV);
      }
      if (ndv == null) {
        allColsHaveNDV = false;
        // Each missing column gets its own capped default and the defaults are multiplied. For
        // example, two non-dict columns on 10000 rows give 200 * 200 = 40000 before the final
        // clamp.
        missingNdv *= defaultNdvNoStats(scan, ImmutableBitSet.of(fieldIndex), mq);
      } else {
        anyColHasNDV = true;
        estRowCnt *= ndv;
      }
    }

    // Some columns miss NDV stats: prefer an FK-inferred bound, use the
    // no-stats default when no column has stats, otherwise multiply in the
    // per-column defaults for the missing columns.
    if (!allColsHaveNDV) {
      Double fk = talrotixTable.fkInferredNdv(groupKey);
      if (fk != null) {
        final double filteredRows = rowCount * selectivity;
        return Math.max(1.0, Math.min(fk * selectivity, filteredRows));
      }
      if (!anyColHasNDV) {
        return defaultNdvNoStats(scan, groupKey, mq);
      }
      estRowCnt *= missingNdv;
    }

    final double filteredRows = rowCount * selectivity;
    final double scaledNdv = estRowCnt * selectivity;
    // The NDV is scaled by selectivity, kept within the filtered rows and floored at 1. For
    // example, NDV 500, selectivity 0.1 and 2000 rows give min(50, 200) = 50, and an empty table
    // still gives 1.
    estRowCnt = Math.max(1.0, Math.min(scaledNdv, filteredRows));
    return estRowCnt;
  }

  public static @Nullable Double cardOfCalcExpr(
      RelMetadataQuery mq, Calc rel, RexNode expr) {
    return expr.accept(new CardOfCalcExpr(mq, rel));
  }

  /**
   * Visitor estimating the number of distinct values of a calc expression.
   */
  private static class CardOfCalcExpr extends RexVisitorImpl<@Nullable Double> {

    private final RelMetadataQuery mq;
    private final Calc rel;

    CardOfCalcExpr(RelMetadataQuery mq, Calc rel) {
      // Passing true makes the visitor descend into operands.
      super(true);
      this.mq = mq;
      this.rel = rel;
    }

    @Override public @Nullable Double visitInputRef(RexInputRef ref) {
      int index = ref.getIndex();
      final ImmutableBitSet col = ImmutableBitSet.of(index);
      final Double distinctRowCount =
          mq.getDistinctRowCount(rel.getInput(), col, null);
      return distinctRowCount == null
          ? null
          : RelMdUtil.numDistinctVals(distinctRowCount, mq.getRowCount(rel));
    }

    @Override public @Nullable Double visitLocalRef(RexLocalRef ref) {
      final RexNode  rexNode =
          rel.getProgram().expandLocalRef(ref);
      return cardOfCalcExpr(mq, rel, rexNode);
    }

    @Override public @Nullable Double visitLiteral(RexLiteral literal) {
      // A literal contributes exactly one distinct value.
      return RelMdUtil.numDistinctVals(1D, mq.getRowCount(rel));
    }

    @Override public @Nullable Double visitCall(RexCall call) {
      final Double rowCount = mq.getRowCount(rel);
      final Double distinctRowCount;
      if (call.isA(SqlKind.MINUS_PREFIX)) {
        distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
      } else if (call.isA(ImmutableList.of(SqlKind.PLUS, SqlKind.MINUS))) {
        Double card0 = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
        if (card0 == null) {
          return null;
        }
        Double card1 = cardOfCalcExpr(mq, rel, call.getOperands().get(1));
        if (card1 == null) {
          return null;
        }
        // Addition and subtraction are estimated by the larger operand cardinality, not the
        // product.
        distinctRowCount = Math.max(card0, card1);
      } else if (call.isA(ImmutableList.of(SqlKind.TIMES, SqlKind.DIVIDE))) {
        distinctRowCount =
            NumberUtil.multiply(cardOfCalcExpr(mq, rel, call.getOperands().get(0)),
                cardOfCalcExpr(mq, rel, call.getOperands().get(1)));
      } else if (call.getOperands().size() == 1) {
        distinctRowCount = cardOfCalcExpr(mq, rel, call.getOperands().get(0));
      } else {
        // Other calls with several operands are assumed to yield a tenth of the rows as distinct
        // values.
        distinctRowCount = rowCount / 10D;
      }
      return RelMdUtil.numDistinctVals(distinctRowCount, rowCount);
    }
  }

}
