/*
 * Double dispatch over path pattern nodes: each match node's accept calls the one visit method for
 * its own class, and T is the result the visitor builds.
 */
package org.apache.calcite.rel;

import org.apache.calcite.rel.match.EdgeMatch;
import org.apache.calcite.rel.match.MatchFilter;
import org.apache.calcite.rel.match.MatchJoin;
import org.apache.calcite.rel.match.MatchUnion;
import org.apache.calcite.rel.match.VertexMatch;

/**
 * Visits the nodes of a graph path pattern.
 *
 * @see org.apache.calcite.rel.match.IMatchNode
 */
public interface MatchNodeVisitor<T> {
    T visit(RelNode node);

    T visitVertexMatch(VertexMatch vertexMatch);

    T visitEdgeMatch(EdgeMatch edgeMatch);

    T visitFilter(MatchFilter filter);

    T visitJoin(MatchJoin join);

    T visitUnion(MatchUnion union);
}
