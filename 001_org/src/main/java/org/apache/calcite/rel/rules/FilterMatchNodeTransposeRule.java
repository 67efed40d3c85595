package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.match.EdgeMatch;
import org.apache.calcite.rel.match.IMatchLabel;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Pushes a MatchFilter below the vertex or edge it sits on when its condition does not test that
 * vertex or edge, so that each condition ends up right after the last variable it tests.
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
        ImmutableBitSet used = RelOptUtil.InputFinder.bits(filter.getCondition());
        if (used.isEmpty() || used.nextSetBit(input.getRowType().getFieldCount()) >= 0) {
            return;
        }
        call.transformTo(node.copy(node.getTraitSet(),
                ImmutableList.of(filter.copy(filter.getTraitSet(), input, filter.getCondition()))));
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
