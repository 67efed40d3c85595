/*
 * Physical join for a general predicate, costed as the product of its input row counts.
 * deriveTraits keeps one input's sharding and asks for the other input to be broadcast, with
 * right-side hash keys renumbered into the join's output columns. Parent requirements are never
 * pushed down, so sharding reaches this node only through derivation from a child. copy shares the
 * distribution context and keeps this node's correlation variables.
 */
package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalrotixPredicateJoin extends Join implements TalrotixRel, PhysicalNode
{
    /**
     * Starts as a context with two false flags and an empty list. copy shares it with the new node
     * instead of building a fresh one.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    public static Logger log = LoggerFactory.getLogger(TalrotixPredicateJoin.class);

    public TalrotixPredicateJoin(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelNode left,
            RelNode right,
            RexNode condition,
            Set<CorrelationId> variablesSet,
            JoinRelType joinType)
    {
        super(cluster, traitSet, left, right, condition, variablesSet, joinType);
    }

    @Deprecated
    public TalrotixPredicateJoin(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelNode left,
            RelNode right,
            RexNode condition,
            JoinRelType joinType,
            Set<String> variablesStopped)
    {
        // The variable names are turned into correlation ids before delegating to the main
        // constructor.
        this(cluster, traitSet, left, right, condition, CorrelationId.setOf(variablesStopped), joinType);
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    @Override
    public TalrotixPredicateJoin copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone)
    {
        // semiJoinDone is not used, and the correlation variables come from this node rather than
        // from the arguments.
        TalrotixPredicateJoin pJoin = new TalrotixPredicateJoin(getCluster(), traitSet, left, right, conditionExpr, variablesSet, joinType);
        pJoin.relDistCtxt = relDistCtxt;
        return pJoin;
    }

    public Class<Object[]> getElementType()
    {
        return Object[].class;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq)
    {
        double lRowCount = mq.getRowCount(this.left);
        double rRowCount = mq.getRowCount(this.right);
        // The cpu term is left rows times right rows. For example, 1,000 and 500 rows give
        // 500,000, with io 0 and rows taken from the join's own row-count estimate.
        double totalCost = lRowCount * rRowCount;
        double rowCount = mq.getRowCount(this);
        RelOptCost cost = planner.getCostFactory().makeCost(rowCount, totalCost, 0);
        log.debug("Talrotix PredicateJoin cost:" + cost + " left rows:" + mq.getRowCount(this.getLeft()).doubleValue() + "right rows: " + mq.getRowCount(this.getRight()).doubleValue());
        return cost;
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle)
    {
        return shuttle.visit(this);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(RelTraitSet childTraits, int childOrdinal)
    {
        ShardingTrait cd = childTraits.getTrait(ShardingTraitDef.INSTANCE);
        if (cd == null)
        {
            return null;
        }
        JoinRelType jt = this.getJoinType();
        // Left sharding is kept unless the join is RIGHT or FULL. Right sharding is kept unless
        // the join is LEFT, FULL, SEMI or ANTI. Because the other side is broadcast, every shard
        // sees all of its rows. If that side's unmatched rows had to be output, each shard would
        // emit them again.
        boolean ok = (childOrdinal == 0) ?
            (jt != JoinRelType.RIGHT) && (jt != JoinRelType.FULL) :
            (jt != JoinRelType.LEFT) && (jt != JoinRelType.FULL) && (jt != JoinRelType.SEMI) && (jt != JoinRelType.ANTI);
        if (!ok)
        {
            return null;
        }
        int leftFieldCount = this.getLeft().getRowType().getFieldCount();
        // When the condition has an as-of part and asofMinimizeSide names this child, no
        // derivation is offered from this child.
        if (TalrotixJoinUtils.containsAsOf(this.getCondition())
            && (TalrotixJoinUtils.asofMinimizeSide(this.getCondition(), leftFieldCount) == childOrdinal))
        {
            return null;
        }
        RelNode other = (childOrdinal == 0) ? this.getRight() : this.getLeft();
        // The other input gets its current traits with sharding replaced by BROADCAST, so each
        // shard of this child can join against all of that input's rows.
        RelTraitSet otherIn = other.getTraitSet().replace(ShardingTrait.BROADCAST);
        ShardingTrait delivered;
        // The right input's columns come after the left input's columns in the join row. Left-side
        // keys and non-hash sharding need no change.
        if ((cd.getType() == ShardingTrait.Type.HASH) && (childOrdinal == 1))
        {
            // Right-side hash keys are shifted past the left input's fields.
            List<Integer> shifted = new ArrayList<>();
            for (int k : cd.getKeys())
            {
                // Example: with a 3-field left input, right hash keys [0, 2] become join columns
                // [3, 5].
                shifted.add(k + leftFieldCount);
            }
            delivered = ShardingTrait.hash(shifted);
        }
        else
        {
            delivered = cd;
        }
        RelTraitSet deliveredTs = this.getTraitSet().replace(delivered);
        // Input trait sets are listed in input order, left then right. The deriving child keeps
        // its own traits, and the other child takes the broadcast requirement.
        List<RelTraitSet> ins = (childOrdinal == 0) ?
            ImmutableList.of(childTraits, otherIn) :
            ImmutableList.of(otherIn, childTraits);
        return Pair.of(deliveredTs, ins);
    }

    @Override
    public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(RelTraitSet required)
    {
        // Required traits are not passed through this join.
        return null;
    }

    @Override
    public DeriveMode getDeriveMode()
    {
        // BOTH makes the planner derive from the left and from the right input. This produces one
        // candidate with the left side sharded and one with the right side sharded.
        return DeriveMode.BOTH;
    }
}
