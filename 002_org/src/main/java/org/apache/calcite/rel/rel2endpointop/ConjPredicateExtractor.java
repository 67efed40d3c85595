/*
 * Collects, from a RexProgram condition, the comparison and LIKE calls reachable through AND
 * nodes, and resolves local references against the program's expression list. Callers visit the
 * condition with this visitor and then read getTerms. Each visited call pushes a flag saying
 * whether its kind is supported, and each AND call combines flags after its operands have been
 * visited.
 */
package org.apache.calcite.rel.rel2endpointop;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;

public class ConjPredicateExtractor extends RexVisitorImpl<Void> {
    private final List<RexNode> supportedTerms;
    private Stack<Boolean> supportedOpStack;
    RexProgram program;
    public ConjPredicateExtractor(RexProgram program) {
        super(true);
        this.program = program;
        this.supportedTerms = new ArrayList<RexNode>();
        this.supportedOpStack = new Stack<Boolean>();
    }

    public List<RexNode> getTerms() {
        return supportedTerms;
    }

    @Override
    public Void visitLocalRef(RexLocalRef ref)
    {
        // Program expressions refer to one another by index, so the referenced expression is
        // visited in place of the reference.
        int index = ref.getIndex();
        program.getExprList().get(index).accept(this);

        return null;
    }


    @Override
    public Void visitCall(RexCall call) {
        if (call.isA(SqlKind.AND) || call.isA(SqlKind.EQUALS) || call.isA(SqlKind.NOT_EQUALS) || call.isA(SqlKind.LESS_THAN) || call.isA(SqlKind.LESS_THAN_OR_EQUAL) || call.isA(SqlKind.GREATER_THAN) || call.isA(SqlKind.GREATER_THAN_OR_EQUAL) || call.isA(SqlKind.LIKE)) {
            supportedOpStack.add(true);
        } else {
            supportedOpStack.add(false);
        }
        // Only AND is descended into. A call of any other kind, such as OR, is kept or dropped
        // whole, and its operands are never visited.
        if (call.isA(SqlKind.AND)) {
            for (RexNode operand : call.getOperands()) {
                operand.accept(this);
            }
            boolean self = supportedOpStack.pop();
            boolean children_ = !supportedOpStack.isEmpty() && supportedOpStack.pop();
            if (self | children_) {
                supportedOpStack.add(true);
            } else {
                supportedOpStack.add(false);
            }

        } else {
            // A supported call is added as found, without resolving its operands.
            if (supportedOpStack.peek() == true) {
                supportedTerms.add(call);
            }
        }
        return null;
    }


}
