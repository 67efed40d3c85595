/*
 * Estimates the fraction of rows that survive a predicate for joins, scans, filters, calcs,
 * aggregates and planner subsets, and is plugged into the metadata system through SOURCE. A join
 * estimate splits the condition into equi-key pairs and drops pairs already implied by equalities
 * pulled up from the inputs. It then sizes the join by unique-key, PK-FK, joint composite-key or
 * per-pair key domains, and prices non-equi residuals from column min/max ranges. Scan estimates
 * merge range conjuncts per column and price equalities, SEARCH, LIKE and null tests from table
 * column statistics, combining the factors in a damped product. Filter, Calc and RelSubset
 * handlers only fold their own condition into the predicate and ask their input, so most filter
 * estimates are computed by the scan handler. Every handler first strips runtime filters, and
 * comparisons against a scaled MAX scalar subquery are priced apart from the other conjuncts.
 */
package org.apache.calcite.rel.metadata;

import com.google.common.collect.Range;
import com.talrotix.planner.ColumnStat;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.McvEntry;
import com.talrotix.planner.RuntimeFilterInjector;
import com.talrotix.planner.StatsCandidateRecorder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rules.TalrotixEquivalenceClasses;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Sarg;
import org.apache.calcite.util.TimestampString;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selectivity estimator with two jobs.
 *
 * <p><b>1. Join selectivity, key-cardinality-based.</b> Each equi-key
 * pair's selectivity is estimated as {@code 1/max(NDV_left, NDV_right)}
 * (the containment assumption), with unique-key and composite-key
 * shortcuts and damped combination of multiple keys.
 *
 * <p><b>2. Filter selectivity from column statistics.</b> Simple
 * {@code col <op> literal} comparisons, equalities, SEARCH, LIKE and
 * null tests are estimated from column min/max, NDV, null counts and
 * most-common-value lists where available; other predicates fall back
 * to Calcite's guess.
 */
public class TalrotixRelMdSelectivity extends RelMdSelectivity {

