/*
 * Rewrites an outer join whose null-generating side reports null expressions through
 * TalrotixRelMdNullFunctions._hasNullExprs. Each such side is wrapped in an eager LogicalSpool,
 * and the join is rebuilt with the same type and condition. matches limits the rule to outer
 * joins, onMatch checks each side, and the plan is replaced only when at least one side was
 * wrapped.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.logical.LogicalSpool;
import org.apache.calcite.rel.metadata.TalrotixRelMdNullFunctions;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

/**
 * Materializes the null-generating sides of an outer join if they have
 * null expressions.
 *
 * <p>Such a side is wrapped in a
 * {@link org.apache.calcite.rel.logical.LogicalSpool}
 * so that it is calculated before the join.
 */
@Value.Enclosing
public class TalrotixMaterializeNullExprsRule
    extends RelRule<TalrotixMaterializeNullExprsRule.Config>
    implements SubstitutionRule {

  /** Creates a TalrotixMaterializeNullExprsRule. */
  protected TalrotixMaterializeNullExprsRule(Config config) {
    super(config);
  }

  /** Deprecated constructor. */
  @Deprecated
  public TalrotixMaterializeNullExprsRule(RelBuilderFactory relBuilderFactory) {
    super(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  /**
   * The filter sits here because the operand in Config accepts any Join, so inner, semi and anti
   * joins never reach onMatch.
   */
  @Override public boolean matches(RelOptRuleCall call) {
    final Join join = call.rel(0);
    return join.getJoinType().isOuterJoin();
  }

  @Override public void onMatch(RelOptRuleCall call) {
    Join join = call.rel(0);
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    RelBuilder relBuilder = call.builder();
    RelOptCluster cluster = join.getCluster();
    RelMetadataQuery metadataQuery = cluster.getMetadataQuery();

    boolean leftHasNullExprs = false;
    boolean rightHasNullExprs = false;
    boolean leftModified = false;
    boolean rightModified = false;
    // Only a side that can be padded with nulls is checked: a LEFT join checks the right input, a
    // RIGHT join checks the left, and a FULL join checks both.
    if (join.getJoinType().generatesNullsOnRight()) {
      rightHasNullExprs = TalrotixRelMdNullFunctions._hasNullExprs(right, metadataQuery);
    }
    if (join.getJoinType().generatesNullsOnLeft()) {
      leftHasNullExprs = TalrotixRelMdNullFunctions._hasNullExprs(left, metadataQuery);
    }

    if (leftHasNullExprs) {
      RelNode materializedLeft = createMaterializeNode(relBuilder, left);
      leftModified = true;
      // The left input has to be pushed before the right, because RelBuilder.join takes the top
      // two stack entries as the right and left inputs.
      relBuilder.push(materializedLeft);
    } else {
      relBuilder.push(left);
    }

    if (rightHasNullExprs) {
      RelNode materializedRight = createMaterializeNode(relBuilder, right);
      rightModified = true;
      relBuilder.push(materializedRight);
    } else {
      relBuilder.push(right);
    }

    // When neither side was wrapped, no transformation is registered, so the plan stays as it was.
    if (leftModified || rightModified) {
      // The original condition is reused as is, since a spool keeps its input's row type and the
      // field references still line up.
      relBuilder.join(join.getJoinType(), join.getCondition());
      call.transformTo(relBuilder.build());
    }
  }

  /**
   * Creates a materialized node (Spool) for an input.
   */
  private RelNode createMaterializeNode(RelBuilder relBuilder, RelNode input) {
    // Use a spool to force materialization
    return LogicalSpool.create(input, Spool.Type.EAGER, Spool.Type.EAGER);
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    Config DEFAULT = ImmutableTalrotixMaterializeNullExprsRule.Config.of()
        .withOperandSupplier(b -> b.operand(Join.class).anyInputs())
        .as(Config.class);

    @Override default TalrotixMaterializeNullExprsRule toRule() {
      return new TalrotixMaterializeNullExprsRule(this);
    }
  }
}
