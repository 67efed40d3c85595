package com.talrotix.planner.rewrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalTableSpool;

/**
 * Visitor that collects all {@link LogicalTableSpool} nodes in the plan
 * and records the filter that sits directly above each one ({@code null}
 * if the parent is not a filter).
 */
class CteSpoolFilterCollector extends RelVisitor {

    /** CTE qualified name → list of parent filters found above each spool occurrence. */
    final Map<List<String>, List<LogicalFilter>> cteFilters = new HashMap<>();

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
        if (node instanceof LogicalTableSpool
                && ((LogicalTableSpool) node).getTable() != null) {
            List<String> key = ((LogicalTableSpool) node).getTable().getQualifiedName();
            // One entry per occurrence, with null where the parent is not a filter, so the list
            // length equals the occurrence count.
            cteFilters.computeIfAbsent(key, k -> new ArrayList<>())
                      .add(parent instanceof LogicalFilter ? (LogicalFilter) parent : null);
        }
        // Keep descending so spools nested inside another spool's input are recorded too.
        super.visit(node, ordinal, parent);
    }
}
