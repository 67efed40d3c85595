package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.match.EdgeMatch;
import org.apache.calcite.rel.match.IMatchLabel;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Pushes the ANDed parts of a MatchFilter that do not test the vertex or edge it sits on below that
 * vertex or edge, and keeps the others above it, so that each condition ends up right after the last
 * variable it tests.
 */
@Value.Enclosing
public class FilterMatchNodeTransposeRule extends RelRule<FilterMatchNodeTransposeRule.Config>
        implements TransformationRule {

    protected FilterMatchNodeTransposeRule(Config config) {
        super(config);
    }

    @Override public void onMatch(RelOptRuleCall call) {
        MatchFilter filter = call.rel(0);
        RelNode node = call.rel(1);
        RelNode input = node.getInputs().get(0);
        List<RexNode> below = new ArrayList<>();
        List<RexNode> above = new ArrayList<>();
        for (RexNode part : RelOptUtil.conjunctions(filter.getCondition())) {
            ImmutableBitSet used = RelOptUtil.InputFinder.bits(part);
            boolean testsNode = used.nextSetBit(input.getRowType().getFieldCount()) >= 0;
            (used.isEmpty() || testsNode ? above : below).add(part);
        }
        if (below.isEmpty()) {
            return;
        }
        RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
        RelNode pushed = node.copy(node.getTraitSet(), ImmutableList.of(
                filter.copy(filter.getTraitSet(), input, RexUtil.composeConjunction(rexBuilder, below))));
        call.transformTo(above.isEmpty() ? pushed
                : filter.copy(filter.getTraitSet(), pushed, RexUtil.composeConjunction(rexBuilder, above)));
    }

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config {
        /** A MatchFilter on a vertex or edge that has an input path. */
        Config DEFAULT = ImmutableFilterMatchNodeTransposeRule.Config.of()
                .withOperandSupplier(b0 -> b0.operand(MatchFilter.class)
                        .oneInput(b1 -> b1.operand(RelNode.class)
                                .predicate(node -> node instanceof IMatchLabel
                                        && (node instanceof EdgeMatch || !node.getInputs().isEmpty()))
                                .anyInputs()))
                .as(Config.class);

        @Override default FilterMatchNodeTransposeRule toRule() {
            return new FilterMatchNodeTransposeRule(this);
        }
    }
}
