package com.talrotix.planner.rewrite;

import com.talrotix.planner.PlannerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalTableSpool;
import org.apache.calcite.rex.RexNode;

/**
 * Pushes filter conditions found above {@link LogicalTableSpool} nodes that
 * represent CTE materializations into those spools.
 * <p>
 * A plan of the form:
 * <pre>
 *   Filter(condition)
 *     TableSpool(CTE)
 *       Input(CTE body)
 * </pre>
 * gets the combined condition placed inside the spool:
 * <pre>
 *   TableSpool(CTE)
 *     Filter(condition)
 *       Input(CTE body)
 * </pre>
 */
class CteSpoolFilterPusher extends RelShuttleImpl {

    /** CTE qualified name → combined condition of the filters found above that CTE */
    private final Map<List<String>, RexNode> cteToFilter = new HashMap<>();

    CteSpoolFilterPusher(Map<List<String>, List<LogicalFilter>> cteFilters,
                         RelOptCluster cluster) {
        // Conditions are combined once per CTE here, not on each visit.
        cteFilters.forEach((key, filters) ->
            cteToFilter.put(key, PlannerUtils.combineConditions(cluster, filters)));
    }

    @Override
    public RelNode visit(RelNode node) {
        if (node instanceof LogicalTableSpool) {
            LogicalTableSpool spool = (LogicalTableSpool) node;
            List<String> name = spool.getTable().getQualifiedName();
            RexNode cond = cteToFilter.get(name);
            // With no condition, or an always-true one, the spool is left to the default handling
            // below, which only rewrites its children.
            if (cond != null && !cond.isAlwaysTrue()) {
                // Children are rewritten first, so nested spools in the CTE body get their own
                // filters before this one wraps the rewritten body.
                RelNode child = super.visit(spool).getInput(0);
                RelNode filtered = LogicalFilter.create(child, cond);
                // The filters above the spool are left in place; only the spool's input changes.
                return spool.copy(spool.getTraitSet(), List.of(filtered));
            }
        }
        return super.visit(node);
    }
}
