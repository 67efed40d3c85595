package com.talrotix.planner.rewrite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalTableSpool;

/**
 * Remove LogicalTableSpool nodes for CTEs that appear exclusively as the
 * build side of SEMI/ANTI joins.
 *
 * <p>This rewriter walks the plan tree and collects every spool:
 * <ul>
 *   <li>If ALL occurrences of a CTE appear in a SEMI/ANTI-join build
 *       position (the right input, at any depth), the spool is replaced
 *       by its input.</li>
 *   <li>If ANY occurrence appears outside such a position, the spool is
 *       kept intact.</li>
 * </ul>
 */
final class CteSemiJoinSpoolInliner {

    private CteSemiJoinSpoolInliner() {
    }

    /**
     * @param root root of the logical plan
     * @return plan with the eligible spools inlined, or {@code root}
     *         unchanged if no such pattern is found
     */
    static RelNode inline(RelNode root) {
        // Step 1 — collect: CTE name → true if every occurrence is a SEMI/ANTI build side
        Map<List<String>, Boolean> onlySemiBuild = new HashMap<>();
        // The root starts outside any build side, so a spool at the root or reached only through
        // left inputs is recorded as false and never inlined.
        collect(root, false, onlySemiBuild);

        // Step 2 — find CTEs eligible for inlining
        Set<List<String>> inlined = onlySemiBuild.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (inlined.isEmpty()) {
            return root;
        }

        // Step 3 — rewrite: replace each eligible spool with its input
        return root.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(RelNode node) {
                if (node instanceof LogicalTableSpool
                        && inlined.contains(((LogicalTableSpool) node).getTable().getQualifiedName())) {
                    // Visiting the input with this shuttle also inlines eligible spools nested
                    // inside the removed one.
                    return ((LogicalTableSpool) node).getInput().accept(this);
                }
                return super.visit(node);
            }
        });
    }

    private static void collect(RelNode node, boolean inSemiBuild,
                                 Map<List<String>, Boolean> onlySemiBuild) {
        if (node instanceof LogicalTableSpool && ((LogicalTableSpool) node).getTable() != null) {
            // The first occurrence sets the entry, and later ones are ANDed in, so a single
            // occurrence outside a build side leaves the CTE false for good.
            onlySemiBuild.merge(((LogicalTableSpool) node).getTable().getQualifiedName(), inSemiBuild, Boolean::logicalAnd);
        }

        boolean semi = node instanceof Join
                && (((Join) node).getJoinType() == JoinRelType.SEMI || ((Join) node).getJoinType() == JoinRelType.ANTI);

        List<RelNode> inputs = node.getInputs();
        for (int i = 0; i < inputs.size(); i++) {
            // Input 1 is the right (build) input. Once true, the flag stays true for the whole
            // subtree, including the left inputs of joins nested under a build side.
            collect(inputs.get(i), inSemiBuild || (semi && i == 1), onlySemiBuild);
        }
    }
}
