package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;

/**
 * Rewrites an OR of equality comparisons of one expression with literals, {@code x = 1 OR x = 2
 * OR ...}, into the list form {@code x IN (1, 2, ...)} (a SEARCH), when at least minListSize
 * comparisons share the expression; other disjuncts stay as they are. FilterCondition rewrites
 * filter conditions, JoinCondition join conditions.
 */
public abstract class OrListRewriteRule extends RelOptRule {
    private final int minListSize;

    protected OrListRewriteRule(RelOptRuleOperand operand, String description, int minListSize) {
        super(operand, RelFactories.LOGICAL_BUILDER, description);
        this.minListSize = minListSize;
    }

    /** The condition with its OR lists rewritten, or the same condition when there is none. */
    protected RexNode rewrite(RexNode condition, RexBuilder rexBuilder) {
        return condition.accept(new RexShuttle() {
            @Override public RexNode visitCall(RexCall call) {
                RexNode node = super.visitCall(call);
                return node.getKind() == SqlKind.OR ? rewriteOr(node, rexBuilder) : node;
            }
        });
    }

    private RexNode rewriteOr(RexNode or, RexBuilder rexBuilder) {
        // The equality disjuncts per compared expression, in order of first appearance.
        Map<RexNode, List<RexCall>> lists = new LinkedHashMap<>();
        List<RexNode> others = new ArrayList<>();
        for (RexNode disjunct : RelOptUtil.disjunctions(or)) {
            RexNode compared = disjunct.getKind() == SqlKind.EQUALS ? compared((RexCall) disjunct) : null;
            if (compared != null) {
                lists.computeIfAbsent(compared, k -> new ArrayList<>()).add((RexCall) disjunct);
            } else {
                others.add(disjunct);
            }
        }
        boolean rewritten = false;
        List<RexNode> disjuncts = new ArrayList<>();
        for (Map.Entry<RexNode, List<RexCall>> list : lists.entrySet()) {
            if (list.getValue().size() >= minListSize) {
                List<RexNode> values = new ArrayList<>();
                for (RexCall equality : list.getValue()) {
                    values.add(equality.getOperands().get(equality.getOperands().get(1) instanceof RexLiteral ? 1 : 0));
                }
                disjuncts.add(rexBuilder.makeIn(list.getKey(), values));
                rewritten = true;
            } else {
                disjuncts.addAll(list.getValue());
            }
        }
        if (!rewritten) {
            return or;
        }
        disjuncts.addAll(others);
        return RexUtil.composeDisjunction(rexBuilder, disjuncts);
    }

    // The deterministic expression that an equality compares with a literal, or null.
    private static RexNode compared(RexCall equality) {
        List<RexNode> operands = equality.getOperands();
        int literal = operands.get(1) instanceof RexLiteral ? 1 : operands.get(0) instanceof RexLiteral ? 0 : -1;
        return literal >= 0 && RexUtil.isDeterministic(operands.get(1 - literal)) ? operands.get(1 - literal) : null;
    }

    /** Rewrites the OR lists of a filter's condition. */
    public static class FilterCondition extends OrListRewriteRule {
        public FilterCondition(int minListSize) {
            super(operand(Filter.class, any()), "OrListRewriteRule:Filter", minListSize);
        }

        @Override public void onMatch(RelOptRuleCall call) {
            Filter filter = call.rel(0);
            RexNode condition = rewrite(filter.getCondition(), filter.getCluster().getRexBuilder());
            if (!condition.equals(filter.getCondition())) {
                call.transformTo(filter.copy(filter.getTraitSet(), filter.getInput(), condition));
            }
        }
    }

    /** Rewrites the OR lists of a join's condition. */
    public static class JoinCondition extends OrListRewriteRule {
        public JoinCondition(int minListSize) {
            super(operand(Join.class, any()), "OrListRewriteRule:Join", minListSize);
        }

        @Override public void onMatch(RelOptRuleCall call) {
            Join join = call.rel(0);
            RexNode condition = rewrite(join.getCondition(), join.getCluster().getRexBuilder());
            if (!condition.equals(join.getCondition())) {
                call.transformTo(join.copy(join.getTraitSet(), condition, join.getLeft(), join.getRight(),
                        join.getJoinType(), join.isSemiJoinDone()));
            }
        }
    }
}
