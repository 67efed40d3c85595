package org.apache.calcite.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexNode;

/** Rex helpers for graph (GQL) planning. */
public final class GQLRexUtil {

    private GQLRexUtil() {
    }

    /**
     * Collects the sub-expressions of node, node itself included, that satisfy predicate, in
     * pre-order: operands of calls and the reference expression of field accesses are searched,
     * also below a match.
     */
    @SuppressWarnings("unchecked")
    public static <T extends RexNode> List<T> collect(RexNode node, Predicate<RexNode> predicate) {
        List<T> found = new ArrayList<>();
        collect(node, predicate, (List<RexNode>) found);
        return found;
    }

    private static void collect(RexNode node, Predicate<RexNode> predicate, List<RexNode> found) {
        if (predicate.test(node)) {
            found.add(node);
        }
        if (node instanceof RexCall) {
            for (RexNode operand : ((RexCall) node).getOperands()) {
                collect(operand, predicate, found);
            }
        } else if (node instanceof RexFieldAccess) {
            collect(((RexFieldAccess) node).getReferenceExpr(), predicate, found);
        }
    }
}
