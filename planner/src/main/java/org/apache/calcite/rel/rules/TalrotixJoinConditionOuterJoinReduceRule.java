/*
 * Rewrites a logical join whose inputs contain outer joins, turning those outer joins into inner
 * or one-sided joins when the enclosing join's condition rejects the rows that only their
 * null-generating side would supply. onMatch splits the condition into conjuncts and passes them
 * to reduce for each input whose rows the condition can filter. reduce walks down through filters,
 * projects and nested logical joins, re-indexing the conjuncts at each level. Changed nodes are
 * rebuilt bottom-up with retyped conditions, and the result is cast back to the original join's
 * row type.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.Strong;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * <p>
 * The TalrotixJoinConditionOuterJoinReduceRule rule uses the conjuncts of a
 * join condition to reduce outer joins found in the join's inputs (looking
 * through filters and projects) to less null-generating join types.
 * 
 * <p>
 * Joins whose condition contains an ASOF condition are left untouched.
 * 
 */
public class TalrotixJoinConditionOuterJoinReduceRule extends RelOptRule {
  //~ Static fields/initializers ---------------------------------------------

  public static final TalrotixJoinConditionOuterJoinReduceRule INSTANCE = 
    new TalrotixJoinConditionOuterJoinReduceRule();

  //~ Constructors -----------------------------------------------------------

