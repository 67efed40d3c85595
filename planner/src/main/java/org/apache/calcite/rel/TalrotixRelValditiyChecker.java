/*
 * A RelVisitor that walks a plan tree and records unsupported constructs. It adds one to
 * invalidCount for each problem and keeps only the most recent message, so callers read
 * getInvalidCount and getErrorMessage after the walk. For a Join whose condition holds ASOF calls,
 * it rejects more than one ASOF call and collects the input fields used by each call's third
 * operand. It then checks which join side those fields come from, depending on the join type, and
 * sets a flag on the planner settings. For a LogicalCorrelate whose second input is a LogicalSort
 * with a fetch, it reports the limit as unsupported.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor class to validate talrotix relation nodes
 */
public class TalrotixRelValditiyChecker extends RelVisitor {
    private static final Logger log = LoggerFactory.getLogger(TalrotixRelValditiyChecker.class);

    // increment the value to indicate rel node invalidity
    int invalidCount;
    // error message to display in case of invalidity
    String errorMessage;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {

        try {

            if (node instanceof Join) {

                if (TalrotixJoinUtils.containsAsOf(((Join) node).getCondition())) {

                    Set<RexCall> asOfNodes = TalrotixJoinUtils.getAsOfNodes(((Join) node).getCondition());
                    Set<Integer> indices = new HashSet<>();

                    // Each check below still runs after this one fails, so a single join can add
                    // more than one to the count, and later messages overwrite earlier ones.
                    if (asOfNodes.size() > 1) {
                        invalidCount++;
                        setErrorMessage("Multiple ASOF conditions cannot be specified between two join operands");
                    }

                    for (RexCall asOfNode : asOfNodes) {
                        RelOptUtil.InputReferencedVisitor visitor = new RelOptUtil.InputReferencedVisitor();
                        // Only the third operand's input references are gathered. Their positions
                        // are in the join's combined row type, where left fields come first,
                        // followed by right fields.
                        asOfNode.getOperands().get(2).accept(visitor);
                        indices.addAll(visitor.inputPosReferenced);
                    }

                    Integer leftFieldCount = ((Join) node).getLeft().getRowType().getFieldCount();
                    Integer rightFieldCount = ((Join) node).getRight().getRowType().getFieldCount();

                    if (((Join) node).getJoinType() == JoinRelType.LEFT) {
                        // Right-side fields occupy positions leftFieldCount through leftFieldCount
                        // + rightFieldCount - 1. For example, with 3 left and 2 right fields, the
                        // range is 3..4, so a reference to field 4 makes a LEFT join invalid.
                        if (valuesIntersect(indices, leftFieldCount, leftFieldCount + rightFieldCount - 1)) {
                            invalidCount++;
                            setErrorMessage("ASOF join is not supported on left outer join with tolerance specified on right table");
                        }
                    } else if (((Join) node).getJoinType() == JoinRelType.RIGHT) {
                        // Left-side fields occupy positions 0 through leftFieldCount - 1. For
                        // example, with 3 left fields, any reference to fields 0..2 makes a RIGHT
                        // join invalid.
                        if (valuesIntersect(indices, 0, leftFieldCount - 1)) {
                            setErrorMessage("ASOF join is not supported on right outer join with tolerance specified on left table");
                            invalidCount++;
                        }
                    } else if (((Join) node).getJoinType() == JoinRelType.FULL) {
                        // FULL joins are rejected whenever an ASOF call is present, no matter
                        // which fields it references.
                        setErrorMessage("ASOF join is not supported on full outer join with tolerance specified on left table");
                        invalidCount++;
                    }

                    // This flags the planner settings so later stages know an ASOF join is
                    // present. The cast assumes a TalrotixPlannerContext, and any failure is
                    // caught below.
                    if (asOfNodes.size() >= 1) {

                        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) node.getCluster().getPlanner().getContext();
                        plannerContext.getPlannerSettings().setContainsAsOf();
                    }
                }

            } else if (node instanceof LogicalCorrelate) {
                RelNode correlateInput = ((LogicalCorrelate) node).getInput(1);

                if (correlateInput instanceof LogicalSort) {

                    LogicalSort sort = (LogicalSort) ((LogicalCorrelate) node).getInput(1);

                    // A non-null fetch means the sort carries a row limit. A sort without a fetch
                    // is accepted.
                    if (sort.fetch != null) {
                        setErrorMessage("Correlated sub-queries are not supported with limit operator");
                        invalidCount++;
                    }
                }
            }

            // Children are visited only after this node's checks finish. If a check throws, the
            // catch below also skips this node's whole subtree.
            super.visit(node, ordinal, parent);

        } catch (Exception e) {
            // if the check itself fails, the node is skipped rather than reported as invalid
            log.debug("Validity check skipped for " + node.getRelTypeName(), e);
        }

    }

    public int getInvalidCount() {
        return invalidCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Both bounds are inclusive. The method returns true as soon as any index falls in the range.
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
