package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Correlate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Planner rule that removes dependent columns from {@code GROUP BY} keys
 * whose value is determined by the other group keys, and folds the removed
 * values back in so the output row type is unchanged.
 *
 * <p>For example,
 * <pre>{@code SELECT e.deptno, d.name, COUNT(*)
 * FROM emp AS e JOIN dept AS d ON e.deptno = d.deptno
 * GROUP BY e.deptno, d.name}</pre>
 *
 * <p>is rewritten to
 *
 * <pre>{@code SELECT e.deptno, MAX(d.name), COUNT(*)
 * FROM emp AS e JOIN dept AS d ON e.deptno = d.deptno
 * GROUP BY e.deptno}</pre>
 *
 * <p>A group key is removed when it is functionally determined (per
 * {@link RelMetadataQuery#determinesSet(RelNode, ImmutableBitSet, ImmutableBitSet)})
 * by the remaining group keys. A removed key that is a constant projection
 * is emitted as that constant; any other removed key is computed with
 * {@code MAX} over its input column, which is only done for numeric,
 * datetime and short character columns.
 */
@Value.Enclosing
public class TalrotixAggregateRemoveDependentKeysRule
    extends RelRule<TalrotixAggregateRemoveDependentKeysRule.Config>
    implements TransformationRule {

  /**
   * Maximum precision (declared length) for a character key that can be
   * folded into a {@code MAX} aggregate; longer character keys stay in the
   * group key.
   */
  private static final int MAX_STRING_PRECISION = 256;

  /** Creates a TalrotixAggregateRemoveDependentKeysRule. */
  protected TalrotixAggregateRemoveDependentKeysRule(Config config) {
    // Construction only; the operand and its predicate come from Config.
    super(config);
  }

  @Override public void onMatch(RelOptRuleCall call) {
    final Aggregate aggregate = call.rel(0);
    // Grouping sets are skipped, and with a single key there is nothing to keep once it is
    // removed.
    if (!Aggregate.isSimple(aggregate) || aggregate.getGroupCount() <= 1) {
      return;
    }
    final RelNode input = aggregate.getInput();
    // Only rely on the functional dependencies reported by metadata when the
    // input is built from node types for which they can be trusted; decline
    // the rewrite otherwise.
    if (!hasSoundDependencies(input)) {
      return;
    }
    final RelMetadataQuery mq = call.getMetadataQuery();
    final List<Integer> groupKeys = aggregate.getGroupSet().asList();
    // Consider wide keys first so they are the first to be removed.
    final List<Integer> candidates = new ArrayList<>(groupKeys);
    // Widest keys come first so they are tried for removal first; List.sort is stable, so equal
    // widths keep group-set order.
    candidates.sort(Comparator.comparingInt(
        (Integer k) -> keyWidth(input.getRowType().getFieldList()
            .get(k).getType())).reversed());
    ImmutableBitSet kept = aggregate.getGroupSet();
    final List<Integer> removed = new ArrayList<>();
    for (int key : candidates) {
      // A key can only be folded into a MAX; keep keys whose type cannot be
      // folded (and which are not constant) such as long character keys.
      if (!supportsMax(input.getRowType().getFieldList().get(key).getType())
          && !isConstant(input, key)) {
        continue;
      }
      // Each candidate is tested against the keys still kept, so a key removed earlier cannot be
      // used to justify removing a later one.
      final ImmutableBitSet rest = kept.clear(key);
      // determinesSet may answer null when it does not know; only a definite TRUE removes the key,
      // and at least one key must stay.
      if (!rest.isEmpty()
          && Boolean.TRUE.equals(
          mq.determinesSet(input, rest, ImmutableBitSet.of(key)))) {
        kept = rest;
        removed.add(key);
      }
    }
    if (removed.isEmpty()) {
      return;
    }
    // Ascending order keeps the constants list aligned with removed by index, and puts the MAX
    // calls in key order.
    removed.sort(Comparator.naturalOrder());
    // Build the rewrite. A removed key that is a constant projection is folded
    // away entirely and becomes the constant in the output row. Any other
    // removed key is folded into a MAX over its input column.
    final RelNode strippedInput = input.stripped();
    final List<RexNode> constants = new ArrayList<>();
    final List<Integer> maxKeys = new ArrayList<>();
    for (int key : removed) {
      // Only a Project directly under the aggregate is inspected; any other input sends every
      // removed key to MAX.
      final RexNode expr = (strippedInput instanceof Project)
          ? ((Project) strippedInput).getProjects().get(key) : null;
      if (expr != null
          && RelOptUtil.InputFinder.bits(expr).isEmpty()
          && !RexOver.containsOver(expr)) {
        constants.add(expr);
      } else {
        constants.add(null);
        maxKeys.add(key);
      }
    }
    // The new aggregate emits the kept keys in ascending order, then one MAX per maxKeys entry,
    // then the original calls.
    final RelBuilder b = call.builder();
    b.push(input);
    final List<String> inputNames = input.getRowType().getFieldNames();
    final List<RelBuilder.AggCall> aggCalls = new ArrayList<>();
    for (int key : maxKeys) {
      aggCalls.add(
          b.aggregateCall(SqlStdOperatorTable.MAX, b.field(key))
              .as(inputNames.get(key)));
    }
    for (AggregateCall aggCall : aggregate.getAggCallList()) {
      // Original calls are reused as they are; their argument ordinals still refer to the same
      // unchanged input.
      aggCalls.add(b.aggregateCall(aggCall));
    }
    b.aggregate(b.groupKey(kept), aggCalls);
    // Re-project so the output row type matches: each removed key is the
    // constant it was, or it is pulled from its MAX field; kept keys and the
    // original aggregates follow.
    final List<Integer> keptKeys = kept.asList();
    final int keptCount = keptKeys.size();
    final List<RexNode> projects = new ArrayList<>();
    // Example: keys {0,1,2}, kept {0}, key 1 constant c, key 2 via MAX; the aggregate emits [$0,
    // MAX($2), calls...] and this yields [$0, c, $1, $2...].
    for (int key : groupKeys) {
      final int keptPos = keptKeys.indexOf(key);
      if (keptPos >= 0) {
        projects.add(b.field(keptPos));
      } else {
        final RexNode constant = constants.get(removed.indexOf(key));
        projects.add(constant != null
            ? constant
            : b.field(keptCount + maxKeys.indexOf(key)));
      }
    }
    final int callOffset = keptCount + maxKeys.size();
    for (int i = 0; i < aggregate.getAggCallList().size(); i++) {
      projects.add(b.field(callOffset + i));
    }
    // force=true keeps the project even when it is an identity, so the original field names are
    // restored.
    b.project(projects, aggregate.getRowType().getFieldNames(), true);
    RelNode result = b.build();
    // Names are not compared here. If the rewritten types differ (MAX, for one, may change
    // nullability), cast back so the replacement matches the original row type.
    if (!RelOptUtil.areRowTypesEqual(
        result.getRowType(), aggregate.getRowType(), false)) {
      // Convert to the original aggregate's row type
      b.push(result);
      b.convert(aggregate.getRowType(), true);
      result = b.build();
    }
    call.transformTo(result);
  }

  /**
   * Returns whether field {@code key} of the input is a constant projection
   * without windowed aggregates.
   */
  private static boolean isConstant(final RelNode input, final int key) {
    RelNode stripped = input.stripped();
    if (!(stripped instanceof Project)) {
      return false;
    }
    final RexNode expr = ((Project) stripped).getProjects().get(key);
    // A constant here references no input field and has no windowed aggregate.
    return RelOptUtil.InputFinder.bits(expr).isEmpty()
        && !RexOver.containsOver(expr);
  }

  /**
   * Returns whether the functional dependencies reported by metadata for
   * {@code rel} can be trusted.
   */
  private static boolean hasSoundDependencies(RelNode rel) {
    // stripped() looks through planner wrappers so the instanceof checks see the real node.
    rel = rel.stripped();
    // The scan provides the dependencies.
    if (rel instanceof TableScan) {
      return true;
    } else if (rel instanceof SetOp
        || rel instanceof Correlate
        || rel instanceof Values) {
      // These node types are accepted without checking their inputs.
      return true;
    } else if (rel instanceof Join) {
      final JoinRelType type = ((Join) rel).getJoinType();
      // Only INNER, SEMI and ANTI joins pass; outer joins are rejected.
      if (type != JoinRelType.INNER
          && type != JoinRelType.SEMI
          && type != JoinRelType.ANTI) {
        // LEFT, RIGHT, and FULL OUTER joins may introduce nulls that are not
        // backed by real rows.
        return false;
      }
    } else if (rel instanceof Project) {
      // Windowed projections make the input unsound.
      if (RexOver.containsOver(((Project) rel).getProjects(), null)) {
        return false;
      }
    } else if (rel instanceof Calc) {
      if (((Calc) rel).getProgram().containsAggs()) {
        return false;
      }
    } else if (!(rel instanceof Filter)
        && !(rel instanceof Aggregate)
        && !(rel instanceof Sort)) {
      return false;
    }
    // The whole subtree must be sound, not just the top node.
    for (RelNode in : rel.getInputs()) {
      if (!hasSoundDependencies(in)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns an estimated width for a key column, used to order the removal
   * candidates. Character and binary columns are ranked by their declared
   * precision (capped at 100000, or 100000 when unknown) plus 1000, so they
   * always rank above fixed-width types.
   */
  private static int keyWidth(final RelDataType type) {
    final SqlTypeName name = type.getSqlTypeName();
    if (SqlTypeName.CHAR_TYPES.contains(name)
        || SqlTypeName.BINARY_TYPES.contains(name)) {
      final int precision = type.getPrecision();
      // Example: VARCHAR(20) gives 1020; unknown precision gives 101000.
      return 1000 + (precision > 0 ? Math.min(precision, 100000) : 100000);
    }
    switch (name) {
    case BOOLEAN:
    case TINYINT:
      return 1;
    case SMALLINT:
      return 2;
    case INTEGER:
    case REAL:
    case DATE:
      return 4;
    case DECIMAL:
      return 16;
    default:
      // Any other type, such as BIGINT, DOUBLE or TIMESTAMP, counts as 8.
      return 8;
    }
  }

  /**
   * Returns whether a key column can be folded into an
   * {@code MAX} aggregate. Character keys qualify only when their declared
   * precision is known and within {@link #MAX_STRING_PRECISION}. All
   * {@code NUMERIC} and {@code DATETIME} columns qualify.
   */
  private static boolean supportsMax(final RelDataType type) {
    final SqlTypeName name = type.getSqlTypeName();
    if (SqlTypeName.CHAR_TYPES.contains(name)) {
      final int precision = type.getPrecision();
      // Unknown (non-positive) precision is rejected. Binary types never qualify, because they are
      // not in the NUMERIC or DATETIME families.
      return precision > 0
          && precision <= MAX_STRING_PRECISION;
    }
    return SqlTypeFamily.NUMERIC.contains(type)
        || SqlTypeFamily.DATETIME.contains(type);
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * The isSimple predicate limits matching; onMatch repeats the check.
     */
    Config DEFAULT = ImmutableTalrotixAggregateRemoveDependentKeysRule.Config.of()
        .withOperandSupplier(b0 ->
            b0.operand(LogicalAggregate.class)
                .predicate(Aggregate::isSimple)
                .anyInputs());

    @Override default TalrotixAggregateRemoveDependentKeysRule toRule() {
      return new TalrotixAggregateRemoveDependentKeysRule(this);
    }
  }
}