  private TalrotixJoinConditionOuterJoinReduceRule() {
    // Fires on any LogicalJoin, whatever its inputs, and call.builder() creates nodes through the
    // logical factories.
    super(
        operand(LogicalJoin.class, any()),
        RelFactories.LOGICAL_BUILDER,
        "TalrotixJoinConditionOuterJoinReduceRule");
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public boolean matches(RelOptRuleCall call) {
    // An always-true condition has no conjunct that could reject null rows, so there is nothing to
    // reduce with.
    final Join join = call.rel(0);

    // Don't attempt optimization if condition is already trivial.
    // Also, exit if an ASOF condition is present.
    return !join.getCondition().isAlwaysTrue()
        && !TalrotixJoinUtils.containsAsOf(join.getCondition());
  }

  @Override
  public void onMatch(final RelOptRuleCall call) {
    final Join join = call.rel(0);
    List<RexNode> conjuncts = RelOptUtil.conjunctions(join.getCondition());

    final int nLeft = join.getLeft().getRowType().getFieldCount();
    final int nRight = join.getRight().getRowType().getFieldCount();
    final JoinRelType joinType = join.getJoinType();

    final RelBuilder relBuilder = call.builder();
    RelNode left = join.getLeft();
    RelNode right = join.getRight();

    // LEFT and FULL joins keep every left row, and ANTI keeps left rows exactly when the condition
    // fails, so the condition can only filter left rows for the other types.
    if (!joinType.generatesNullsOnRight() && joinType != JoinRelType.ANTI) {
      left = reduce(left, remap(conjuncts, nLeft, i -> i),
          relBuilder);
    }
    if (!joinType.generatesNullsOnLeft()) {
      // Right-side refs shift down by nLeft. With nLeft=3 and nRight=2, ref 4 becomes 1, while
      // left ref 1 becomes 2+1=3, past the right input's fields.
      right = reduce(right, remap(conjuncts, nRight, i -> i - nLeft),
          relBuilder);
    }

    // reduce returns the very same object when nothing changed, so identity comparison detects
    // that no rewrite applies.
    if (left == join.getLeft()
        && right == join.getRight()) {
      return;
    }

    // Reduced inputs can have non-nullable fields, so the condition is retyped to them. convert
    // then casts back to the original row type, which transformTo expects to match.
    final RelNode newJoin =
        join.copy(join.getTraitSet(),
            fixUp(relBuilder.getRexBuilder(), join.getCondition(), left, right), left, right,
            joinType, join.isSemiJoinDone());
    call.transformTo(relBuilder.push(newJoin)
        .convert(join.getRowType(), false)
        .build());
  }

  /** Returns a relational expression whose outer joins are reduced using the
   * given conditions, or the original expression if nothing changed. */
  private static RelNode reduce(RelNode rel, List<RexNode> conjuncts, RelBuilder relBuilder) {
    // Look through the vertex, but return the original node when unchanged
    // so that callers can detect "no change" by identity.
    final RelNode node = rel instanceof HepRelVertex
        ? ((HepRelVertex) rel).getCurrentRel()
        : rel;
    final RexBuilder rexBuilder = relBuilder.getRexBuilder();
    if (node instanceof Filter) {
      final Filter filter = (Filter) node;
      // A filter keeps field positions, so the same conjuncts apply to its input, and its own
      // condition is retyped to the new input's fields.
      final RelNode input = reduce(filter.getInput(), conjuncts, relBuilder);
      if (input == filter.getInput()) {
        return rel;
      }
      final RexNode condition =
          RexUtil.fixUp(rexBuilder, ImmutableList.of(filter.getCondition()),
              input.getRowType())
              .get(0);
      return filter.copy(filter.getTraitSet(), input, condition);
    } else if (node instanceof Project) {
      final Project project = (Project) node;
      final List<RexNode> exprs = project.getProjects();
      final int nInput = project.getInput().getRowType().getFieldCount();
      // Each ref to a project output is replaced by the expression producing it, so conjuncts
      // become expressions over the project's input. Refs past the output are pushed past the
      // input: with 2 expressions and 5 input fields, ref 3 becomes 8, outside both bit sets
      // below.
      List<RexNode> mapped = conjuncts.stream().map(c ->
          c.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
              int i = ref.getIndex();
              return i < exprs.size() ? exprs.get(i) :
                  new RexInputRef(nInput + i, ref.getType());
            }
          })).collect(Collectors.toList());
      final RelNode input = reduce(project.getInput(), mapped, relBuilder);
      if (input == project.getInput()) {
        return rel;
      }
      final List<RexNode> fixed =
          RexUtil.fixUp(rexBuilder, exprs, input.getRowType());
      // The row type is rebuilt from the retyped expressions with the original field names,
      // because nullability may have changed.
      return project.copy(project.getTraitSet(), input, fixed,
          RexUtil.createStructType(project.getCluster().getTypeFactory(),
              fixed, project.getRowType().getFieldNames(), null));
    } else if (node instanceof LogicalJoin && 
        !TalrotixJoinUtils.containsAsOf(((Join) node).getCondition())) {
      // Joins with an ASOF condition skip this branch and are returned unchanged.
      final Join join = (Join) node;
      final int nLeft = join.getLeft().getRowType().getFieldCount();
      final int nRight = join.getRight().getRowType().getFieldCount();
      JoinRelType joinType = join.getJoinType();
      // SEMI and ANTI joins output only left fields, so their type is left as is and their right
      // input is not visited.
      if (joinType.projectsRight()) {
        final ImmutableBitSet leftBits =
            ImmutableBitSet.range(0, nLeft);
        final ImmutableBitSet rightBits =
            ImmutableBitSet.range(nLeft, nLeft + nRight);
        // Strong.isNotTrue holds when the conjunct cannot be true while every column in the set is
        // null. For a LEFT join with nLeft=3, the conjunct $4 > 10 is null when the right columns
        // are null, so LEFT becomes INNER. A FULL join can lose both sides across conjuncts.
        for (final RexNode c : conjuncts) {
          if (joinType.generatesNullsOnLeft()
              && Strong.isNotTrue(c, leftBits)) {
            joinType = joinType.cancelNullsOnLeft();
          }
          if (joinType.generatesNullsOnRight()
              && Strong.isNotTrue(c, rightBits)) {
            joinType = joinType.cancelNullsOnRight();
          }
        }
      }

      RelNode left = join.getLeft();
      RelNode right = join.getRight();
      // An input is reduced only when the join, after the cancellations above, no longer pads that
      // side with nulls, so its rows reach the output as they are.
      if (!joinType.generatesNullsOnLeft()) {
        left = reduce(left, remap(conjuncts, nLeft, i -> i), relBuilder);
      }
      if (joinType.projectsRight()
          && !joinType.generatesNullsOnRight()) {
        right = reduce(right, remap(conjuncts, nRight, i -> i - nLeft),
            relBuilder);
      }

      // Returning rel rather than the unwrapped node keeps callers' identity checks working.
      if (joinType == join.getJoinType()
          && left == join.getLeft()
          && right == join.getRight()) {
        return rel;
      }

      return join.copy(join.getTraitSet(),
          fixUp(rexBuilder, join.getCondition(), left, right), left, right, joinType,
          join.isSemiJoinDone());
    }
    return rel;
  }

  /**
   * Concatenates left then right field types, matching join-condition indexing, and retypes each
   * input ref to the type at its index.
   */
  private static RexNode fixUp(RexBuilder rexBuilder, RexNode condition, RelNode left, RelNode right) {
    final List<RelDataType> types = ImmutableList.<RelDataType>builder()
            .addAll(RelOptUtil.getFieldTypeList(left.getRowType()))
            .addAll(RelOptUtil.getFieldTypeList(right.getRowType()))
            .build();
    return RexUtil.fixUp(rexBuilder, ImmutableList.of(condition), types).get(0);
  }

  /**
   * toInput maps each ref into one input's numbering. A ref landing outside [0, nInput) moves to
   * nInput plus its original index, which is at least nInput, so it never aliases one of the
   * input's own fields.
   */
  private static List<RexNode> remap(List<RexNode> conjuncts, final int nInput, IntUnaryOperator toInput) {
    final RexShuttle shuttle = new RexShuttle() {
      @Override
      public RexNode visitInputRef(RexInputRef ref) {
        final int i = toInput.applyAsInt(ref.getIndex());
        return i >= 0 && i < nInput
            ? new RexInputRef(i, ref.getType())
            : new RexInputRef(nInput + ref.getIndex(), ref.getType());
      }
    };
    return conjuncts.stream()
            .map(c -> c.accept(shuttle))
            .collect(ImmutableList.toImmutableList());
  }
}
