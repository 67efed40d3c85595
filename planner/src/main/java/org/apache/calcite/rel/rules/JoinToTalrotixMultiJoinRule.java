package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.immutables.value.Value;

/**
 * Flattens a tree of joins into one {@link TalrotixMultiJoin}: a join whose input is itself a
 * multi-join absorbs that input's inputs, unless the input is on the null-generating side of the
 * join or contains a full or other outer join. Inner join conditions are ANDed into the join
 * filter; the condition of a left or right outer join stays with the null-generating input.
 */
@Value.Enclosing
public class JoinToTalrotixMultiJoinRule extends RelRule<JoinToTalrotixMultiJoinRule.Config>
        implements TransformationRule {

    protected JoinToTalrotixMultiJoinRule(Config config) {
        super(config);
    }

    @Override public void onMatch(RelOptRuleCall call) {
        Join join = call.rel(0);
        call.transformTo(convertJoinToMultiJoin(join, call.rel(1), call.rel(2)));
    }

    /** The inputs and join descriptions of one side: a combinable multi-join's, or the side itself. */
    private static TalrotixMultiJoin combinable(RelNode input, boolean nullGenerating) {
        if (input instanceof TalrotixMultiJoin) {
            TalrotixMultiJoin multiJoin = (TalrotixMultiJoin) input;
            if (!multiJoin.isFullOuterJoin() && !multiJoin.containsOuter() && !nullGenerating) {
                return multiJoin;
            }
        }
        return null;
    }

    /** The multi-join of the join over the given left and right inputs (possibly multi-joins). */
    public static TalrotixMultiJoin convertJoinToMultiJoin(Join join, RelNode left, RelNode right) {
        JoinRelType joinType = join.getJoinType();
        TalrotixMultiJoin leftMultiJoin = combinable(left, joinType.generatesNullsOnLeft());
        TalrotixMultiJoin rightMultiJoin = combinable(right, joinType.generatesNullsOnRight());
        int leftFieldCount = left.getRowType().getFieldCount();

        List<RelNode> inputs = new ArrayList<>();
        List<ImmutableBitSet> projFields = new ArrayList<>();
        List<RexNode> outerJoinConditions = new ArrayList<>();
        List<JoinRelType> joinTypes = new ArrayList<>();
        Map<Integer, int[]> refCounts = new HashMap<>();
        List<RexNode> joinFilters = new ArrayList<>();
        List<RexNode> postJoinFilters = new ArrayList<>();

        addSide(left, leftMultiJoin, 0, inputs, projFields, outerJoinConditions, joinTypes, refCounts,
                joinFilters, postJoinFilters);
        int rightStart = inputs.size();
        addSide(right, rightMultiJoin, leftFieldCount, inputs, projFields, outerJoinConditions, joinTypes,
                refCounts, joinFilters, postJoinFilters);

        // The condition of a left (right) outer join belongs to the right (left) input.
        if (joinType == JoinRelType.LEFT) {
            outerJoinConditions.set(rightStart, join.getCondition());
            joinTypes.set(rightStart, JoinRelType.LEFT);
        } else if (joinType == JoinRelType.RIGHT) {
            outerJoinConditions.set(0, join.getCondition());
            joinTypes.set(0, JoinRelType.RIGHT);
        } else {
            joinFilters.add(0, join.getCondition());
        }

        // Count the references of the join condition to each input's fields.
        int[] inputStart = new int[inputs.size() + 1];
        for (int i = 0; i < inputs.size(); i++) {
            inputStart[i + 1] = inputStart[i] + inputs.get(i).getRowType().getFieldCount();
        }
        join.getCondition().accept(new RexVisitorImpl<Void>(true) {
            @Override public Void visitInputRef(RexInputRef ref) {
                int input = 0;
                while (ref.getIndex() >= inputStart[input + 1]) {
                    input++;
                }
                refCounts.get(input)[ref.getIndex() - inputStart[input]]++;
                return null;
            }
        });
        ImmutableMap.Builder<Integer, ImmutableIntList> refCountsMap = ImmutableMap.builder();
        for (int i = 0; i < inputs.size(); i++) {
            refCountsMap.put(i, ImmutableIntList.of(refCounts.get(i)));
        }

        return new TalrotixMultiJoin(join.getCluster(), join.getTraitSet(), inputs,
                RexUtil.composeConjunction(join.getCluster().getRexBuilder(), joinFilters), join.getRowType(),
                joinType == JoinRelType.FULL, outerJoinConditions, joinTypes, projFields, refCountsMap.build(),
                RexUtil.composeConjunction(join.getCluster().getRexBuilder(), postJoinFilters, true));
    }

    // Adds one side of the join; a combined multi-join's conditions are shifted by the side's
    // first field.
    private static void addSide(RelNode side, TalrotixMultiJoin multiJoin, int shift, List<RelNode> inputs,
                                List<ImmutableBitSet> projFields, List<RexNode> outerJoinConditions,
                                List<JoinRelType> joinTypes, Map<Integer, int[]> refCounts,
                                List<RexNode> joinFilters, List<RexNode> postJoinFilters) {
        if (multiJoin == null) {
            refCounts.put(inputs.size(), new int[side.getRowType().getFieldCount()]);
            inputs.add(side);
            projFields.add(null);
            outerJoinConditions.add(null);
            joinTypes.add(JoinRelType.INNER);
            return;
        }
        Map<Integer, int[]> counts = multiJoin.getCopyJoinFieldRefCountsMap();
        for (int i = 0; i < multiJoin.getInputs().size(); i++) {
            refCounts.put(inputs.size(), counts.get(i));
            inputs.add(multiJoin.getInputs().get(i));
            projFields.add(multiJoin.getProjFields().get(i));
            RexNode condition = multiJoin.getOuterJoinConditions().get(i);
            outerJoinConditions.add(condition == null ? null : RexUtil.shift(condition, shift));
            joinTypes.add(multiJoin.getJoinTypes().get(i));
        }
        joinFilters.add(RexUtil.shift(multiJoin.getJoinFilter(), shift));
        if (multiJoin.getPostJoinFilter() != null) {
            postJoinFilters.add(RexUtil.shift(multiJoin.getPostJoinFilter(), shift));
        }
    }

    /** The multi-join as Calcite's {@link LoptMultiJoin}, which analyses its factors and filters. */
    public static LoptMultiJoin convertMJoinToOptMJoin(TalrotixMultiJoin multiJoin) {
        return new LoptMultiJoin(new MultiJoin(multiJoin.getCluster(), multiJoin.getInputs(),
                multiJoin.getJoinFilter(), multiJoin.getRowType(), multiJoin.isFullOuterJoin(),
                multiJoin.getOuterJoinConditions(), multiJoin.getJoinTypes(), multiJoin.getProjFields(),
                multiJoin.joinFieldRefCountsMap, multiJoin.getPostJoinFilter()));
    }

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config {
        /** Any join that projects both sides (not a semi or anti join). */
        Config DEFAULT = ImmutableJoinToTalrotixMultiJoinRule.Config.of()
                .withOperandSupplier(b0 -> b0.operand(Join.class)
                        .predicate(join -> join.getJoinType().projectsRight())
                        .inputs(b1 -> b1.operand(RelNode.class).anyInputs(),
                                b2 -> b2.operand(RelNode.class).anyInputs()))
                .as(Config.class);

        @Override default JoinToTalrotixMultiJoinRule toRule() {
            return new JoinToTalrotixMultiJoinRule(this);
        }
    }
}
