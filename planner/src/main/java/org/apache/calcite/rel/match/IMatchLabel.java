package org.apache.calcite.rel.match;

import java.util.Set;

/** A vertex or edge variable of a path pattern, with the labels (types) it may have. */
public interface IMatchLabel extends IMatchNode {
    /** The variable name; the name of its field in the path. */
    String getLabel();

    /** The labels the vertex or edge may have; empty for any. */
    Set<String> getTypes();
}
