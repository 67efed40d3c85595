/*
 * Declares string option keys for table joins, a record that places a node under its parent, and a
 * recursive folder that reduces a constant integer expression tree to one Integer. The folder
 * evaluates operands before their operator and returns null as soon as any subtree cannot be
 * folded.
 */
package org.apache.calcite.rel.rel2endpointop;

import java.math.BigDecimal;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ReflectiveVisitor;

public class RelToEndpointConverter implements ReflectiveVisitor {

  public static final class JoinTableInternalOptions {
    public static final String CREATE_EXPLAIN = "create_explain";
    public static final String SHOW_FILTERS = "show_filters";
    public static final String CHUNK_SKPPING = "chunk_skipping";
    public static final String NO_COUNT = "no_count";
    private JoinTableInternalOptions() { }
  }

  /**
   * Pairs a node with its parent and its ordinal among the parent's inputs.
   */
  private static class Frame {
    private final int ordinalInParent;
    private final RelNode r;
    private final RelNode parent;

    Frame(int ordinalInParent, RelNode r, RelNode parent) {
      this.ordinalInParent = ordinalInParent;
      this.r = r;
      this.parent = parent;
    }
  }

  /**
   * Folds a constant integer expression (literals, casts and the four basic
   * arithmetic operators); returns null if the expression is not such a constant.
   */
  private static Integer constantIntOperand(RexNode node) {
    if (node == null) {
      return null;
    }
    // A cast is looked through, so the operand's value is used without conversion.
    if (node.getKind() == SqlKind.CAST) {
      return constantIntOperand(((RexCall) node).getOperands().get(0));
    }
    if (node instanceof RexLiteral) {
      Comparable<?> value = ((RexLiteral) node).getValue();
      // intValue drops any fraction, so a literal 2.7 folds to 2; non-numeric literals give null.
      return value instanceof BigDecimal ? ((BigDecimal) value).intValue() : null;
    }
    if (node instanceof RexCall && ((RexCall) node).getOperands().size() == 2) {
      Integer left = constantIntOperand(((RexCall) node).getOperands().get(0));
      Integer right = constantIntOperand(((RexCall) node).getOperands().get(1));
      if (left == null || right == null) {
        return null;
      }
      switch (node.getKind()) {
        case PLUS:
          // Plain int arithmetic wraps silently on overflow.
          return left + right;
        case MINUS:
          return left - right;
        case TIMES:
          return left * right;
        case DIVIDE:
          // Integer division truncates toward zero, so 7/2 folds to 3.
          return right == 0 ? null : left / right;
        default:
          return null;
      }
    }
    return null;
  }
}
