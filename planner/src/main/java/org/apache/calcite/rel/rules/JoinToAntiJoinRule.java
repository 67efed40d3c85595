package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;

/**
 * Rewrites {@code Filter(IS_NULL($rightField), LEFT JOIN)} into
 * {@code ANTI JOIN} with NULL-padded projection.
 *
 * <p>This is a <b>structural rewrite</b> (not cost-based): the filter condition
 * is a logical constraint that restricts the JOIN to unmatched rows only. The
 * rewrite is valid when the right-side field of the IS_NULL expression:
 * <ul>
 *   <li>is declared NOT NULL (intrinsic NULL only arises from an unmatched LEFT
 *       JOIN row), or</li>
 *   <li>is an equi-join key (an equality never matches NULL, so a matched row
 *       has a non-null key and NULL only arises from an unmatched LEFT JOIN row)</li>
 * </ul>
 *
 * <p>Gated behind {@link PlannerSettings#allowAntiJoins()}.
 */
public class JoinToAntiJoinRule extends RelOptRule {

    public static final JoinToAntiJoinRule INSTANCE = new JoinToAntiJoinRule();

    private JoinToAntiJoinRule() {
        super(
                operand(LogicalFilter.class,
                        operand(LogicalJoin.class, any())),
                RelFactories.LOGICAL_BUILDER, "JoinToAntiJoinRule");
    }

    private static RelNode unwrap(RelNode rel) {
        return rel instanceof HepRelVertex
                ? ((HepRelVertex) rel).getCurrentRel() : rel;
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
        LogicalJoin join = call.rel(1);
        if (join.getJoinType() != JoinRelType.LEFT) {
            return false;
        }
        return isAntiRewriteEnabled(join.getCluster());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        LogicalFilter filter = call.rel(0);
        LogicalJoin join = call.rel(1);

        RelNode left = unwrap(join.getLeft());
        RelNode right = unwrap(join.getRight());

        int leftFieldCount = left.getRowType().getFieldCount();
        int rightFieldCount = right.getRowType().getFieldCount();
        List<RelDataTypeField> rightFields = right.getRowType().getFieldList();

        // Split the filter condition into conjuncts
        List<RexNode> conjuncts = RelOptUtil.conjunctions(filter.getCondition());
        List<RexNode> kept = new ArrayList<>();
        boolean foundNotNullIsNull = false;

        for (RexNode conj : conjuncts) {
            if (conj.getKind() == SqlKind.IS_NULL) {
                RexNode operand = ((RexCall) conj).getOperands().get(0);
                if (operand instanceof RexInputRef) {
                    int idx = ((RexInputRef) operand).getIndex();
                    if (idx >= leftFieldCount && idx < leftFieldCount + rightFieldCount) {
                        int rightIdx = idx - leftFieldCount;
                        boolean colNotNull = !rightFields.get(rightIdx).getType().isNullable();
                        boolean equiKey = isEquiJoinKey(join.getCondition(), idx, leftFieldCount);
                        // Intrinsic NOT NULL or equi-key:
                        // IS_NULL can only be TRUE from an unmatched LEFT JOIN row
                        if (colNotNull || equiKey) {
                            foundNotNullIsNull = true;
                            continue; // drop this conjunct
                        }
                    }
                }
            }
            // Abort if any conjunct references right-side fields
            if (referencesRightSide(conj, leftFieldCount, rightFieldCount)) {
                return;
            }
            kept.add(conj);
        }

        if (!foundNotNullIsNull) {
            return;
        }

        RelBuilder builder = call.builder();
        // Build the ANTI join
        builder.push(left);
        builder.push(right);
        builder.join(JoinRelType.ANTI, join.getCondition(),
                join.getVariablesSet());

        // Project [left_fields..., NULL_right_fields...] to match original join schema
        List<RexNode> projects = new ArrayList<>(leftFieldCount + rightFieldCount);
        for (int i = 0; i < leftFieldCount; i++) {
            projects.add(builder.field(i));
        }
        // Add NULL literals for right-side fields
        List<RelDataTypeField> joinFields = join.getRowType().getFieldList();
        for (int i = leftFieldCount; i < leftFieldCount + rightFieldCount; i++) {
            projects.add(builder.getRexBuilder().makeNullLiteral(
                    joinFields.get(i).getType()));
        }
        builder.project(projects, join.getRowType().getFieldNames());

        // Add remaining filter conditions (if any) above the projection
        if (!kept.isEmpty()) {
            builder.filter(RexUtil.composeConjunction(builder.getRexBuilder(), kept, false));
        }

        call.transformTo(builder.build());
    }

    private static boolean isEquiJoinKey(RexNode joinCondition, int rightFieldIndex,
            int leftFieldCount) {
        for (RexNode conj : RelOptUtil.conjunctions(joinCondition)) {
            if (conj.getKind() == SqlKind.EQUALS && conj instanceof RexCall) {
                RexCall eq = (RexCall) conj;
                if (eq.getOperands().size() != 2) {
                    continue;
                }
                RexNode op0 = eq.getOperands().get(0);
                RexNode op1 = eq.getOperands().get(1);
                if (op0 instanceof RexInputRef && op1 instanceof RexInputRef) {
                    int i0 = ((RexInputRef) op0).getIndex();
                    int i1 = ((RexInputRef) op1).getIndex();
                    if ((i0 == rightFieldIndex && i1 < leftFieldCount)
                            || (i1 == rightFieldIndex && i0 < leftFieldCount)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean referencesRightSide(RexNode node, int leftFieldCount,
            int rightFieldCount) {
        final boolean[] found = {false};
        node.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
                int idx = ref.getIndex();
                if (idx >= leftFieldCount && idx < leftFieldCount + rightFieldCount) {
                    found[0] = true;
                }
                return ref;
            }
        });
        return found[0];
    }

    private static boolean isAntiRewriteEnabled(RelOptCluster cluster) {
        Object ctx = cluster.getPlanner().getContext();
        if (!(ctx instanceof TalrotixPlannerContext)) {
            return false;
        }
        return ((TalrotixPlannerContext) ctx).getPlannerSettings().allowAntiJoins();
    }
}
