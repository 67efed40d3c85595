/*
 * Walks a plan tree and, for each table spool that has a table, records the filter directly above
 * it under the first part of the table's qualified name; CteSpoolFilterPusher consumes these
 * lists.
 */
package com.talrotix.planner;

class CteSpoolFilterCollector extends org.apache.calcite.rel.RelVisitor {
  final java.util.Map<java.lang.String, java.util.List<org.apache.calcite.rel.logical.LogicalFilter>> cteFilters = new java.util.HashMap<>();

  @Override public void visit(org.apache.calcite.rel.RelNode node, int ordinal, org.apache.calcite.rel.RelNode parent)
  {
    if (node instanceof org.apache.calcite.rel.logical.LogicalTableSpool)
    {
      org.apache.calcite.rel.logical.LogicalTableSpool spool = (org.apache.calcite.rel.logical.LogicalTableSpool) node;
      java.lang.String cteName = spool.getTable() != null ? spool.getTable().getQualifiedName().get(0) : null;
      if (cteName != null)
      {
        if (parent instanceof org.apache.calcite.rel.logical.LogicalFilter)
        {
          org.apache.calcite.rel.logical.LogicalFilter filter = (org.apache.calcite.rel.logical.LogicalFilter) parent;
          cteFilters.computeIfAbsent(cteName, k -> new java.util.ArrayList<>()).add(filter);
        }
        else
        {
          // A null entry marks a spool occurrence whose parent is not a filter, so each list holds
          // one entry per occurrence of that name.
          cteFilters.computeIfAbsent(cteName, k -> new java.util.ArrayList<>()).add(null);
        }
      }
    }
    // Recursion into children runs for every node, spools included, so nested spools are recorded
    // too.
    super.visit(node, ordinal, parent);
  }
}
// End CteSpoolFilterCollector.java
