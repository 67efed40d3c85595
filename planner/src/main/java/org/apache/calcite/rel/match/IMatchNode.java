package org.apache.calcite.rel.match;

import org.apache.calcite.rel.MatchNodeVisitor;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.PathRecordType;

/** A node of a graph path pattern; its row type is the path matched so far. */
public interface IMatchNode extends RelNode {
    PathRecordType getPathSchema();

    <T> T accept(MatchNodeVisitor<T> visitor);
}