  /**
   * Written to only for the SEL[joint] and SEL[legacy] trace, when the planner settings turn on
   * metadata diagnostics.
   */
  private static final Logger logger = LoggerFactory.getLogger(TalrotixRelMdSelectivity.class);

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          new TalrotixRelMdSelectivity(),
          BuiltInMetadata.Selectivity.Handler.class);

  private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;
  /**
   * Second-precision format that parseTimestampMillis tries after the millisecond format fails.
   */
  private static final DateTimeFormatter TS_FMT_SECS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  /**
   * First format tried for timestamp stat strings; it needs exactly three fraction digits after
   * the seconds.
   */
  private static final DateTimeFormatter TS_FMT_MILLIS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  /** Floor selectivity for non-equality column-vs-column comparisons
   *  ({@code a.col < b.col}) estimated from per-column min/max. */
  private static final double MIN_COLUMN_COMPARISON_SEL = 1e-3;

  /** Fraction of the origin table's rows assumed as a join key's domain
   *  when the key has no NDV statistics. */
  private static final double JOIN_KEY_DOMAIN_FRACTION = 0.1;

  /** Minimum number of guessed conjuncts before their combined product
   *  is floored at {@link #NO_STATS_GUESS_FLOOR}. */
  static final int MIN_GUESSES_FOR_FLOOR = 3;
  /**
   * Lower bound for the combined guess factor in combineConjunctSels; e.g. four guessed conjuncts
   * of 0.1 each multiply to 0.0001, which is raised to 0.005.
   */
  static final double NO_STATS_GUESS_FLOOR = 0.005;

  /** Minimum NDV/rows ratio for {@link #isSoftUnique} to treat a join-key
   *  side as "soft-unique" for the 1/max(NDV) pair estimate. */
  private static final double SOFT_UNIQUE_RATIO = 0.99;

  /**
   * Instances normally come from SOURCE; the constructor stays open to subclasses.
   */
  protected TalrotixRelMdSelectivity() {
  }

  /**
   * Join estimate, tried in this order: unique or PK-FK sides, then joint domains for composite
   * keys, then a damped product of per-pair domains, with Calcite's estimate as the last fallback.
   * Worked PK-FK case: left unique with 1,000 rows, right 50,000 rows whose key NDV is 800; the
   * domain is max(1000, 800) = 1000, sel = 0.001, and the output is 1,000 × 50,000 × 0.001 =
   * 50,000 rows, one per FK row.
   */
  @Override
  public @Nullable Double getSelectivity(Join rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    // Runtime filters do not take part in the estimate.
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, rel.getCluster().getRexBuilder());
    // Semi-joins skip everything below and take the parent class's estimate.
    if (rel.isSemiJoin()) {
      return super.getSelectivity(rel, mq, predicate);
    }
    // No condition, or TRUE, is a cross product in which every pair of rows survives.
    if (predicate == null || predicate.isAlwaysTrue()) {
      return 1.0;
    }
    // Comparisons against a scaled MAX scalar subquery are estimated
    // separately; the rest of the predicate goes through this method again.
    ScaledMaxSplit split = splitScaledMaxComparisons(rel, mq, predicate);
    // When every conjunct matched, split.rest is null and the recursive call returns 1.0 at the
    // check above, so the result is just split.sel.
    if (split != null) {
      return clamp(split.sel * getSelectivity(rel, mq, split.rest));
    }
    // Compute selectivity from this join's condition directly.
    List<Integer> leftKeys = new ArrayList<>();
    // splitJoinCondition fills leftKeys and rightKeys with field indices local to each input, pair
    // by pair, and returns the non-equi residual.
    List<Integer> rightKeys = new ArrayList<>();
    List<Boolean> filterNulls = new ArrayList<>();
    RexNode remaining;
    // A condition that cannot be split keeps the parent estimate instead of propagating the error.
    try {
      remaining = RelOptUtil.splitJoinCondition(rel.getLeft(), rel.getRight(),
          predicate, leftKeys, rightKeys, filterNulls);
    } catch (Exception e) {
      return super.getSelectivity(rel, mq, predicate);
    }
    // Without an equality between the two sides there is no key domain to size the join by.
    if (leftKeys.isEmpty()) {
      return super.getSelectivity(rel, mq, predicate);
    }
    // Equi-keys already forced equal by predicates pulled up from the
    // inputs would only multiply in a factor the output already satisfies;
    // they are dropped before anything below sees the keys.
    boolean[] redundant = redundantEquiKeys(rel, mq, leftKeys, rightKeys);
    Double jointNdvL = null;
    Double jointNdvR = null;
    // The flags are recomputed for the reordered lists because the first pair of an equivalence
    // group is the one kept. Example: the left input guarantees a = b, the right guarantees x = y,
    // and the keys are (a, x) and (b, y); the first pair unions a with x, so the second finds b
    // and y already joined and is flagged.
    if (redundant != null) {
      // Reorder the pairs (unique keys first, then by ascending domain) so
      // that the kept key of each redundant group is the most informative.
      List<Integer> order = keyPairsByDomain(rel, mq, leftKeys, rightKeys);
      List<Integer> l = new ArrayList<>(order.size());
      List<Integer> r = new ArrayList<>(order.size());
      // order holds original pair indices; copying both lists through it keeps each left key
      // aligned with its right partner.
      for (int i : order) {
        l.add(leftKeys.get(i));
        r.add(rightKeys.get(i));
      }
      leftKeys = l;
      rightKeys = r;
      redundant = redundantEquiKeys(rel, mq, leftKeys, rightKeys);
    }
    // A non-null result after the reorder means some pairs are still redundant, and only the
    // unflagged ones go on.
    if (redundant != null) {
      List<Integer> dedupL = new ArrayList<>(leftKeys.size());
      List<Integer> dedupR = new ArrayList<>(rightKeys.size());
      for (int i = 0; i < leftKeys.size(); i++) {
        if (!redundant[i]) {
          dedupL.add(leftKeys.get(i));
          dedupR.add(rightKeys.get(i));
        }
      }
      if (dedupL.isEmpty()) {
        // Every equi-key was transitively implied; only the non-equi
        // residual carries selectivity information.
        double sel = 1.0;
        // The residual applies at full weight here, unlike in the key-based branches below.
        if (remaining != null && !remaining.isAlwaysTrue()) {
          sel *= residualSelectivity(rel, mq, remaining);
        }
        return clamp(sel);
      }
      leftKeys = dedupL;
      rightKeys = dedupR;
    }
    // Bit sets of the surviving keys, each in its own side's field numbering.
    ImmutableBitSet leftKeyBits = ImmutableBitSet.of(leftKeys);
    ImmutableBitSet rightKeyBits = ImmutableBitSet.of(rightKeys);
    Double leftCard = mq.getRowCount(rel.getLeft());
    Double rightCard = mq.getRowCount(rel.getRight());
    // Wrapper types: the metadata query may answer null.
    Boolean leftKeyUnique = null;
    Boolean rightKeyUnique = null;
    // A failing uniqueness query leaves the flag null, which every test below treats as not
    // unique.
    try {
      leftKeyUnique = mq.areColumnsUnique(rel.getLeft(), leftKeyBits);
    } catch (Throwable ignored) {
    }
    try {
      rightKeyUnique = mq.areColumnsUnique(rel.getRight(), rightKeyBits);
    } catch (Throwable ignored) {
    }
    // A side whose key NDV is practically its row count counts as unique.
    if (!Boolean.TRUE.equals(leftKeyUnique)
        && isSoftUnique(mq, rel.getLeft(), leftKeyBits, leftCard)) {
      leftKeyUnique = Boolean.TRUE;
    }
    if (!Boolean.TRUE.equals(rightKeyUnique)
        && isSoftUnique(mq, rel.getRight(), rightKeyBits, rightCard)) {
      rightKeyUnique = Boolean.TRUE;
    }
    // -1 means no joint estimate yet; any value of zero or more below sends the estimate down the
    // joint path.
    double jointSel = -1;
    // Both sides need a known positive row count for the unique and PK-FK formulas.
    if (leftCard != null && leftCard > 0 && rightCard != null && rightCard > 0) {
      if (Boolean.TRUE.equals(leftKeyUnique)
          && Boolean.TRUE.equals(rightKeyUnique)) {
        // Each key value matches at most one row on each side, so output rows are at most
        // min(left, right); e.g. 100 and 1,000 rows give 1/1000, i.e. 100 rows.
        jointSel = 1.0 / Math.max(leftCard, rightCard);
      } else if (Boolean.TRUE.equals(leftKeyUnique)) {
        // Left side is the PK side; the FK side's NDV is taken from base-column domains capped at
        // its rows, then from the PK table size, then from metadata.
        Double ndvR = keyDomainNdv(rel.getRight(), rightKeyBits, rightCard, mq);
        if (ndvR == null) {
          // Every matching FK value references a PK row, so the FK side's
          // distinct values cannot exceed the PK side's base row count.
          ndvR = fkDomainFromPkSide(rel.getLeft());
        }
        if (ndvR == null) {
          try {
            // Last resort for the FK-side NDV: Calcite's distinct-row-count metadata, with errors
            // treated as unknown.
            ndvR = mq.getDistinctRowCount(rel.getRight(), rightKeyBits, null);
          } catch (Throwable ignored) {
          }
        }
        if (ndvR != null && ndvR > 0) {
          // Whatever source produced it, the FK NDV is capped at the PK side's base table rows.
          ndvR = applyFkNdvCeiling(ndvR, rel.getLeft());
          // keyDomainNdv is called again without a row cap so pkFkDomain sees the FK column's full
          // base domain. Example: PK card 1,000, FK NDV 600, uncapped FK domain 5,000, PK base
          // table 2,000 rows; the domain is max(1000, 600) = 1000, widened to 5,000, capped to
          // 2,000, giving sel 1/2000.
          jointSel = 1.0 / pkFkDomain(leftCard, ndvR,
              keyDomainNdv(rel.getRight(), rightKeyBits, null, mq), rel.getLeft());
        }
      } else if (Boolean.TRUE.equals(rightKeyUnique)) {
        Double ndvL = keyDomainNdv(rel.getLeft(), leftKeyBits, leftCard, mq);
        if (ndvL == null) {
          // Mirror of the left-unique branch above.
          ndvL = fkDomainFromPkSide(rel.getRight());
        }
        if (ndvL == null) {
          try {
            ndvL = mq.getDistinctRowCount(rel.getLeft(), leftKeyBits, null);
          } catch (Throwable ignored) {
          }
        }
        if (ndvL != null && ndvL > 0) {
          ndvL = applyFkNdvCeiling(ndvL, rel.getRight());
          jointSel = 1.0 / pkFkDomain(rightCard, ndvL,
              keyDomainNdv(rel.getLeft(), leftKeyBits, null, mq), rel.getRight());
        }
      }
    }
    // Composite keys with no unique side: size the join by the joint
    // key domains of both sides.
    if (jointSel < 0 && leftKeys.size() > 1) {
      // Product of each side's base-column domains, clamped to that side's row count; null if any
      // key column lacks a domain.
      jointNdvL = keyDomainNdv(rel.getLeft(), leftKeyBits, leftCard, mq);
      jointNdvR = keyDomainNdv(rel.getRight(), rightKeyBits, rightCard, mq);
      if (jointNdvL == null && jointNdvR == null) {
        // Fall back to the largest per-key equivalence bound, if every
        // key has one.
        Double domain = 0.0;
        // domain starts at 0.0 and turns null at the first pair without an equivalence bound,
        // which stops the loop; otherwise it ends as the largest bound, e.g. 50 and 200 give 200.
        for (int i = 0; i < leftKeys.size() && domain != null; i++) {
          Double d = pairKeyDomain(rel, leftKeys.get(i), rightKeys.get(i), mq);
          domain = d == null ? null : Math.max(domain, d);
        }
        if (domain != null && domain > 0) {
          // The shared bound stands in for both sides' joint NDV.
          jointNdvL = jointNdvR = domain;
        }
      }
      if (jointNdvL == null) {
        try {
          jointNdvL = mq.getDistinctRowCount(rel.getLeft(), leftKeyBits, null);
        } catch (Throwable ignored) {
        }
      }
      if (jointNdvR == null) {
        try {
          jointNdvR = mq.getDistinctRowCount(rel.getRight(), rightKeyBits, null);
        } catch (Throwable ignored) {
        }
      }
      if (jointNdvL != null && jointNdvR != null && jointNdvL > 0 && jointNdvR > 0) {
        // e.g. joint NDVs of 400 and 2,500 give 1/2500; NDVs of 1 or 2 give 0.5 or more and are
        // rejected, leaving the per-pair path below.
        double sel = 1.0 / Math.max(jointNdvL, jointNdvR);
        // Implausibly large selectivities are not trusted.
        if (sel < 0.5) {
          jointSel = sel;
        }
      }
    }
    if (jointSel >= 0) {
      double sel = jointSel;
      if (remaining != null && !remaining.isAlwaysTrue()) {
        // The non-equi residual is damped so it does not reshape the
        // key-based estimate at full weight.
        sel *= Math.pow(residualSelectivity(rel, mq, remaining),
            getDampingFactor(rel));
      }
      // e.g. jointSel 0.001 with a residual of 0.04 at damping 0.5 gives 0.001 × 0.04^0.5 = 0.001
      // × 0.2 = 0.0002 before clamping.
      double result = clamp(sel);
      // estRows is the implied output size, left rows × right rows × selectivity, or null when
      // either side's count is unknown.
      if (diagnoseEnabled(rel)) {
        logger.info("SEL[joint] cond={} leftKeyUnique={} rightKeyUnique={} leftCard={} rightCard={} jointSel={} sel={} estRows={}",
            rel.getCondition(), leftKeyUnique, rightKeyUnique, leftCard, rightCard, jointSel, result,
            (leftCard == null || rightCard == null) ? null : leftCard * rightCard * result);
      }
      return result;
    }
    // Keys not joint-unique: size each equi-pair independently, then
    // combine by sorted powers d^1, d^d, d^d^2, ... — the most
    // selective predicate at full weight, each next conjunct raised
    // only to a decaying exponent.
    List<Double> rawSels = new ArrayList<>(leftKeys.size());
    int unstattedConjuncts = 0;
    for (int i = 0; i < leftKeys.size(); i++) {
      // pairDomain gives null only when no statistic, equivalence bound or origin-table size can
      // size either key.
      Double domain = pairDomain(
          rel, leftKeys.get(i), rightKeys.get(i), leftCard, rightCard, mq);
      if (domain == null) {
        // Keys with no derivable domain are charged a fixed guess below.
        unstattedConjuncts++;
        continue;
      }
      // Domains below one are raised to one so no factor exceeds 1.
      rawSels.add(1.0 / Math.max(domain, 1.0));
    }
    // Every pair lacked a domain, so there is nothing stat-based to combine.
    if (rawSels.isEmpty()) {
      return super.getSelectivity(rel, mq, predicate);
    }
    // Ascending order puts the most selective pair first, where it gets exponent 1.
    Collections.sort(rawSels);
    double damping = getDampingFactor(rel);
    double sel = 1.0;
    double exp = 1.0;
    // e.g. rawSels 0.001 and 0.01 at damping 0.5 give 0.001 × 0.01^0.5 = 0.001 × 0.1 = 0.0001.
    for (Double s : rawSels) {
      sel *= Math.pow(s, exp);
      exp *= damping;
    }
    // Stat-free conjuncts take damped turns after the stat-backed factors.
    for (int i = 0; i < unstattedConjuncts; i++) {
      // Each stat-free pair costs 0.15 at the current exponent; e.g. after one stat-backed 0.001
      // at damping 0.5 this adds 0.15^0.5 ≈ 0.387, giving about 0.00039.
      sel *= Math.pow(0.15, exp);
      exp *= damping;
    }
    if (remaining != null && !remaining.isAlwaysTrue()) {
      // The residual resumes at the next exponent step.
      sel *= Math.pow(residualSelectivity(rel, mq, remaining), exp);
    }
    double result = clamp(sel);
    if (diagnoseEnabled(rel)) {
      logger.info("SEL[legacy] cond={} leftCard={} rightCard={} rawSels={} unstatted={} sel={} estRows={}",
          rel.getCondition(), leftCard, rightCard, rawSels, unstattedConjuncts, result,
          (leftCard == null || rightCard == null) ? null : leftCard * rightCard * result);
    }
    return result;
  }

  /** Whether the planner settings ask for the SEL[joint]/SEL[legacy]
   *  estimate trace. */
  private static boolean diagnoseEnabled(Join rel) {
    try {
      Object ctx = rel.getCluster().getPlanner().getContext();
      if (!(ctx instanceof TalrotixPlannerContext)) {
        return false;
      }
      return ((TalrotixPlannerContext) ctx).getPlannerSettings().isDiagnoseMetadata();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * NDV cannot exceed the row count of its input (distinct values are a
   * subset of the rows).
   */
  private static double clampNdv(double ndv, @Nullable Double rowCount) {
    // A null or non-positive row count leaves ndv as it is; e.g. NDV 5,000 over 1,200 rows gives
    // 1,200.
    if (rowCount != null && rowCount > 0) {
      return Math.min(ndv, rowCount);
    }
    return ndv;
  }

  /**
   * When the partner side is unique on the join keys (the PK side), every
   * matching FK row references a distinct PK tuple, so the FK-side
   * distinct-value count cannot exceed the PK side's base table row count.
   *
   * @param uniqueSide the join input that is unique on the join keys
   * @return the PK side's base row count, or {@code null} when it
   *     can't be derived.
   */
  private static @Nullable Double fkDomainFromPkSide(RelNode uniqueSide) {
    // Zero or negative table row counts are treated as unknown.
    Double pkRows = baseTableRowCount(uniqueSide);
    return pkRows != null && !(pkRows <= 0) ? pkRows : null;
  }

  /** Domain of a PK-FK key pair: the larger of the PK side's rows and the
   *  FK side's NDV, widened to the FK column domain (capped by the PK
   *  side's base rows) when that is larger. */
  private static double pkFkDomain(double pkCard, double fkNdv,
      @Nullable Double fkDomainNdv, RelNode uniqueSide) {
    // The domain starts no smaller than either the PK side's rows or the FK NDV.
    double domain = Math.max(pkCard, fkNdv);
    if (fkDomainNdv != null && fkDomainNdv > domain) {
      // Widening to the FK column's base domain is itself capped by the PK base rows, and the next
      // step keeps the earlier lower bound if that cap falls below it.
      domain = applyFkNdvCeiling(fkDomainNdv, uniqueSide);
      domain = Math.max(domain, Math.max(pkCard, fkNdv));
    }
    return domain;
  }

  /** Caps an FK-side NDV at the PK side's base table row count. */
  private static double applyFkNdvCeiling(double ndv, RelNode uniqueSide) {
    // e.g. NDV 8,000 against a PK table of 5,000 rows gives 5,000; with no reachable scan the NDV
    // passes through unchanged.
    Double cap = baseTableRowCount(uniqueSide);
    return cap != null && cap > 0 && ndv > cap ? cap : ndv;
  }

  /**
   * Table row count under a chain of vertices, subsets, projects, filters, calcs and exchanges;
   * null at any other operator, at a subset without an original, or after 32 hops. Filters are
   * passed through, so this is the unfiltered table size.
   */
  private static @Nullable Double baseTableRowCount(RelNode rel) {
    RelNode cur = rel;
    // Bounded walk through row-preserving or row-reducing single-input
    // operators down to a table scan.
    for (int hop = 0; hop < 32; hop++) {
      if (cur instanceof HepRelVertex) {
        cur = ((HepRelVertex) cur).getCurrentRel();
      } else if (cur instanceof RelSubset) {
        cur = ((RelSubset) cur).getOriginal();
        if (cur == null) {
          return null;
        }
      } else if (cur instanceof TableScan) {
        RelOptTable t = ((TableScan) cur).getTable();
        return t != null ? t.getRowCount() : null;
      } else if (cur instanceof Project) {
        cur = ((Project) cur).getInput();
      } else if (cur instanceof Filter) {
        cur = ((Filter) cur).getInput();
      } else if (cur instanceof org.apache.calcite.rel.core.Calc) {
        cur = ((org.apache.calcite.rel.core.Calc) cur).getInput();
      } else if (cur instanceof Exchange) {
        cur = ((Exchange) cur).getInput();
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Distinct-value domain of the columns {@code keyBits} of {@code rel}:
   * the product of the base-column domains, clamped to {@code card}.
   * {@code null} when any key column has no usable domain.
   */
  public static @Nullable Double keyDomainNdv(RelNode rel, ImmutableBitSet keyBits,
      @Nullable Double card, RelMetadataQuery mq) {
    // e.g. key columns with domains 30 and 12 give 360, which a card of 200 lowers to 200; an
    // empty key set yields null because nothing was multiplied in.
    double prod = 1.0;
    boolean any = false;
    for (int col : keyBits) {
      Double d = baseColumnDomainNdv(rel, col, mq);
      if (d == null || d <= 0.0) {
        return null;
      }
      prod *= d;
      any = true;
    }
    return any ? clampNdv(prod, card) : null;
  }

  /** Per-column base domain; cached by the Talrotix metadata query when
   *  available. */
  private static @Nullable Double baseColumnDomainNdv(RelNode rel, int colIdx,
      RelMetadataQuery mq) {
    // Without the caching metadata query the walk below runs on every call.
    if (mq instanceof TalrotixRelMetadataQuery) {
      return ((TalrotixRelMetadataQuery) mq).getBaseColumnDomainNdv(rel, colIdx);
    }
    return baseColumnDomainNdvWalk(rel, colIdx, mq);
  }

  /**
   * Follows one column down through pass-through operators, renumbering it at each Project, Calc,
   * Join or multi-join, to a table scan whose column stats supply the unique-value count. Any
   * computed expression, out-of-range index or unsupported operator ends the walk with null.
   */
  private static @Nullable Double baseColumnDomainNdvWalk(RelNode rel, int colIdx,
      RelMetadataQuery mq) {
    RelNode cur = rel;
    int idx = colIdx;
    while (cur != null) {
      if (cur instanceof HepRelVertex) {
        cur = ((HepRelVertex) cur).getCurrentRel();
      } else if (cur instanceof RelSubset) {
        cur = ((RelSubset) cur).getOriginal();
        if (cur == null) {
          return null;
        }
      } else if (cur instanceof TableScan) {
        TableScan scan = (TableScan) cur;
        if (idx < 0 || idx >= scan.getRowType().getFieldCount()) {
          return null;
        }
        TalrotixTable kt = scan.getTable().unwrap(TalrotixTable.class);
        if (kt != null && kt.getColumnStats() != null) {
          String name = scan.getRowType().getFieldNames().get(idx);
          ColumnStat cs = kt.getColumnStats().get(name);
          if (cs != null && cs.getUniqueVals() != null
              && cs.getUniqueVals() > 0) {
            // Records that the column's NDV fed a join-key estimate.
            kt.noteStatsCandidate(name, StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
            return cs.getUniqueVals();
          }
        }
        // A column proven unique has the scan's row count as its domain.
        try {
          if (Boolean.TRUE.equals(mq.areColumnsUnique(scan, ImmutableBitSet.of(idx)))) {
            Double rc = mq.getRowCount(scan);
            if (rc != null && rc > 0) {
              return rc;
            }
          }
        } catch (Exception ignored) {
        }
        // With no usable stats and no proven uniqueness, the column is recorded as one whose
        // statistics would have helped.
        noteStatsCandidate(scan, idx, StatsCandidateRecorder.Reason.JOIN_KEY_NDV);
        return null;
      } else if (cur instanceof Project) {
        Project p = (Project) cur;
        if (idx < 0 || idx >= p.getProjects().size()) {
          return null;
        }
        RexNode proj = p.getProjects().get(idx);
        if (!(proj instanceof RexInputRef)) {
          return null;
        }
        // The column's index in the Project's input replaces its output index.
        idx = ((RexInputRef) proj).getIndex();
        cur = p.getInput();
      } else if (cur instanceof Filter) {
        cur = ((Filter) cur).getInput();
      } else if (cur instanceof Exchange) {
        cur = ((Exchange) cur).getInput();
      } else if (cur instanceof org.apache.calcite.rel.core.Calc) {
        // Only plain column references are followed through a Calc.
        org.apache.calcite.rel.core.Calc calc = (org.apache.calcite.rel.core.Calc) cur;
        if (idx >= 0 && idx < calc.getProgram().getProjectList().size()) {
          RexNode proj = calc.getProgram().expandLocalRef(
              calc.getProgram().getProjectList().get(idx));
          if (!(proj instanceof RexInputRef)) {
            return null;
          }
          idx = ((RexInputRef) proj).getIndex();
          cur = calc.getInput();
        } else {
          return null;
        }
      } else if (cur instanceof Join) {
        // Route through the join to the side carrying column idx.
        Join j = (Join) cur;
        // Join output lists left fields then right fields; e.g. with 5 left fields, column 7 is
        // right column 2.
        int leftFieldCount = j.getLeft().getRowType().getFieldCount();
        if (idx < leftFieldCount) {
          cur = j.getLeft();
        } else {
          int rightIdx = idx - leftFieldCount;
          if (rightIdx >= 0 && rightIdx < j.getRight().getRowType().getFieldCount()) {
            idx = rightIdx;
            cur = j.getRight();
          } else {
            return null;
          }
        }
      } else if (cur instanceof org.apache.calcite.rel.rules.TalrotixMultiJoin) {
        // Multi-join nodes route to the input carrying column idx.
        RelNode next = null;
        // e.g. inputs of 3 and 4 fields: column 5 skips the first input (5 − 3 = 2) and becomes
        // field 2 of the second.
        for (RelNode input : ((org.apache.calcite.rel.rules.TalrotixMultiJoin) cur).getInputs()) {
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
        cur = next;
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Marks equi-key pairs whose columns are already in one equivalence
   * class, built from the predicates pulled up from both inputs and the
   * earlier key pairs. Returns {@code null} when no pair is redundant.
   */
  private static boolean @Nullable [] redundantEquiKeys(Join rel, RelMetadataQuery mq,
      List<Integer> leftKeys, List<Integer> rightKeys) {
    int nLeft = rel.getLeft().getRowType().getFieldCount();
    int nTotal = nLeft + rel.getRight().getRowType().getFieldCount();
    // Union-find over the join's combined row: left fields at 0 to nLeft − 1, right fields shifted
    // by nLeft.
    int[] uf = new int[nTotal];
    for (int i = 0; i < nTotal; i++) {
      uf[i] = i;
    }
    // Equalities that each input already guarantees are merged in before any key pair is examined.
    TalrotixEquivalenceClasses.seedFromPulledUpPredicates(uf, mq, rel.getLeft(), 0,
        TalrotixEquivalenceClasses::extractEquiFields);
    TalrotixEquivalenceClasses.seedFromPulledUpPredicates(uf, mq, rel.getRight(), nLeft,
        TalrotixEquivalenceClasses::extractEquiFields);
    boolean[] redundant = null;
    for (int i = 0; i < leftKeys.size(); i++) {
      int a = leftKeys.get(i);
      // Right keys are local to the right input and are shifted into the combined numbering.
      int b = nLeft + rightKeys.get(i);
      // Keys outside the combined row are skipped and never flagged.
      if (a < 0 || a >= nTotal || b < 0 || b >= nTotal) {
        continue;
      }
      if (TalrotixEquivalenceClasses.find(uf, a)
          == TalrotixEquivalenceClasses.find(uf, b)) {
        if (redundant == null) {
          redundant = new boolean[leftKeys.size()];
        }
        redundant[i] = true;
      } else {
        // Unflagged pairs are unioned so that later pairs also see the equalities the earlier keys
        // introduce.
        TalrotixEquivalenceClasses.union(uf, a, b);
      }
    }
    return redundant;
  }

  /** Indices of the key pairs, unique keys first, each group ascending by
   *  pair domain (unknown domains last). */
  private static List<Integer> keyPairsByDomain(Join rel, RelMetadataQuery mq,
      List<Integer> leftKeys, List<Integer> rightKeys) {
    Double leftCard = mq.getRowCount(rel.getLeft());
    Double rightCard = mq.getRowCount(rel.getRight());
    int n = leftKeys.size();
    boolean[] unique = new boolean[n];
    double[] domain = new double[n];
    List<Integer> order = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      unique[i] = isUniqueKey(mq, rel.getLeft(), leftKeys.get(i), leftCard)
          || isUniqueKey(mq, rel.getRight(), rightKeys.get(i), rightCard);
      Double d = pairDomain(
          rel, leftKeys.get(i), rightKeys.get(i), leftCard, rightCard, mq);
      // Pairs without a domain get infinity so they sort after every known domain in their group.
      domain[i] = d == null ? Double.POSITIVE_INFINITY : d;
      order.add(i);
    }
    // Stable sort keeps the original order on ties.
    order.sort((a, b) -> unique[a] != unique[b]
        ? (unique[a] ? -1 : 1) : Double.compare(domain[a], domain[b]));
    return order;
  }

  private static boolean isUniqueKey(RelMetadataQuery mq, RelNode side, int col,
      @Nullable Double card) {
    ImmutableBitSet bits = ImmutableBitSet.of(col);
    try {
      if (Boolean.TRUE.equals(mq.areColumnsUnique(side, bits))) {
        return true;
      }
    } catch (Throwable ignored) {
    }
    return isSoftUnique(mq, side, bits, card);
  }

  /**
   * Per-key equi-join domain: {@code max} of each key's base-column
   * domain (clamped to its side's rows), or, when neither key has a
   * usable domain, the pair's equivalence bound. A side without a domain
   * uses the equivalence bound or a default fraction of its origin
   * table's rows.
   */
  private static @Nullable Double pairDomain(Join rel, int l, int r,
      @Nullable Double leftCard, @Nullable Double rightCard, RelMetadataQuery mq) {
    Double ndvL = baseColumnDomainNdv(rel.getLeft(), l, mq);
    Double ndvR = baseColumnDomainNdv(rel.getRight(), r, mq);
    boolean okL = ndvL != null && ndvL > 0;
    boolean okR = ndvR != null && ndvR > 0;
    if (okL && okR) {
      // e.g. left NDV 800 over 500 rows and right NDV 300 give max(500, 300) = 500.
      return Math.max(
          clampNdv(ndvL, leftCard), clampNdv(ndvR, rightCard));
    }
    Double pair = pairKeyDomain(rel, l, r, mq);
    if (!okL && !okR && pair != null) {
      return pair;
    }
    // A side without stats borrows the pair's equivalence bound, or else a fraction of its origin
    // table, and gets -1 when neither exists, so the max falls to the other side.
    double dL = okL ? clampNdv(ndvL, leftCard)
        : guessedDomain(pair, rel.getLeft(), l, leftCard, mq);
    double dR = okR ? clampNdv(ndvR, rightCard)
        : guessedDomain(pair, rel.getRight(), r, rightCard, mq);
    double d = Math.max(dL, dR);
    // Both sides unknown leaves -1 and the pair is treated as stat-free.
    return d > 0 ? d : null;
  }

  private static double guessedDomain(@Nullable Double pair, RelNode side, int col,
      @Nullable Double card, RelMetadataQuery mq) {
    // guessedDomain returns -1 rather than null so the caller can take a plain max of the two
    // sides.
    Double d = pair != null ? pair : defaultJoinKeyDomain(side, col, mq);
    return d == null || d <= 0 ? -1.0 : clampNdv(d, card);
  }

  /** Origin table rows × JOIN_KEY_DOMAIN_FRACTION, capped by the origin
   *  table's FK-inferred NDV when it has one. */
  private static @Nullable Double defaultJoinKeyDomain(RelNode rel, int col,
      RelMetadataQuery mq) {
    Double rows = originTableRows(rel, col, mq);
    if (rows == null) {
      return null;
    }
    // e.g. an origin table of 2,000,000 rows gives a domain of 200,000.
    double domain = rows * JOIN_KEY_DOMAIN_FRACTION;
    try {
      // The FK-inferred NDV can only lower the domain; a failing metadata lookup keeps the
      // uncapped value.
      RelColumnOrigin origin = mq.getColumnOrigin(rel, col);
      TalrotixTable kt = origin == null ? null
          : origin.getOriginTable().unwrap(TalrotixTable.class);
      Double cap = kt == null ? null
          : kt.fkInferredNdv(ImmutableBitSet.of(origin.getOriginColumnOrdinal()));
      if (cap != null) {
        domain = Math.min(domain, cap);
      }
    } catch (Throwable ignored) {
    }
    return domain;
  }

  /**
   * Selectivity of the join's non-equi residual conjuncts: column-vs-column
   * range comparisons with stats on both sides get the uniform-range
   * probability; other conjuncts keep Calcite's guess.
   */
  static double residualSelectivity(Join rel, RelMetadataQuery mq, RexNode remaining) {
    double sel = 1.0;
    // Each conjunct is multiplied in at full weight; callers apply any damping to the whole
    // product.
    for (RexNode conjunct : RelOptUtil.conjunctions(remaining)) {
      Double comparisonSel = columnComparisonSel(rel, mq, conjunct);
      sel *= comparisonSel != null
          ? comparisonSel : RelMdUtil.guessSelectivity(conjunct);
    }
    return sel;
  }

  private static @Nullable Double columnComparisonSel(Join rel, RelMetadataQuery mq,
      RexNode conjunct) {
    // Accepts only <, <=, > and >= between two columns, each optionally offset by a literal;
    // anything else returns null and takes Calcite's guess.
    if (!(conjunct instanceof RexCall)) {
      return null;
    }
    SqlKind kind = conjunct.getKind();
    if (kind != SqlKind.LESS_THAN && kind != SqlKind.LESS_THAN_OR_EQUAL
        && kind != SqlKind.GREATER_THAN && kind != SqlKind.GREATER_THAN_OR_EQUAL) {
      return null;
    }
    List<RexNode> operands = ((RexCall) conjunct).getOperands();
    ShiftedColumn lhs = shiftedColumn(rel, operands.get(0));
    ShiftedColumn rhs = shiftedColumn(rel, operands.get(1));
    // Both columns must share a stat unit; e.g. a DATE compared with a numeric column is not
    // estimated.
    if (lhs == null || rhs == null || lhs.unit != rhs.unit) {
      return null;
    }
    double[] lhsRange = columnRange(rel, mq, lhs.index);
    double[] rhsRange = columnRange(rel, mq, rhs.index);
    if (lhsRange == null || rhsRange == null) {
      return null;
    }
    // col1 + d1 < col2 + d2  <=>  col1 < col2 + (d2 - d1): shift rhs'
    // range by rhs.offset - lhs.offset.
    double shift = rhs.offset - lhs.offset;
    double[] shiftedRhs = {rhsRange[0] + shift, rhsRange[1] + shift};
    // e.g. lhs range [0, 10] and rhs [5, 15] with no offsets: P(lhs <= rhs) = 0.5 × 0.75 + 0.5 × 1
    // = 0.875, and the > form swaps the arguments to get 0.125.
    boolean lhsBelow = kind == SqlKind.LESS_THAN || kind == SqlKind.LESS_THAN_OR_EQUAL;
    // Strict and non-strict inequality estimate identically.
    double sel = lhsBelow
        ? uniformBelowProbability(lhsRange, shiftedRhs)
        : uniformBelowProbability(shiftedRhs, lhsRange);
    // Disjoint ranges would give 0; the result is kept within [0.001, 1].
    return Math.max(MIN_COLUMN_COMPARISON_SEL, Math.min(1.0, sel));
  }

  /** Unit a column's stats and offsets are expressed in: plain numbers,
   *  days for DATE, milliseconds for TIMESTAMP. */
  private enum StatUnit { NUMBER, DAY, MILLISECOND }

  /**
   * Column index in the join row plus a constant already converted into that column's stat unit.
   */
  private static final class ShiftedColumn {
    final int index;
    final double offset;
    final StatUnit unit;
    ShiftedColumn(int index, double offset, StatUnit unit) {
      this.index = index;
      this.offset = offset;
      this.unit = unit;
    }
  }

  /** A (possibly CAST-wrapped) column reference, or column ± literal
   *  (or literal + column), with the constant carried as an offset. */
  private static @Nullable ShiftedColumn shiftedColumn(Join rel, RexNode node) {
    node = RexUtil.removeCast(node);
    if (node instanceof RexInputRef) {
      int index = ((RexInputRef) node).getIndex();
      StatUnit unit = statUnit(rel, index);
      return unit == null ? null : new ShiftedColumn(index, 0, unit);
    }
    if (!(node instanceof RexCall) || ((RexCall) node).getOperands().size() != 2) {
      return null;
    }
    boolean minus;
    if (node.getKind() == SqlKind.PLUS) {
      minus = false;
    } else if (node.getKind() == SqlKind.MINUS) {
      minus = true;
    } else {
      return null;
    }
    RexNode first = RexUtil.removeCast(((RexCall) node).getOperands().get(0));
    RexNode second = RexUtil.removeCast(((RexCall) node).getOperands().get(1));
    RexInputRef ref;
    RexLiteral constant;
    if (first instanceof RexInputRef && second instanceof RexLiteral) {
      ref = (RexInputRef) first;
      constant = (RexLiteral) second;
    } else if (!minus && first instanceof RexLiteral && second instanceof RexInputRef) {
      ref = (RexInputRef) second;
      constant = (RexLiteral) first;
    } else {
      return null;
    }
    StatUnit unit = statUnit(rel, ref.getIndex());
    Double offset = unit == null ? null : offsetInUnit(constant, unit);
    if (offset == null) {
      return null;
    }
    // e.g. a DATE column minus a two-day interval literal gives offset −2.
    return new ShiftedColumn(ref.getIndex(), minus ? -offset : offset, unit);
  }

  private static @Nullable StatUnit statUnit(Join rel, int index) {
    // Types other than numeric, DATE and TIMESTAMP get null, which keeps the comparison on
    // Calcite's guess.
    SqlTypeName type = rel.getRowType().getFieldList().get(index).getType().getSqlTypeName();
    if (isNumeric(type)) {
      return StatUnit.NUMBER;
    }
    if (type == SqlTypeName.DATE) {
      return StatUnit.DAY;
    }
    if (type == SqlTypeName.TIMESTAMP) {
      return StatUnit.MILLISECOND;
    }
    return null;
  }

  /** Numbers shift numeric columns; day-time interval literals (in
   *  milliseconds) shift DATE columns in days and TIMESTAMP columns in
   *  milliseconds. */
  private static @Nullable Double offsetInUnit(RexLiteral constant, StatUnit unit) {
    SqlTypeName type = constant.getType().getSqlTypeName();
    try {
      if (unit == StatUnit.NUMBER) {
        if (!isNumeric(type)) {
          return null;
        }
        BigDecimal value = constant.getValueAs(BigDecimal.class);
        return value == null ? null : value.doubleValue();
      }
      // Year-month intervals and all non-interval literals give null for DATE and TIMESTAMP
      // columns.
      if (type.getFamily() != SqlTypeFamily.INTERVAL_DAY_TIME) {
        return null;
      }
      BigDecimal millis = constant.getValueAs(BigDecimal.class);
      if (millis == null) {
        return null;
      }
      // e.g. a 36-hour interval is 129,600,000 ms, which is 1.5 days for a DATE column.
      return unit == StatUnit.DAY ? millis.doubleValue() / 86_400_000.0 : millis.doubleValue();
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Stat min/max of a column, resolved through its column origin into
   *  the base table's TalrotixTable stats. */
  private static double @Nullable [] columnRange(Join rel, RelMetadataQuery mq, int col) {
    try {
      SqlTypeName type = rel.getRowType().getFieldList()
          .get(col).getType().getSqlTypeName();
      if (!isNumeric(type)
          && type != SqlTypeName.DATE && type != SqlTypeName.TIMESTAMP) {
        return null;
      }
      RelColumnOrigin origin = mq.getColumnOrigin(rel, col);
      // A derived column has no single base column whose stats apply.
      if (origin == null || origin.isDerived()) {
        return null;
      }
      RelOptTable table = origin.getOriginTable();
      TalrotixTable kTable = table.unwrap(TalrotixTable.class);
      if (kTable == null || kTable.getColumnStats() == null) {
        return null;
      }
      String name = table.getRowType().getFieldNames()
          .get(origin.getOriginColumnOrdinal());
      ColumnStat stat = kTable.getColumnStats().get(name);
      if (stat == null) {
        return null;
      }
      Double min = parseStatValue(stat.getMin(), type);
      Double max = parseStatValue(stat.getMax(), type);
      // Missing, unparsable or inverted min/max give no range.
      if (min == null || max == null || max < min) {
        return null;
      }
      return new double[]{min, max};
    } catch (Throwable ignored) {
      return null;
    }
  }

  /** P(a <= b) with a and b modeled as independent uniforms over their
   *  ranges, integrated with a 256-point midpoint rule over b. */
  static double uniformBelowProbability(double[] a, double[] b) {
    // A zero-width b is a point, so the answer is a's CDF at that point.
    if (b[1] <= b[0]) {
      return uniformCdf(a, b[0]);
    }
    // b is sampled at the midpoints of 256 equal slices; e.g. b = [0, 256] samples 0.5, 1.5, up to
    // 255.5.
    int steps = 256;
    double width = (b[1] - b[0]) / steps;
    double sum = 0;
    for (int i = 0; i < steps; i++) {
      sum += uniformCdf(a, b[0] + (i + 0.5) * width);
    }
    return sum / steps;
  }

  private static double uniformCdf(double[] a, double x) {
    // A zero-width a lies below x only when x is strictly greater, so equal points give 0.
    if (a[1] <= a[0]) {
      return x > a[0] ? 1.0 : 0.0;
    }
    return Math.max(0, Math.min(1, (x - a[0]) / (a[1] - a[0])));
  }

  /** Join selectivity damping factor from the planner settings, 0.5
   *  without a Talrotix planner context. */
  private static double getDampingFactor(Join rel) {
    try {
      Object ctx = rel.getCluster().getPlanner().getContext();
      if (!(ctx instanceof TalrotixPlannerContext)) {
        return 0.5;
      }
      return ((TalrotixPlannerContext) ctx).getPlannerSettings().getJoinSelDampingFactor();
    } catch (Exception ignored) {
      return 0.5;
    }
  }

  /** Smaller of the two sides' key equivalence bounds; null unless both
   *  sides have one. */
  private static @Nullable Double pairKeyDomain(
      Join rel, int l, int r, RelMetadataQuery mq) {
    // e.g. bounds of 10,000 and 1,500 give 1,500, since a matching value has to exist on both
    // sides.
    Double left = keyEquivalenceBound(rel.getLeft(), l, mq);
    Double right = keyEquivalenceBound(rel.getRight(), r, mq);
    return left == null || right == null
        ? null : Math.min(left, right);
  }

  /** Minimum origin-table row count over the column and every column the
   *  input's pulled-up predicates equate it with. */
  private static @Nullable Double keyEquivalenceBound(RelNode input,
      int col, RelMetadataQuery mq) {
    Double bound = originTableRows(input, col, mq);
    if (bound == null) {
      return null;
    }
    int n = input.getRowType().getFieldCount();
    // Union-find in the input's own field numbering, seeded only from that input's pulled-up
    // equalities.
    int[] uf = TalrotixEquivalenceClasses.newUnionFind(n);
    TalrotixEquivalenceClasses.seedFromPulledUpPredicates(uf, mq, input, 0,
        TalrotixEquivalenceClasses::extractEquiFields);
    int root = TalrotixEquivalenceClasses.find(uf, col);
    for (int c = 0; c < n; c++) {
      if (c == col || TalrotixEquivalenceClasses.find(uf, c) != root) {
        continue;
      }
      // e.g. a column from a 1,000,000-row table equated with one from a 25-row table is bounded
      // by 25.
      Double rows = originTableRows(input, c, mq);
      if (rows != null) {
        bound = Math.min(bound, rows);
      }
    }
    return bound;
  }

  /** Row count of the column's base table iff the column reads it
   *  unmodified (not derived) — else null. */
  public static @Nullable Double originTableRows(
      RelNode rel, int col, RelMetadataQuery mq) {
    try {
      RelColumnOrigin origin = mq.getColumnOrigin(rel, col);
      if (origin == null || origin.isDerived()) {
        return null;
      }
      double rows = origin.getOriginTable().getRowCount();
      // A table reporting zero rows counts as unknown.
      return rows > 0 ? rows : null;
    } catch (Throwable ignored) {
    }
    return null;
  }

  /** Filter selectivity damping factor from the planner settings, 0.75
   *  without a Talrotix planner context. */
  private static double getFilterDampingFactor(TableScan scan) {
    try {
      Object ctx = scan.getCluster().getPlanner().getContext();
      if (!(ctx instanceof TalrotixPlannerContext)) {
        return 0.75;
      }
      return ((TalrotixPlannerContext) ctx).getPlannerSettings().getFilterSelDampingFactor();
    } catch (Exception ignored) {
      return 0.75;
    }
  }

  /**
   * Fallback for node types without a more specific overload: scaled-MAX conjuncts are priced here
   * and the rest goes to the parent class.
   */
  @Override
  public @Nullable Double getSelectivity(RelNode rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, rel.getCluster().getRexBuilder());
    ScaledMaxSplit split = splitScaledMaxComparisons(rel, mq, predicate);
    if (split != null) {
      return clamp(split.sel * getSelectivity(rel, mq, split.rest));
    }
    return super.getSelectivity(rel, mq, predicate);
  }

  /** Selectivity of the scaled-MAX comparisons in a predicate and the
   *  remaining conjuncts ({@code rest}, null when none remain). */
  private static final class ScaledMaxSplit {
    final double sel;
    final @Nullable RexNode rest;

    ScaledMaxSplit(double sel, @Nullable RexNode rest) {
      this.sel = sel;
      this.rest = rest;
    }
  }

  /**
   * Splits the conjuncts into scaled-MAX comparisons, whose selectivities multiply into sel, and
   * everything else, which is AND-ed back into rest. Returns null when nothing matches, no
   * subquery map exists or the row count request is cyclic, so callers carry on without a split.
   */
  private static @Nullable ScaledMaxSplit splitScaledMaxComparisons(RelNode rel,
      RelMetadataQuery mq, @Nullable RexNode predicate) {
    if (predicate == null || predicate.isAlwaysTrue()) {
      return null;
    }
    Map<String, RelNode> ssqs = ssqMap(rel);
    if (ssqs == null || ssqs.isEmpty()) {
      return null;
    }
    double sel = 1.0;
    boolean matched = false;
    List<RexNode> rest = new ArrayList<>();
    double rows = -1;
    for (RexNode conjunct : RelOptUtil.conjunctions(predicate)) {
      // With rows 0 this call only tests the shape; the row count is fetched once, for the first
      // match.
      if (scaledMaxComparisonSel(conjunct, ssqs, 0.0) == null) {
        rest.add(conjunct);
        continue;
      }
      if (rows < 0) {
        Double r;
        try {
          r = mq.getRowCount(rel);
        } catch (CyclicMetadataException e) {
          // A cyclic row count request abandons the split rather than propagating.
          return null;
        }
        // An unknown row count becomes 0, which turns off the one-row floor in
        // scaledMaxComparisonSel.
        rows = r == null ? 0.0 : r;
      }
      sel *= scaledMaxComparisonSel(conjunct, ssqs, rows);
      matched = true;
    }
    // composeConjunction returns null for an empty list here, which is what callers read as
    // nothing left.
    return matched ? new ScaledMaxSplit(sel, RexUtil.composeConjunction(
        rel.getCluster().getRexBuilder(), rest, true)) : null;
  }

  private static @Nullable Map<String, RelNode> ssqMap(RelNode rel) {
    // Tag-to-plan map of scalar subqueries, available only under a TalrotixPlannerContext.
    Object context = rel.getCluster().getPlanner().getContext();
    return context instanceof TalrotixPlannerContext
        ? ((TalrotixPlannerContext) context).getSsqMap() : null;
  }

  /**
   * Selectivity of {@code x <op> c * (SELECT MAX(col) ...)} with
   * {@code c > 0}: the fraction above the scaled max is taken as
   * {@code (1 - c)^2} (zero for {@code c >= 1}), floored at one row.
   * Null when the conjunct is not of that shape.
   */
  public static @Nullable Double scaledMaxComparisonSel(RexNode conjunct,
      Map<String, RelNode> ssqs, double rows) {
    if (!(conjunct instanceof RexCall)) {
      return null;
    }
    SqlKind kind = conjunct.getKind();
    if (kind != SqlKind.LESS_THAN && kind != SqlKind.LESS_THAN_OR_EQUAL
        && kind != SqlKind.GREATER_THAN && kind != SqlKind.GREATER_THAN_OR_EQUAL) {
      return null;
    }
    List<RexNode> operands = ((RexCall) conjunct).getOperands();
    // The scaled MAX is looked for on the right first; found on the left, the operator is inverted
    // so kind always reads as x <op> scaled max.
    Double c = scaledMax(operands.get(1), ssqs);
    if (c == null) {
      c = scaledMax(operands.get(0), ssqs);
      if (c == null) {
        return null;
      }
      kind = invertComparison(kind);
    }
    if (c <= 0) {
      return null;
    }
    // e.g. x > 0.8 × MAX gives (0.2)² = 0.04 and x < 0.8 × MAX gives 0.96; x > 1.2 × MAX gives the
    // one-row floor 1/rows.
    double tail = c >= 1.0 ? 0.0 : (1.0 - c) * (1.0 - c);
    // Fewer than one row gives no floor.
    double oneRow = rows >= 1.0 ? 1.0 / rows : 0.0;
    double above = Math.min(1.0, Math.max(oneRow, tail));
    boolean greater = kind == SqlKind.GREATER_THAN || kind == SqlKind.GREATER_THAN_OR_EQUAL;
    return greater ? above : clamp(1.0 - above);
  }

  /** Scale factor of a MAX scalar subquery reference, alone (1), times a
   *  literal, or divided by a positive literal. */
  private static @Nullable Double scaledMax(RexNode node, Map<String, RelNode> ssqs) {
    node = stripCasts(node);
    if (isMaxSsq(node, ssqs)) {
      return 1.0;
    }
    if (node instanceof RexCall && (node.isA(SqlKind.TIMES) || node.isA(SqlKind.DIVIDE))) {
      List<RexNode> operands = ((RexCall) node).getOperands();
      RexNode a = stripCasts(operands.get(0));
      RexNode b = stripCasts(operands.get(1));
      if (node.isA(SqlKind.TIMES)) {
        Double lit = numericLiteral(a);
        if (lit != null && isMaxSsq(b, ssqs)) {
          return lit;
        }
        lit = numericLiteral(b);
        // Multiplication matches the literal on either side.
        return lit != null && isMaxSsq(a, ssqs) ? lit : null;
      }
      // e.g. MAX / 4 gives 0.25; a zero or negative divisor is not matched.
      Double divisor = numericLiteral(b);
      return divisor != null && divisor > 0 && isMaxSsq(a, ssqs)
          ? 1.0 / divisor : null;
    }
    return null;
  }

  private static RexNode stripCasts(RexNode node) {
    // Nested casts are all removed.
    while (node.isA(SqlKind.CAST)) {
      node = ((RexCall) node).getOperands().get(0);
    }
    return node;
  }

  private static @Nullable Double numericLiteral(RexNode node) {
    if (!(node instanceof RexLiteral)) {
      return null;
    }
    BigDecimal value = ((RexLiteral) node).getValueAs(BigDecimal.class);
    return value == null ? null : value.doubleValue();
  }

  /** Whether the node references a scalar subquery that is an
   *  unfiltered, ungrouped MAX aggregate. */
  private static boolean isMaxSsq(RexNode node, Map<String, RelNode> ssqs) {
    if (!(node instanceof RexCall)
        || !((RexCall) node).getOperator().getName().equals("KI_SSQ_VAR")
        || ((RexCall) node).getOperands().isEmpty()
        || !(((RexCall) node).getOperands().get(0) instanceof RexLiteral)) {
      return false;
    }
    // The first operand's string is the tag that keys the subquery map.
    String tag = ((RexLiteral) ((RexCall) node).getOperands().get(0)).getValueAs(String.class);
    RelNode ssq = tag == null ? null : ssqs.get(tag);
    // field tracks which output column of the current node carries the subquery's value as the
    // walk descends.
    int field = 0;
    while (ssq != null) {
      // Planner vertices are unwrapped to their current node before the type checks.
      ssq = ssq instanceof HepRelVertex ? ((HepRelVertex) ssq).getCurrentRel() : ssq;
      if (ssq instanceof Project) {
        RexNode expr = ((Project) ssq).getProjects().get(field);
        if (!(expr instanceof RexInputRef)) {
          return false;
        }
        field = ((RexInputRef) expr).getIndex();
        ssq = ((Project) ssq).getInput();
        continue;
      }
      if (ssq instanceof Aggregate) {
        Aggregate agg = (Aggregate) ssq;
        // A grouped aggregate is not a single scalar, and the field must map to an aggregate call.
        if (agg.getGroupCount() != 0 || field >= agg.getAggCallList().size()) {
          return false;
        }
        AggregateCall call = agg.getAggCallList().get(field);
        // A MAX with a FILTER clause does not count.
        return call.getAggregation().getKind() == SqlKind.MAX && !call.hasFilter();
      }
      return false;
    }
    return false;
  }

  @Override
  public @Nullable Double getSelectivity(TableScan scan, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, scan.getCluster().getRexBuilder());
    // Stats-based estimate first; the parent class answers when no conjunct could use statistics.
    Double s = statsAwareSelectivity(scan, mq, predicate);
    return s != null ? s : super.getSelectivity(scan, mq, predicate);
  }

  public @Nullable Double getSelectivity(RelSubset rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    // The subset's original node is asked so its own overload runs; a subset without one, or a
    // cyclic request, uses the parent class.
    RelNode original = rel.getOriginal();
    if (original == null) {
      return super.getSelectivity(rel, mq, predicate);
    }
    try {
      return mq.getSelectivity(original, predicate);
    } catch (CyclicMetadataException e) {
      return super.getSelectivity(rel, mq, predicate);
    }
  }

  @Override
  public @Nullable Double getSelectivity(Filter rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, rel.getCluster().getRexBuilder());
    // Conjuncts of the asked predicate already in the filter's condition are removed before the
    // union, so they are not counted twice, and the merged predicate is priced against the input;
    // e.g. over a scan this reaches the stats path.
    RexBuilder rb = rel.getCluster().getRexBuilder();
    RexNode effective;
    if (predicate != null && !predicate.isAlwaysTrue()) {
      RexNode diff = RelMdUtil.minusPreds(rb, predicate, rel.getCondition());
      effective = RelMdUtil.unionPreds(rb, diff, rel.getCondition());
    } else {
      effective = rel.getCondition();
    }
    return mq.getSelectivity(rel.getInput(), effective);
  }

  @Override
  public @Nullable Double getSelectivity(Calc rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, rel.getCluster().getRexBuilder());
    RexProgram program = rel.getProgram();
    RexLocalRef cond = program.getCondition();
    // A Calc without a condition only projects, so the predicate is rewritten in terms of the
    // input and passed down.
    if (cond == null) {
      RexNode pushed = predicate == null ? null : RelOptUtil.pushPastCalc(predicate, rel);
      return mq.getSelectivity(rel.getInput(), pushed);
    }
    RexNode expandedCond = program.expandLocalRef(cond);
    RexBuilder rb = rel.getCluster().getRexBuilder();
    RexNode effective;
    if (predicate != null && !predicate.isAlwaysTrue()) {
      RexNode pushedPredicate = RelOptUtil.pushPastCalc(predicate, rel);
      // When pushPastCalc yields null, only the Calc's own condition is estimated.
      if (pushedPredicate == null) {
        effective = expandedCond;
      } else {
        RexNode diff = RelMdUtil.minusPreds(rb, pushedPredicate, expandedCond);
        effective = RelMdUtil.unionPreds(rb, diff, expandedCond);
      }
    } else {
      effective = expandedCond;
    }
    return mq.getSelectivity(rel.getInput(), effective);
  }

  @Override
  public @Nullable Double getSelectivity(Aggregate rel, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    predicate = RuntimeFilterInjector.withoutRuntimeFilters(
        predicate, rel.getCluster().getRexBuilder());
    if (predicate == null || predicate.isAlwaysTrue()) {
      return 1.0;
    }
    ScaledMaxSplit split = splitScaledMaxComparisons(rel, mq, predicate);
    if (split != null) {
      return clamp(split.sel * getSelectivity(rel, mq, split.rest));
    }
    // Group columns come first in the aggregate's output, so any reference at groupCount or above
    // is an aggregate result.
    int groupCount = rel.getGroupCount();
    List<RexNode> conjuncts = RelOptUtil.conjunctions(predicate);
    double sel = 1.0;
    for (RexNode c : conjuncts) {
      // Conjuncts on aggregate results get a fixed low guess.
      if (conjunctReferencesAggregatedColumn(c, groupCount)) {
        // e.g. HAVING SUM(x) > 10 AND g = 3 gives 0.05 × Calcite's 0.15 equality guess = 0.0075.
        sel *= 0.05;
        continue;
      }
      sel *= RelMdUtil.guessSelectivity(c);
    }
    return clamp(sel);
  }

  private static boolean conjunctReferencesAggregatedColumn(RexNode conjunct, int groupCount) {
    boolean[] hit = {false};
    // The visitor is deep, so references nested inside calls are found too.
    conjunct.accept(new RexVisitorImpl<Void>(true) {
      @Override
      public Void visitInputRef(RexInputRef ref) {
        if (ref.getIndex() >= groupCount) {
          hit[0] = true;
        }
        return null;
      }
    });
    return hit[0];
  }

  /** Stats-based selectivity of a scan predicate, or null when no
   *  conjunct could use statistics. Range conjuncts on one column are
   *  merged into a single interval first. */
  private @Nullable Double statsAwareSelectivity(TableScan scan, RelMetadataQuery mq,
      @Nullable RexNode predicate) {
    if (predicate == null || predicate.isAlwaysTrue()) {
      return 1.0;
    }
    List<RexNode> conjuncts = RelOptUtil.conjunctions(predicate);
    Map<Integer, RangeBound> ranges = new HashMap<>();
    boolean[] consumedByRange = new boolean[conjuncts.size()];
    // First pass: range conjuncts against a literal are merged per column and marked so the second
    // pass skips them.
    for (int i = 0; i < conjuncts.size(); i++) {
      RangeOp r = parseRangeConjunct(conjuncts.get(i));
      if (r != null) {
        // e.g. c > 5 AND c < 20 AND c >= 8 merge to a lower bound of 8 and an upper bound of 20 on
        // c.
        RangeBound b = ranges.computeIfAbsent(r.colIdx, k -> new RangeBound());
        b.merge(r);
        consumedByRange[i] = true;
      }
    }
    List<Double> sels = new ArrayList<>(conjuncts.size());
    List<Double> guesses = new ArrayList<>();
    boolean usedStats = false;
    for (Map.Entry<Integer, RangeBound> e : ranges.entrySet()) {
      Double s = combinedRangeSel(scan, e.getKey(), e.getValue());
      if (s != null) {
        sels.add(s);
        usedStats = true;
        continue;
      }
      // A merged range on a column without usable stats adds a 0.5 guess for each bound it has.
      if (e.getValue().lower != null) {
        guesses.add(0.5);
      }
      if (e.getValue().upper != null) {
        guesses.add(0.5);
      }
    }
    for (int i = 0; i < conjuncts.size(); i++) {
      if (consumedByRange[i]) {
        continue;
      }
      RexNode c = conjuncts.get(i);
      // Null tests are priced from null counts before the other estimators.
      Double nullSel = nullTestSel(scan, c);
      if (nullSel != null) {
        sels.add(nullSel);
        usedStats = true;
        continue;
      }
      Double s = conjunctSel(scan, mq, c);
      // NOT p is priced as 1 − sel(p); e.g. NOT (col = 'x') with 0.02 gives 0.98.
      if (s == null && c.isA(SqlKind.NOT)) {
        RexNode operand = ((RexCall) c).getOperands().get(0);
        Double inner = conjunctSel(scan, mq, operand);
        if (inner != null) {
          s = clamp(1.0 - inner);
          c = operand;
        }
      }
      if (s != null) {
        (isGuessedConjunct(scan, c) ? guesses : sels).add(s);
        usedStats = true;
      } else {
        guesses.add(RelMdUtil.guessSelectivity(c));
      }
    }
    // Without a single stats-backed conjunct the result is null and the parent class's estimate is
    // used.
    return usedStats
        ? clamp(combineConjunctSels(sels, guesses, getFilterDampingFactor(scan)))
        : null;
  }

  /** Guesses multiply undamped into one factor (floored once there are
   *  enough of them), which then joins the stat-backed factors in a
   *  damped product. */
  static double combineConjunctSels(List<Double> sels, List<Double> guesses, double damping) {
    List<Double> all = new ArrayList<>(sels);
    if (!guesses.isEmpty()) {
      // Damping 1.0 makes this a plain product of the guesses.
      double g = dampedProduct(guesses, 1.0);
      if (guesses.size() >= MIN_GUESSES_FOR_FLOOR) {
        g = Math.max(g, NO_STATS_GUESS_FLOOR);
      }
      // e.g. sels [0.1, 0.5] and guesses [0.25, 0.5, 0.5] at damping 0.75: the guesses give
      // 0.0625, above the floor; then 0.0625 × 0.1^0.75 × 0.5^0.5625 ≈ 0.0075.
      all.add(g);
    }
    return dampedProduct(all, damping);
  }

  private @Nullable Double conjunctSel(TableScan scan, RelMetadataQuery mq, RexNode c) {
    // Equality, then SEARCH, then LIKE; the first estimator that recognizes the conjunct decides.
    Double s = equalityLiteralSel(scan, mq, c);
    if (s == null) {
      s = sargSel(scan, mq, c);
    }
    if (s == null) {
      s = likeSel(scan, mq, c);
    }
    return s;
  }

  /** A single-column conjunct whose NDV is only a default counts as a guess. */
  private static boolean isGuessedConjunct(TableScan scan, RexNode conjunct) {
    ImmutableBitSet cols = RelOptUtil.InputFinder.bits(conjunct);
    return cols.cardinality() == 1 && TalrotixRelMdDistinctRowCount.usesDefaultNdv(scan, cols);
  }

  private static @Nullable Double nullTestSel(TableScan scan, RexNode conjunct) {
    boolean isNull = conjunct.isA(SqlKind.IS_NULL);
    if (!isNull && !conjunct.isA(SqlKind.IS_NOT_NULL)) {
      return null;
    }
    RexNode op = ((RexCall) conjunct).getOperands().get(0);
    // Only a bare column is priced; an expression returns null.
    if (!(op instanceof RexInputRef)) {
      return null;
    }
    ColumnStat stat = columnStat(scan, ((RexInputRef) op).getIndex());
    if (stat == null || stat.getNumNulls() == null || stat.getCount() == null
        || stat.getCount() <= 0) {
      return null;
    }
    // e.g. 50 nulls in 1,000 rows give 0.05 for IS NULL and 0.95 for IS NOT NULL.
    double nullFrac = Math.min(1.0, stat.getNumNulls().doubleValue() / stat.getCount().doubleValue());
    return clamp(isNull ? nullFrac : 1.0 - nullFrac);
  }

  /** Product of the selectivities sorted ascending, each raised to an
   *  exponent that decays by {@code damping}. */
  static double dampedProduct(List<Double> sels, double damping) {
    List<Double> sorted = new ArrayList<>(sels);
    Collections.sort(sorted);
    double sel = 1.0;
    double exp = 1.0;
    // e.g. [0.5, 0.2] at damping 0.5 sorts to 0.2 × 0.5^0.5 ≈ 0.141; damping 1 gives the plain
    // product.
    for (Double s : sorted) {
      sel *= Math.pow(s, exp);
      exp *= damping;
    }
    return sel;
  }

  /** SEARCH over a column: point sets by NDV, ranges by the column's
   *  min/max. */
  private @Nullable Double sargSel(TableScan scan, RelMetadataQuery mq, RexNode conjunct) {
    if (!conjunct.isA(SqlKind.SEARCH) || !(conjunct instanceof RexCall)) {
      return null;
    }
    RexCall call = (RexCall) conjunct;
    if (call.getOperands().size() != 2) {
      return null;
    }
    RexNode op0 = call.getOperands().get(0);
    RexNode op1 = call.getOperands().get(1);
    if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexLiteral)) {
      return null;
    }
    int colIdx = ((RexInputRef) op0).getIndex();
    Object sargVal = ((RexLiteral) op1).getValue();
    if (!(sargVal instanceof Sarg)) {
      return null;
    }
    Sarg<?> sarg = (Sarg<?>) sargVal;
    // A pure point set such as IN (1, 2, 3) over NDV 60 gives 3/60 = 0.05; without an NDV the
    // points go through the range loop as zero-width ranges.
    if (sarg.pointCount > 0 && sarg.isPoints()) {
      Double ndv = mq.getDistinctRowCount(scan, ImmutableBitSet.of(colIdx), null);
      if (ndv != null && ndv > 0) {
        return clamp(sarg.pointCount / ndv);
      }
    }
    ColumnStat stat = columnStat(scan, colIdx);
    noteStatsCandidate(scan, colIdx, StatsCandidateRecorder.Reason.FILTER_RANGE);
    if (stat == null) {
      return null;
    }
    RelDataType type = scan.getRowType().getFieldList().get(colIdx).getType();
    SqlTypeName tn = type.getSqlTypeName();
    Double minV = parseStatValue(stat.getMin(), tn);
    Double maxV = parseStatValue(stat.getMax(), tn);
    if (minV == null || maxV == null || maxV <= minV) {
      return null;
    }
    double totalRange = maxV - minV;
    double sel = 0.0;
    // Each range is clipped to the stat range and their shares are summed; e.g. min 0, max 100,
    // ranges [10, 20] and [50, ∞) give 0.1 + 0.5 = 0.6.
    for (Range<?> r : sarg.rangeSet.asRanges()) {
      Double lo = r.hasLowerBound() ? comparableAsDouble(r.lowerEndpoint()) : minV;
      Double up = r.hasUpperBound() ? comparableAsDouble(r.upperEndpoint()) : maxV;
      // Endpoints that cannot be read as numbers, such as strings, give no estimate.
      if (lo == null || up == null) {
        return null;
      }
      double effLo = Math.max(lo, minV);
      double effUp = Math.min(up, maxV);
      // An empty or single-point range is charged one value's share.
      sel += effUp <= effLo ? oneValueShare(stat)
          : Math.max(oneValueShare(stat), (effUp - effLo) / totalRange);
    }
    return clamp(sel);
  }

  /** LIKE over a column: a wildcard-free pattern is an equality; otherwise
   *  the pattern is matched against the MCV list, with the unmatched tail
   *  assumed to match at the MCV hit rate; without MCVs, a fixed guess. */
  private @Nullable Double likeSel(TableScan scan, RelMetadataQuery mq, RexNode conjunct) {
    if (!(conjunct instanceof RexCall) || !conjunct.isA(SqlKind.LIKE)) {
      return null;
    }
    RexCall call = (RexCall) conjunct;
    if (call.getOperands().size() < 2) {
      return null;
    }
    RexNode op0 = call.getOperands().get(0);
    RexNode op1 = call.getOperands().get(1);
    if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexLiteral)) {
      return null;
    }
    Object patObj = ((RexLiteral) op1).getValue();
    // A null pattern literal is priced at zero.
    if (patObj == null) {
      return 0.0;
    }
    String pattern = patObj instanceof NlsString ? ((NlsString) patObj).getValue() : patObj.toString();
    String escape = null;
    if (call.getOperands().size() >= 3 && call.getOperands().get(2) instanceof RexLiteral) {
      Object eo = ((RexLiteral) call.getOperands().get(2)).getValue();
      escape = eo instanceof NlsString ? ((NlsString) eo).getValue() : eo == null ? null : eo.toString();
    }
    int colIdx = ((RexInputRef) op0).getIndex();
    // A lone % is priced at 1.
    if (pattern.equals("%")) {
      return 1.0;
    }
    // An empty pattern is priced at zero.
    if (pattern.isEmpty()) {
      return 0.0;
    }
    boolean hasPercent = pattern.indexOf('%') >= 0;
    boolean hasUnderscore = pattern.indexOf('_') >= 0;
    boolean hasEscape = escape != null && pattern.contains(escape);
    // A pattern with no wildcards and no escape character is an equality; e.g. 'abc' listed in the
    // MCVs with frequency 40 of 1,000 rows gives 0.04, otherwise 1/NDV.
    if (!hasPercent && !hasUnderscore && !hasEscape) {
      ColumnStat stat = columnStat(scan, colIdx);
      noteStatsCandidate(scan, colIdx, StatsCandidateRecorder.Reason.FILTER_EQUALITY);
      if (stat != null && stat.getCount() != null && stat.getCount() > 0
          && stat.getUniqueVals() != null && stat.getUniqueVals() > 0) {
        McvEntry hit = stat.findMcv(pattern);
        double sel;
        if (hit != null) {
          sel = hit.getFrequency() / stat.getCount();
        } else {
          sel = 1.0 / stat.getUniqueVals();
        }
        return clamp(sel);
      }
      return null;
    }
    ColumnStat stat = columnStat(scan, colIdx);
    noteStatsCandidate(scan, colIdx, StatsCandidateRecorder.Reason.FILTER_LIKE);
    if (stat != null && stat.getCount() != null && stat.getCount() > 0
        && stat.getUniqueVals() != null && stat.getUniqueVals() > 0
        && !stat.getMcv().isEmpty()) {
      try {
        Pattern re = compileLikePattern(pattern, escape);
        double mcvHitMass = 0.0;
        int mcvHitCount = 0;
        int mcvTotal = stat.getMcv().size();
        // e.g. 1,000 rows, MCVs a:300, b:200, ab:100, c:50, d:50 (sum 700); 'a%' hits a and ab for
        // 400 rows and a hit rate of 2/5; the tail adds 300 × 0.4 = 120, giving 520/1000 = 0.52.
        for (McvEntry m : stat.getMcv()) {
          if (re.matcher(m.getValue()).matches()) {
            mcvHitMass += m.getFrequency();
            mcvHitCount++;
          }
        }
        double count = stat.getCount();
        double mcvSum = stat.mcvFrequencySum();
        double tailMass = count - mcvSum;
        double mcvMatchRate = mcvTotal > 0 ? (double) mcvHitCount / mcvTotal : 0.0;
        double tailEstimate = tailMass * mcvMatchRate;
        double total = mcvHitMass + tailEstimate;
        double sel = total / count;
        // No match anywhere is priced at half of one value's share.
        if (sel <= 0.0) {
          sel = 1.0 / (2.0 * stat.getUniqueVals());
        }
        return clamp(sel);
      } catch (Exception ignored) {
      }
    }
    // Without MCV statistics, or when the regex cannot be built, a prefix pattern such as 'abc%'
    // gets 0.05 and every other wildcard pattern 0.005.
    boolean startsWild = pattern.charAt(0) == '%' || pattern.charAt(0) == '_';
    boolean endsWild = pattern.charAt(pattern.length() - 1) == '%'
        || pattern.charAt(pattern.length() - 1) == '_';
    double sel;
    if (!startsWild && endsWild) {
      sel = 0.05;
    } else {
      sel = 0.005;
    }
    return sel;
  }

  /** Translates a SQL LIKE pattern into an anchored regular expression. */
  private static Pattern compileLikePattern(String like, @Nullable String escape) {
    StringBuilder sb = new StringBuilder("^");
    // '\0' stands for no escape character.
    char esc = escape != null && !escape.isEmpty() ? escape.charAt(0) : '\0';
    for (int i = 0; i < like.length(); i++) {
      char ch = like.charAt(i);
      // The escape character makes the next character literal; an escape at the very end is quoted
      // as itself.
      if (esc != '\0' && ch == esc && i + 1 < like.length()) {
        i++;
        char next = like.charAt(i);
        sb.append(Pattern.quote(String.valueOf(next)));
      } else if (ch == '%') {
        sb.append(".*");
      } else if (ch == '_') {
        sb.append('.');
      } else {
        sb.append(Pattern.quote(String.valueOf(ch)));
      }
    }
    sb.append('$');
    // DOTALL lets % and _ match line terminators too; e.g. 'a\_b%' with escape '\' matches a, a
    // literal underscore, b, then anything.
    return Pattern.compile(sb.toString(), Pattern.DOTALL);
  }

  /** Numbers as is, dates as days and timestamps as milliseconds since
   *  the epoch. */
  private static @Nullable Double comparableAsDouble(Object o) {
    // The units match parseStatValue so Sarg endpoints compare directly with stat min/max; strings
    // and other types give null.
    if (o instanceof BigDecimal) {
      return ((BigDecimal) o).doubleValue();
    }
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    if (o instanceof DateString) {
      return (double) ((DateString) o).getDaysSinceEpoch();
    }
    if (o instanceof TimestampString) {
      return (double) ((TimestampString) o).getMillisSinceEpoch();
    }
    return null;
  }

  /** Fraction of the column's min/max range covered by the merged bounds,
   *  at least one value's share. */
  private @Nullable Double combinedRangeSel(TableScan scan, int colIdx, RangeBound bound) {
    ColumnStat stat = columnStat(scan, colIdx);
    noteStatsCandidate(scan, colIdx, StatsCandidateRecorder.Reason.FILTER_RANGE);
    if (stat == null) {
      return null;
    }
    RelDataType type = scan.getRowType().getFieldList().get(colIdx).getType();
    SqlTypeName tn = type.getSqlTypeName();
    Double minV = parseStatValue(stat.getMin(), tn);
    Double maxV = parseStatValue(stat.getMax(), tn);
    if (minV == null || maxV == null || maxV <= minV) {
      return null;
    }
    double range = maxV - minV;
    // A missing bound defaults to the stat edge, and strictness is not distinguished.
    Double low = bound.lower != null ? literalAsDouble(bound.lower, tn) : minV;
    Double upp = bound.upper != null ? literalAsDouble(bound.upper, tn) : maxV;
    if (low == null || upp == null) {
      return null;
    }
    double effLow = Math.max(low, minV);
    double effUpp = Math.min(upp, maxV);
    double floor = oneValueShare(stat);
    if (effUpp <= effLow) {
      return floor;
    }
    // e.g. min 0, max 200 and bounds 50 to 100 give 0.25; bounds wholly outside the stat range
    // give one value's share.
    return Math.max(floor, clamp((effUpp - effLow) / range));
  }

  private static double oneValueShare(ColumnStat stat) {
    Double ndv = stat.getUniqueVals();
    // 1/NDV for an NDV above one; otherwise 1e-12.
    return ndv != null && ndv > 1.0 ? 1.0 / ndv : 1e-12;
  }

  /** {@code col <op> literal} or {@code literal <op> col}, normalized to
   *  the column on the left. */
  private static @Nullable RangeOp parseRangeConjunct(RexNode conjunct) {
    SqlKind kind = conjunct.getKind();
    if (kind != SqlKind.LESS_THAN && kind != SqlKind.LESS_THAN_OR_EQUAL
        && kind != SqlKind.GREATER_THAN && kind != SqlKind.GREATER_THAN_OR_EQUAL) {
      return null;
    }
    if (!(conjunct instanceof RexCall)) {
      return null;
    }
    RexCall call = (RexCall) conjunct;
    if (call.getOperands().size() != 2) {
      return null;
    }
    RexNode op0 = call.getOperands().get(0);
    RexNode op1 = call.getOperands().get(1);
    int colIdx;
    RexLiteral lit;
    // Only a bare column against a bare literal is taken; a cast-wrapped column or literal is left
    // for the other estimators.
    if (op0 instanceof RexInputRef && op1 instanceof RexLiteral) {
      colIdx = ((RexInputRef) op0).getIndex();
      lit = (RexLiteral) op1;
    } else if (op1 instanceof RexInputRef && op0 instanceof RexLiteral) {
      colIdx = ((RexInputRef) op1).getIndex();
      lit = (RexLiteral) op0;
      // e.g. 5 < c is recorded as c > 5.
      kind = invertComparison(kind);
    } else {
      return null;
    }
    return new RangeOp(colIdx, kind, lit);
  }

  private static final class RangeOp {
    /**
     * Column on the left, operator already inverted if the operands were swapped.
     */
    final int colIdx;
    final SqlKind kind;
    final RexLiteral lit;

    RangeOp(int colIdx, SqlKind kind, RexLiteral lit) {
      this.colIdx = colIdx;
      this.kind = kind;
      this.lit = lit;
    }
  }

  /** Tightest lower and upper literal bounds seen for one column. */
  private static final class RangeBound {
    @Nullable RexLiteral lower;
    @Nullable RexLiteral upper;

    void merge(RangeOp r) {
      switch (r.kind) {
        case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
          // Keeps the larger lower bound; an equal or smaller new bound leaves the earlier one, so
          // x > 5 and x >= 5 give the same bound.
          if (lower != null && compareLits(r.lit, lower) <= 0) {
            break;
          }
          lower = r.lit;
          break;
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
          // Keeps the smaller upper bound, with ties again keeping the earlier one.
          if (upper != null && compareLits(r.lit, upper) >= 0) {
            break;
          }
          upper = r.lit;
          break;
        default:
          break;
      }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static int compareLits(RexLiteral a, RexLiteral b) {
      Comparable av = a.getValue();
      Comparable bv = b.getValue();
      // Incomparable or null values compare equal, so the first bound seen is kept.
      if (av == null || bv == null) {
        return 0;
      }
      try {
        return av.compareTo(bv);
      } catch (Exception ignored) {
        return 0;
      }
    }
  }

  /** {@code col = value}: MCV frequency when the value is a common one,
   *  otherwise the tail share; without MCVs, 1/NDV raised to the mode
   *  frequency share; without stats, 1/NDV from metadata. */
  private @Nullable Double equalityLiteralSel(TableScan scan, RelMetadataQuery mq,
      RexNode conjunct) {
    if (!(conjunct instanceof RexCall) || !conjunct.isA(SqlKind.EQUALS)) {
      return null;
    }
    RexCall call = (RexCall) conjunct;
    if (call.getOperands().size() != 2) {
      return null;
    }
    // The value side may be a literal, a scalar subquery variable or a dynamic parameter; only a
    // literal can be looked up in the MCVs.
    int colIdx = colIndexOpposite(call);
    if (colIdx < 0) {
      return null;
    }
    ColumnStat stat = columnStat(scan, colIdx);
    noteStatsCandidate(scan, colIdx, StatsCandidateRecorder.Reason.FILTER_EQUALITY);
    if (stat != null) {
      Double ndv = stat.getUniqueVals();
      Double count = stat.getCount();
      Double modeFreq = stat.getModeFrequency();
      if (ndv != null && ndv > 0 && count != null && count > 0) {
        List<McvEntry> mcv = stat.getMcv();
        if (!mcv.isEmpty()) {
          String litStr = literalAsStatString(call);
          // A non-literal value, or one that cannot be rendered, skips the MCV lookup and uses the
          // uniform or mode estimate below.
          if (litStr != null) {
            McvEntry hit = stat.findMcv(litStr);
            if (hit != null) {
              return clamp(hit.getFrequency() / count);
            }
            // e.g. NDV 100, 10 MCVs summing 600 of 1,000 rows: 400 tail rows over 90 values ≈ 4.44
            // rows, capped at the least MCV frequency, then divided by 1,000 ≈ 0.0044.
            double tailValues = ndv - mcv.size();
            double tailRows = count - stat.mcvFrequencySum();
            if (tailValues >= 1.0 && tailRows > 0.0) {
              double leastMcv = Double.MAX_VALUE;
              for (McvEntry e : mcv) {
                leastMcv = Math.min(leastMcv, e.getFrequency());
              }
              return clamp(Math.min(tailRows / tailValues, leastMcv) / count);
            }
          }
        }
        // e.g. NDV 50 gives 0.02, raised to 0.12 when the mode covers 120 of 1,000 rows.
        double uniformSel = 1.0 / ndv;
        if (modeFreq != null && modeFreq > 0) {
          return Math.max(uniformSel, modeFreq / count);
        }
        return uniformSel;
      }
    }
    // Without usable column stats, 1/NDV from the distinct-row-count metadata; an unknown or
    // non-positive NDV gives null.
    Double ndv = mq.getDistinctRowCount(scan, ImmutableBitSet.of(colIdx), null);
    if (ndv != null && !(ndv <= 0)) {
      return 1.0 / ndv;
    }
    return null;
  }

  /** The equality's literal rendered the way column stats store values. */
  private static @Nullable String literalAsStatString(RexCall call) {
    RexNode op0 = call.getOperands().get(0);
    RexNode op1 = call.getOperands().get(1);
    RexLiteral lit = null;
    if (op0 instanceof RexInputRef && op1 instanceof RexLiteral) {
      lit = (RexLiteral) op1;
    } else if (op1 instanceof RexInputRef && op0 instanceof RexLiteral) {
      lit = (RexLiteral) op0;
    }
    if (lit == null) {
      return null;
    }
    Object value = lit.getValue();
    if (value == null) {
      return null;
    }
    SqlTypeName tn = lit.getType().getSqlTypeName();
    if (tn == SqlTypeName.DATE && value instanceof DateString) {
      return value.toString();
    }
    if (tn == SqlTypeName.TIMESTAMP && value instanceof TimestampString) {
      return value.toString();
    }
    if (value instanceof NlsString) {
      return ((NlsString) value).getValue();
    }
    // toPlainString avoids exponent notation, e.g. 1E+3 is rendered as 1000.
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    return value.toString();
  }

  /** Index of the column compared against a value, or -1. */
  private static int colIndexOpposite(RexCall call) {
    RexNode op0 = call.getOperands().get(0);
    RexNode op1 = call.getOperands().get(1);
    // Returns -1 when neither operand is a bare column facing a value.
    if (op0 instanceof RexInputRef && isValue(op1)) {
      return ((RexInputRef) op0).getIndex();
    }
    if (op1 instanceof RexInputRef && isValue(op0)) {
      return ((RexInputRef) op1).getIndex();
    }
    return -1;
  }

  /** Literal, scalar subquery variable or dynamic parameter. */
  private static boolean isValue(RexNode node) {
    // Cast-wrapped literals count as literals.
    if (RexUtil.isLiteral(node, true)) {
      return true;
    }
    // Only one CAST layer is removed before looking for a subquery variable.
    if (node.isA(SqlKind.CAST)) {
      node = ((RexCall) node).getOperands().get(0);
    }
    if (node instanceof RexCall && ((RexCall) node).getOperator().getName().equals("KI_SSQ_VAR")) {
      return true;
    }
    return node instanceof RexDynamicParam;
  }

  private static SqlKind invertComparison(SqlKind k) {
    // Mirrors the operator for swapped operands; other kinds come back unchanged.
    switch (k) {
      case GREATER_THAN:
        return SqlKind.LESS_THAN;
      case GREATER_THAN_OR_EQUAL:
        return SqlKind.LESS_THAN_OR_EQUAL;
      case LESS_THAN:
        return SqlKind.GREATER_THAN;
      case LESS_THAN_OR_EQUAL:
        return SqlKind.GREATER_THAN_OR_EQUAL;
      default:
        return k;
    }
  }

  private static @Nullable ColumnStat columnStat(TableScan scan, int colIdx) {
    TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
    if (table == null) {
      return null;
    }
    Map<String, ColumnStat> stats = table.getColumnStats();
    if (stats == null) {
      return null;
    }
    // Stats are keyed by the scan's field name.
    String name = scan.getRowType().getFieldNames().get(colIdx);
    return stats.get(name);
  }

  /** Records that the column's statistics would have been used. */
  private static void noteStatsCandidate(TableScan scan, int colIdx,
      StatsCandidateRecorder.Reason reason) {
    // Out-of-range indexes and tables without statistics record nothing.
    if (colIdx < 0 || colIdx >= scan.getRowType().getFieldCount()) {
      return;
    }
    TalrotixTable table = scan.getTable().unwrap(TalrotixTable.class);
    if (table == null) {
      return;
    }
    table.noteStatsCandidate(scan.getRowType().getFieldNames().get(colIdx), reason);
  }

  /** A single key column whose base domain nearly covers its base table
   *  and whose NDV nearly equals the side's row count. */
  static boolean isSoftUnique(RelMetadataQuery mq, RelNode side, ImmutableBitSet keyBits,
      @Nullable Double sideCard) {
    if (sideCard == null || sideCard <= 0 || keyBits == null || keyBits.isEmpty()) {
      return false;
    }
    // Every key column must have a base domain.
    if (keyDomainNdv(side, keyBits, sideCard, mq) == null) {
      return false;
    }
    if (keyBits.cardinality() != 1) {
      return false;
    }
    Double domainNdv = keyDomainNdv(side, keyBits, null, mq);
    Double baseRows = baseTableRowCount(side);
    if (domainNdv == null || baseRows == null || baseRows <= 0
        || domainNdv < SOFT_UNIQUE_RATIO * baseRows) {
      return false;
    }
    Double ndv = null;
    try {
      ndv = mq.getDistinctRowCount(side, keyBits, null);
    } catch (Throwable ignored) {
    }
    return ndv != null && ndv >= SOFT_UNIQUE_RATIO * sideCard;
  }

  private static @Nullable ColumnStat findBaseColumnStat(RelNode rel, int colIdx) {
    // Follows a column through up to 16 Calc or Filter nodes to a scan; a computed expression or
    // any other operator gives null.
    for (int hop = 0; hop < 16; hop++) {
      if (rel instanceof TableScan) {
        return columnStat((TableScan) rel, colIdx);
      }
      if (rel instanceof Calc) {
        Calc calc = (Calc) rel;
        RexProgram program = calc.getProgram();
        RexLocalRef ref = program.getProjectList().get(colIdx);
        RexNode expr = program.expandLocalRef(ref);
        if (!(expr instanceof RexInputRef)) {
          return null;
        }
        colIdx = ((RexInputRef) expr).getIndex();
        rel = calc.getInput();
      } else if (rel instanceof Filter) {
        rel = ((Filter) rel).getInput();
      } else {
        return null;
      }
    }
    return null;
  }

  private static double modeBasedSel(RelNode side, int colIdx) {
    // Share of rows holding the column's most frequent value, e.g. a mode of 300 in 1,000 rows
    // gives 0.3; 0 when unknown.
    ColumnStat stat = findBaseColumnStat(side, colIdx);
    if (stat == null) {
      return 0.0;
    }
    Double mode = stat.getModeFrequency();
    Double count = stat.getCount();
    if (mode != null && count != null && !(count <= 0) && !(mode <= 0)) {
      return mode / count;
    }
    return 0.0;
  }

  /** Parses a stat min/max string: numbers as is, dates as epoch days,
   *  timestamps as epoch milliseconds. */
  private static @Nullable Double parseStatValue(@Nullable String s, SqlTypeName tn) {
    if (s == null || s.isEmpty()) {
      return null;
    }
    try {
      if (isNumeric(tn)) {
        return Double.parseDouble(s);
      }
      if (tn == SqlTypeName.DATE) {
        // Only the first ten characters are parsed, so a time part after the date is ignored.
        String iso = s.length() >= 10 ? s.substring(0, 10) : s;
        return (double) LocalDate.parse(iso, DATE_FMT).toEpochDay();
      }
      if (tn != SqlTypeName.TIMESTAMP && tn != SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
        return null;
      }
      // Unparsable strings throw into the catch and give null.
      return (double) parseTimestampMillis(s);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static @Nullable Double literalAsDouble(RexLiteral lit, SqlTypeName tn) {
    try {
      if (isNumeric(tn)) {
        BigDecimal bd = lit.getValueAs(BigDecimal.class);
        return bd == null ? null : bd.doubleValue();
      }
      if (tn == SqlTypeName.DATE) {
        // DATE literals read as days since the epoch and TIMESTAMP literals as milliseconds, the
        // same units parseStatValue produces.
        Integer days = lit.getValueAs(Integer.class);
        return days == null ? null : days.doubleValue();
      }
      if (tn != SqlTypeName.TIMESTAMP && tn != SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
        return null;
      }
      Long millis = lit.getValueAs(Long.class);
      return millis == null ? null : millis.doubleValue();
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Parses with milliseconds, then seconds, then as a bare date (UTC). */
  private static long parseTimestampMillis(String s) {
    // All three formats are read as UTC; if the final date parse also fails, the exception reaches
    // the caller.
    try {
      return LocalDateTime.parse(s, TS_FMT_MILLIS).toInstant(ZoneOffset.UTC).toEpochMilli();
    } catch (Exception e) {
      try {
        return LocalDateTime.parse(s, TS_FMT_SECS).toInstant(ZoneOffset.UTC).toEpochMilli();
      } catch (Exception e1) {
        return LocalDate.parse(s.substring(0, Math.min(s.length(), 10)), DATE_FMT).atStartOfDay()
            .toInstant(ZoneOffset.UTC).toEpochMilli();
      }
    }
  }

  private static boolean isNumeric(SqlTypeName tn) {
    return SqlTypeName.NUMERIC_TYPES.contains(tn);
  }

  /** Clamps to (0, 1]; NaN becomes 1. */
  private static double clamp(double sel) {
    if (Double.isNaN(sel)) {
      return 1.0;
    }
    // Zero and negatives become 1e-12 rather than 0, so a row estimate derived from the result
    // stays positive.
    if (sel <= 0.0) {
      return 1e-12;
    }
    if (sel > 1.0) {
      return 1.0;
    }
    return sel;
  }

}
