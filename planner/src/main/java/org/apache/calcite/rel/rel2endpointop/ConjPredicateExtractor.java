package org.apache.calcite.rel.rel2endpointop;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUnknownAs;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Sarg;

/**
 * Visits a filter condition in a RexProgram and collects the comparison, LIKE and IN-list terms
 * found under AND nodes. A supported call that is not an AND is itself taken as a term.
 */
public class ConjPredicateExtractor extends RexVisitorImpl<Void> {

  /** Supported terms. */
  private final List<RexNode> supportedTerms;
  private Stack<Boolean> supportedOpStack;
  RexProgram program;

  public ConjPredicateExtractor(RexProgram program) {
    super(true);
    this.program = program;
    supportedTerms = new ArrayList<RexNode>();
    supportedOpStack = new Stack<Boolean>();
  }

  /** Obtains supported terms in an AND expression. */
  public List<RexNode> getTerms() {
    return supportedTerms;
  }

  /** Returns true if the call is an IN list expression represented
   * as a SEARCH with literal point Sarg (set of values). */
  private boolean isInListSearch(RexCall call) {
    // For SEARCH, operand 1 holds the Sarg describing the value set.
    if (!call.isA(SqlKind.SEARCH) || call.operands.size() < 2) {
      return false;
    }
    // The Sarg can be stored in a local variable of the RexProgram
    // instead of being inlined as a RexLiteral, so resolve it first.
    RexNode root = call.operands.get(1);
    if (root instanceof RexLocalRef) {
      root = program.getExprList().get(((RexLocalRef) root).getIndex());
    }
    if (!(root instanceof RexLiteral)) {
      return false;
    }
    final Sarg<?> sarg = ((RexLiteral) root).getValueAs(Sarg.class);
    if (sarg == null) {
      return false;
    }
    // Restrict to points whose nulls are treated as FALSE or UNKNOWN
    return sarg.isPoints()
           && (sarg.nullAs == RexUnknownAs.FALSE
               || sarg.nullAs == RexUnknownAs.UNKNOWN);
  }

  @Override
  public Void visitLocalRef(RexLocalRef localRef) {
    // This local ref could be a disjunction or another conjunction
    // so we call it recursively
    int index = localRef.getIndex();
    // Local refs are resolved through the program's expression list, so conjuncts held in locals
    // are still visited.
    RexNode expr = program.getExprList().get(index);
    expr.accept(this);
    return null;
  }

  @Override
  public Void visitCall(RexCall call) {
    // Push whether this call's operator is supported.
    if (call.isA(SqlKind.AND) ||
        call.isA(SqlKind.EQUALS) ||
        call.isA(SqlKind.NOT_EQUALS) ||
        call.isA(SqlKind.LESS_THAN) ||
        call.isA(SqlKind.LESS_THAN_OR_EQUAL) ||
        call.isA(SqlKind.GREATER_THAN) ||
        call.isA(SqlKind.GREATER_THAN_OR_EQUAL) ||
        call.isA(SqlKind.LIKE) ||
        isInListSearch(call))
      supportedOpStack.add(Boolean.TRUE);
    // Anything else is not supported
    else
      supportedOpStack.add(Boolean.FALSE);

    // Only AND is descended into; other supported calls are taken as terms.
    if (call.isA(SqlKind.AND)) {
      final int depth = supportedOpStack.size();
      for (final RexNode operand : call.getOperands()) {
        operand.accept(this);
      }
      boolean top1 = supportedOpStack.size() > depth ? supportedOpStack.pop() : Boolean.FALSE;
      boolean top2 = supportedOpStack.size() > depth ? supportedOpStack.pop() : Boolean.FALSE;
      if (top1 == Boolean.FALSE && top2 == Boolean.FALSE) {
        supportedOpStack.add(Boolean.FALSE);
      } else {
        supportedOpStack.add(Boolean.TRUE);
      }
    } else {
      // No need to visit other child operators. At this point we have matched
      // a lower level supported operator such as =, >=, or a IN list SEARCH,
      // and we don't need to go down further from there.
      if (supportedOpStack.peek() == Boolean.TRUE)
        supportedTerms.add(call);
    }

    return null;
  }
}
