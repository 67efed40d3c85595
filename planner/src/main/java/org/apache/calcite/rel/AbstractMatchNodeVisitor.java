/*
 * Sends a generic visit to the node's own IMatchNode accept method, and throws
 * IllegalArgumentException for any other node.
 */
package org.apache.calcite.rel;

import org.apache.calcite.rel.match.IMatchNode;

/**
 * @see IMatchNode
 */
public abstract class AbstractMatchNodeVisitor<T> implements MatchNodeVisitor<T> {
  @Override
  public T visit(RelNode node) {
    if (node instanceof IMatchNode) {
      return ((IMatchNode)node).accept(this);
    }
    throw new IllegalArgumentException("node is not a IMatchNode");
  }
}
