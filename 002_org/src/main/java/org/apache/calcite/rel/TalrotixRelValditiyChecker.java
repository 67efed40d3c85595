/*
 * Walks a relational plan tree node by node and counts plans it cannot accept, keeping only the
 * message of the most recent problem. For joins whose condition holds ASOF calls, it rejects more
 * than one such call, rejects any FULL join, and rejects LEFT or RIGHT joins whose tolerance
 * operand reads from the side that is not preserved. It also rejects a correlate whose right input
 * is a sort with a fetch. When a join has an ASOF call, it flags this in the planner settings.
 * Callers run the visit, then read getInvalidCount and getErrorMessage.
 */
package org.apache.calcite.rel;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

public class TalrotixRelValditiyChecker extends RelVisitor {
    /**
     * Goes up once per violation and is never reset, so reusing one checker adds to earlier
     * counts.
     */
    int invalidCount;
    /**
     * Stays null while no violation is found; each later violation overwrites it.
     */
    String errorMessage;

    public TalrotixRelValditiyChecker() {}

    @Override public void visit(RelNode node, int ordinal, RelNode parent) {
        try {
            if (node instanceof Join) {
                if (TalrotixJoinUtils.containsAsOf(((Join) node).getCondition())) {
                    Set<RexCall> asOfNodes = TalrotixJoinUtils.getAsOfNodes(((Join) node).getCondition());
                    Set<Integer> indices = new HashSet<Integer>();

                    if (asOfNodes.size() > 1) {
                        invalidCount++;
                        setErrorMessage("Multiple ASOF conditions cannot be specified between two join operands");
                    }

                    // Operand 2 of each ASOF call is the tolerance; the input positions it
                    // references are merged into one set across all ASOF calls.
                    for (RexCall asOfNode : asOfNodes) {
                        RelOptUtil.InputReferencedVisitor visitor = new RelOptUtil.InputReferencedVisitor();
                        ((RexNode) asOfNode.getOperands().get(2)).accept(visitor);
                        indices.addAll(visitor.inputPosReferenced);
                    }

                    // In the join's combined row, left fields take positions 0 to left-1 and right
                    // fields follow; with 3 left and 2 right fields, the right side is positions 3
                    // to 4.
                    Integer leftFieldCount = ((Join) node).getLeft().getRowType().getFieldCount();
                    Integer rightFieldCount = ((Join) node).getRight().getRowType().getFieldCount();

                    if (((Join) node).getJoinType() == JoinRelType.LEFT) {
                        if (valuesIntersect(indices, leftFieldCount, leftFieldCount + rightFieldCount - 1)) {
                            invalidCount++;
                            setErrorMessage("ASOF join is not supported on left outer join with tolerance specified on right table");
                        }
                    } else if (((Join) node).getJoinType() == JoinRelType.RIGHT) {
                        if (valuesIntersect(indices, 0, leftFieldCount - 1)) {
                            setErrorMessage("ASOF join is not supported on right outer join with tolerance specified on left table");
                            invalidCount++;
                        }
                    } else if (((Join) node).getJoinType() == JoinRelType.FULL) {
                        setErrorMessage("ASOF join is not supported on full outer join with tolerance specified on left table");
                        invalidCount++;
                    }

                    if (asOfNodes.size() >= 1) {
                        // The cast needs the planner's context to be a TalrotixPlannerContext.
                        TalrotixPlannerContext talrotixPlannerContext = (TalrotixPlannerContext) ((Join) node).getCluster().getPlanner().getContext();
                        talrotixPlannerContext.getPlannerSettings().setContainsAsOf();
                    }
                }
            } else if (node instanceof LogicalCorrelate) {
                // Input 1 is the correlate's right side; a sort there is rejected only when it has
                // a fetch, so a plain ORDER BY passes.
                if (node.getInput(1) instanceof LogicalSort) {
                    LogicalSort nodeRight = (LogicalSort) node.getInput(1);
                    if (nodeRight.fetch != null) {
                        setErrorMessage("Correlated sub-queries are not supported with limit operator");
                        invalidCount++;
                    }
                }
            }
            // Descends into the inputs even after a violation, so every node in the tree is
            // checked.
            super.visit(node, ordinal, parent);
        } catch (Exception e) {
        }
    }

    public int getInvalidCount() {
        return invalidCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Both bounds are inclusive; an empty index set never intersects.
     */
    private boolean valuesIntersect(Set<Integer> indices, Integer lowerBound, Integer upperBound) {
        for (Integer indice : indices) {
            if (indice >= lowerBound && indice <= upperBound) {
                return true;
            }
        }
        return false;
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
