package org.apache.calcite.rel.rules;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

/**
 * Replaces the references of a MatchFilter condition to the path's vertices and edges by
 * references of the types that the path of its input now has, and rebuilds the field accesses on
 * them by field name, after the pattern below the filter was rewritten.
 */
public class PathInputReplaceRule extends RelOptRule {

    public static final PathInputReplaceRule INSTANCE = new PathInputReplaceRule();

    private PathInputReplaceRule() {
        super(operand(MatchFilter.class, any()), RelFactories.LOGICAL_BUILDER, "PathInputReplaceRule");
    }

    @Override public void onMatch(RelOptRuleCall call) {
        MatchFilter filter = call.rel(0);
        List<RelDataTypeField> path = filter.getInput().getRowType().getFieldList();
        RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
        RexNode condition = filter.getCondition().accept(new RexShuttle() {
            @Override public RexNode visitInputRef(RexInputRef ref) {
                return ref.getType() == path.get(ref.getIndex()).getType()
                        ? ref : new RexInputRef(ref.getIndex(), path.get(ref.getIndex()).getType());
            }

            @Override public RexNode visitFieldAccess(RexFieldAccess fieldAccess) {
                RexNode reference = fieldAccess.getReferenceExpr().accept(this);
                return reference == fieldAccess.getReferenceExpr()
                        ? fieldAccess : rexBuilder.makeFieldAccess(reference, fieldAccess.getField().getName(), true);
            }
        });
        if (condition != filter.getCondition()) {
            call.transformTo(filter.copy(filter.getTraitSet(), filter.getInput(), condition));
        }
    }
}
