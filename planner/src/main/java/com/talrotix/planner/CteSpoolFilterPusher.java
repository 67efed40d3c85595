/*
 * Rewrites a plan so that each table spool filters its own input by the conditions gathered for
 * its name. The constructor combines each name's filter list once, and visit places that combined
 * condition beneath the matching spool.
 */
package com.talrotix.planner;

class CteSpoolFilterPusher extends org.apache.calcite.rel.RelShuttleImpl {
  private final java.util.Map<java.lang.String, org.apache.calcite.rex.RexNode> cteToFilter = new java.util.HashMap<>();

  /**
   * A list may contain null entries for occurrences without a filter parent;
   * PlannerUtils.combineConditions decides how they shape the condition.
   */
  CteSpoolFilterPusher(java.util.Map<java.lang.String, java.util.List<org.apache.calcite.rel.logical.LogicalFilter>> cteFilters, org.apache.calcite.plan.RelOptCluster cluster) {
    for (java.util.Map.Entry<java.lang.String, java.util.List<org.apache.calcite.rel.logical.LogicalFilter>> entry : cteFilters.entrySet()) {
        org.apache.calcite.rex.RexNode condition = com.talrotix.planner.PlannerUtils.combineConditions(cluster, entry.getValue());
        cteToFilter.put(entry.getKey(), condition);
    }
  }

  @Override public org.apache.calcite.rel.RelNode visit(org.apache.calcite.rel.RelNode node) {
    if (node instanceof org.apache.calcite.rel.logical.LogicalTableSpool) {
      org.apache.calcite.rel.logical.LogicalTableSpool spool = (org.apache.calcite.rel.logical.LogicalTableSpool) node;
      java.lang.String cteName = spool.getTable().getQualifiedName().get(0);
      org.apache.calcite.rex.RexNode cond = cteToFilter.get(cteName);
      // An absent or always-true condition leaves the spool to the generic traversal.
      if (cond != null && !cond.isAlwaysTrue()) {
        // The input is visited first so spools nested in it are rewritten; the new filter sits
        // between that rewritten input and the spool.
        org.apache.calcite.rel.RelNode newInput = org.apache.calcite.rel.logical.LogicalFilter.create(spool.getInput().accept(this), cond);
        java.util.List<org.apache.calcite.rel.RelNode> inputs = new java.util.ArrayList<>();
        inputs.add(newInput);
        return spool.copy(spool.getTraitSet(), inputs);
      }
    }
    return super.visit(node);
  }
}
// End CteSpoolFilterPusher.java
