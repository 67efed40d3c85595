package org.apache.calcite.rel.logical;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RepeatUnion;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Talrotix RepeatUnion.
 * First, the seed is evaluated and put into the results.
 * Then, for each iteration,
 * 1) the iterative term is evaluated and put into the results, and
 * 2) the contents of the intermediate result table are replaced with the last evaluated iterative expression.
 */
public class TalrotixRepeatUnion extends RepeatUnion implements TalrotixRel {

    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(
            false, false, new ArrayList<>());

    public TalrotixRepeatUnion(RelOptCluster cluster, RelTraitSet traitSet, RelNode seed, RelNode iterative,
                               boolean all, int iterationLimit, @Nullable RelOptTable transientTable) {
        super(cluster, traitSet, seed, iterative, all, iterationLimit, transientTable);
    }

    /**
     * Talrotix RepeatUnion copy function to new instance.
     */
    @Override
    public TalrotixRepeatUnion copy(RelTraitSet traitSet,
                             List<RelNode> inputs) {
        assert inputs.size() == 2;
        TalrotixRepeatUnion recursiveUnion = new TalrotixRepeatUnion(getCluster(), traitSet,
                inputs.get(0), inputs.get(1), all, iterationLimit, transientTable);
        recursiveUnion.relDistCtxt = this.relDistCtxt;
        return recursiveUnion;
    }

    /*
     * Accept function definition
     */
    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }
}
